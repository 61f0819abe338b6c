/*
 * Builds and shows a dialog at once from its constructor; nothing is returned or kept. Type 1 sets
 * a message and button that open the app's store page through a market URI, and any other type
 * opens a mail app addressed to the feedback address with a subject holding the app name and the
 * star count. Both positive buttons dismiss the dialog before starting their intent, and the
 * negative button cancels it.
 */
package com.obdenor.fitnessmate2.alertdialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.obdenor.fitnessmate2.R;

/**
 * Follows RatingCheckAlertDialog. Type 1 (4 or 5 stars) invites rating the app on its store page,
 * type 2 (1 to 3 stars) invites feedback by e-mail; rating is the number of stars.
 */
public class RatingAlertDialog {
	public RatingAlertDialog(final Context context, final int type, final int rating)
	{
		AlertDialog.Builder builder;        
		builder = new AlertDialog.Builder(context); 
		builder.setTitle(R.string.app_name);
		builder.setIcon(R.drawable.ic_launcher);
		builder.setCancelable(true);
		if (type == 1) {
			// The star count fills the placeholder of the message string.
			builder.setMessage(context.getString(R.string.rating_store_message, rating));
			builder.setPositiveButton(context.getString(R.string.rating_store_button),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							// the app's page in the store app
							context.startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse("market://details?id=" + context.getPackageName())));
						}
					});
		} else {
			builder.setMessage(context.getString(R.string.rating_feedback_message, rating));
			builder.setPositiveButton(context.getString(R.string.rating_feedback_button),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							// ACTION_SENDTO with a mailto URI is answered only by mail apps.
							Intent intent = new Intent(Intent.ACTION_SENDTO,
									Uri.parse("mailto:" + context.getString(R.string.rating_feedback_address)));
							intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.rating_feedback_subject,
									context.getString(R.string.app_name), rating));
							context.startActivity(intent);
						}
					});
		}
		builder.setNegativeButton(context.getString(android.R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Cancel rather than dismiss, so it counts the same as the back key.
						dialog.cancel();
					}
				});
		builder.create().show();
	}
}
