/*
 * Shows a cancelable rating prompt with five radio choices labeled 5 down to 1. Choosing any of
 * them dismisses this dialog and opens a RatingAlertDialog with that rating. Selecting a choice is
 * the only way forward, and Cancel is the only button.
 */
package com.obdenor.fitnessmate2.alertdialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.obdenor.fitnessmate2.R;

public class RatingCheckAlertDialog {
	private RadioGroup button = null;
	private AlertDialog alertDialog;
	
	@SuppressLint("InflateParams")
	public RatingCheckAlertDialog(final Context context)
	{
		LayoutInflater factory = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		final View textEntryView = factory.inflate(R.layout.rating_input, null);
		AlertDialog.Builder builder;        
		builder = new AlertDialog.Builder(context); 
		builder.setView(textEntryView);
		builder.setTitle(R.string.app_name);
		builder.setIcon(R.drawable.ic_launcher);
		builder.setCancelable(true);
		builder.setNegativeButton(context.getString(android.R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		alertDialog = builder.create();
		alertDialog.show();
		
		/* Attached radiobutton */
		button = (RadioGroup) textEntryView.findViewById(R.id.radioRating);
		
		// Assumes the group's first five children are RadioButtons in the order vg, g, f, b, vb,
		// because the labels are set by position, not by id.
		RadioButton rb = (RadioButton) button.getChildAt(0);
		rb.setText("5: "+context.getString(R.string.vg));
		rb = (RadioButton) button.getChildAt(1);
		rb.setText("4: "+context.getString(R.string.g));
		rb = (RadioButton) button.getChildAt(2);
		rb.setText("3: "+context.getString(R.string.f));
		rb = (RadioButton) button.getChildAt(3);
		rb.setText("2: "+context.getString(R.string.b));
		rb = (RadioButton) button.getChildAt(4);
		rb.setText("1: "+context.getString(R.string.vb));

		button.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Ratings 5 and 4 pass 1 as the first argument and ratings 3 to 1 pass 2; the
                // second argument is the rating itself. This dialog is dismissed before the next
                // one is built, and any other id does nothing.
                switch (checkedId) {
                    case R.id.vg:
                        alertDialog.dismiss();
                        new RatingAlertDialog(context, 1, 5);
                        break;
                    case R.id.g:
                        alertDialog.dismiss();
                        new RatingAlertDialog(context, 1, 4);
                        break;
                    case R.id.f:
                        alertDialog.dismiss();
                        new RatingAlertDialog(context, 2, 3);
                        break;
                    case R.id.b:
                        alertDialog.dismiss();
                        new RatingAlertDialog(context, 2, 2);
                        break;
                    case R.id.vb:
                        alertDialog.dismiss();
                        new RatingAlertDialog(context, 2, 1);
                        break;

                }
            }
        });


	}

	/**
	 * Returns the dialog that the constructor already built and showed.
	 */
	public AlertDialog createDialog()
	{
		return alertDialog;
	}


}
