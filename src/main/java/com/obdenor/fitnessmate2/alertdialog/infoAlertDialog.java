/*
 * Builds and shows a read-only info dialog with one table row per entry of Config.ACTIVITY_ORDER.
 * Each row shows a color swatch, the name shortened to fit, the MET value and, for some
 * activities, a target. The current goals appear where Config holds them, and fixed ranges appear
 * elsewhere. Two links sit below the table: one opens an external article on MET, and the other
 * opens the goal dialog.
 */
package com.obdenor.fitnessmate2.alertdialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.obdenor.fitnessmate2.Config;
import com.obdenor.fitnessmate2.R;

public class infoAlertDialog {

	@SuppressLint("InflateParams")
    public infoAlertDialog(final Context context) {
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle("INFO");
		Drawable d = context.getResources().getDrawable(R.drawable.ic_action_about);
		// mutate() gives this icon its own drawable state, so the multiply tint does not change
		// other uses of the same resource.
		d.mutate().setColorFilter(0xFF33B5E5, PorterDuff.Mode.MULTIPLY);		
		alert.setIcon(d);
		LayoutInflater inflater
                = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View layout = inflater.inflate(R.layout.tablelayout, null);			

        TableLayout tl = (TableLayout) layout.findViewById(R.id.tableLayout1);
        
        // Each ACTIVITY_ORDER value is an index into FITNESS_COLOR, FITNESS_NAME and
        // FITNESS_MET_STRING.
        for(int i=0; i<Config.ACTIVITY_ORDER.length; i++){
            TableRow tr = new TableRow(context);
            // One params object with 8-pixel margins on every side is shared by the row, each cell
            // and the final addView.
            TableRow.LayoutParams tableRowParams=
              new TableRow.LayoutParams
                (TableRow.LayoutParams.MATCH_PARENT,TableRow.LayoutParams.WRAP_CONTENT);

            int leftMargin=8;
            int topMargin=8;
            int rightMargin=8;
            int bottomMargin=8;

            tableRowParams.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);

            tr.setLayoutParams(tableRowParams);

            TextView b = new TextView(context);
            b.setBackgroundResource(R.drawable.info_rect);
    		// The cast requires the info_rect background to be a GradientDrawable; setColor
    		// replaces its fill with the activity color.
    		GradientDrawable gd = (GradientDrawable) b.getBackground();
    		gd.setColor(Color.parseColor(Config.FITNESS_COLOR[Config.ACTIVITY_ORDER[i]]));
    		b.setLayoutParams(tableRowParams);
            tr.addView(b);          
            
            b = new TextView(context);
            b.setSingleLine();
            String fname = context.getString(Config.FITNESS_NAME[Config.ACTIVITY_ORDER[i]]);
            // Names longer than 10 characters keep 9 characters plus " ...", so a 12-character
            // name becomes 13 characters.
            if(fname.length() > 10)
            	fname = fname.substring(0, 9) + " ...";
            b.setText(fname);
            b.setLayoutParams(tableRowParams);
            tr.addView(b); 
            
            b = new TextView(context);
            String met = Config.FITNESS_MET_STRING[Config.ACTIVITY_ORDER[i]];
            // "-" marks an activity with no MET value; it is shown bare, without the MET suffix.
            if(!met.equalsIgnoreCase("-")) 
            	b.setText(Html.fromHtml(met + " <small><i><font color=#c0c0c0>MET</font></i></small>"));	            	
            else 
            	b.setText("-");	
            b.setLayoutParams(tableRowParams);
            tr.addView(b); 
            
            b = new TextView(context);
            // Indices 7, 8 and 12 show live goals from Config, and 9 to 13 otherwise show fixed
            // text. For any other index c stays null, and the cell is empty.
            int i_order = Config.ACTIVITY_ORDER[i];
            CharSequence c = null;
            if(i_order == 7)
            	c = Html.fromHtml(Config.walkGoal 
         	 		+ " <small><i><font color=#c0c0c0>steps</font></i></small>");
            else if(i_order == 8)
         	 	c = Html.fromHtml(Config.weightGoal
             			+ " <small><i><font color=#c0c0c0>" + Config.getWeightUnit() + "</font></i></small>");
            else if(i_order == 9)
         	 	c = Html.fromHtml("7~9"
             			+ " <small><i><font color=#c0c0c0>hrs</font></i></small>");
            else if(i_order == 10)
         	 	c = Html.fromHtml("30"
             			+ " <small><i><font color=#c0c0c0>" + Config.getDistUnit() + "</font></i></small>");
            else if(i_order == 11)
         	 	c = Html.fromHtml("5"
             			+ " <small><i><font color=#c0c0c0>places</font></i></small>");
            else if(i_order == 12)
         	 	c = Html.fromHtml(Config.fitnessGoal
             			+ " <small><i><font color=#c0c0c0>min</font></i></small>");
            else if(i_order == 13)
         	 	c = Html.fromHtml("60~90"
             			+ " <small><i><font color=#c0c0c0>bpm</font></i></small>");
            b.setText(c);
            b.setLayoutParams(tableRowParams);
            tr.addView(b); 
            
            tl.addView(tr,tableRowParams);
        }
        
        TextView tv = (TextView)layout.findViewById(R.id.textView3);
        tv.setText(Html.fromHtml(" <a href=http://en.wikipedia.org/wiki/Metabolic_equivalent#Scope_of_usage_of_the_MET_concept>"
                + context.getString(R.string.cal_name) 
                + "*</a>")); 
        // Without this movement method the anchor above would not respond to clicks.
        tv.setMovementMethod(LinkMovementMethod.getInstance());        
        
        tv = (TextView)layout.findViewById(R.id.textView4);
        // This anchor only gives link styling; the click listener below handles the tap.
        tv.setText(Html.fromHtml("<a href=blank>" + context.getString(R.string.ideal_name)
                + "*</a>"));
        tv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Opens the goal dialog on top while this dialog stays open, so this table keeps
            	// the targets it was built with.
            	new goalAlertDialog(context);	
            }
        });
        
		alert.setView(layout);
		// Only the Close button dismisses the dialog.
		alert.setCancelable(false); 
		
	    alert.setNegativeButton(context.getString(R.string.close_name),
	    		new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	                dialog.dismiss();
	            }
	        });
			
		alert.create().show();
	}
}
