/*
 * Shows a logo screen, then after half a second opens MainActivity and closes itself; pressing
 * Back during the wait cancels that and ends the process.
 */
package com.obdenor.fitnessmate2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.InflateException;
import android.view.KeyEvent;

public class StartActivity extends Activity {

	private Handler mHandler = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// If the logo layout fails to inflate, memory is freed and the second layout is used
		// instead.
		try{
			setContentView(R.layout.logo);
		}catch(InflateException e){
			System.gc();
			setContentView(R.layout.logo2);
		}


		mHandler = new Handler();
		// The 0.5 second timeout becomes a 500 ms delay.
		mHandler.postDelayed(nextScreen, (int)(nextScreenTimeOut*1000));
	} // end of create

	private static final float nextScreenTimeOut = 0.5f;
	private final Runnable nextScreen = new Runnable() {
		@Override
		public void run() {
			Intent intent = new Intent(getApplicationContext(),
					MainActivity.class);
			// CLEAR_TOP removes any activities above an existing MainActivity.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			StartActivity.this.finish();
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back removes the pending switch, then kills the app's process; other keys fall through
		// as unhandled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mHandler != null) {
				mHandler.removeCallbacks(nextScreen);
			}
			android.os.Process.killProcess(android.os.Process.myPid());
		}

		return false;
	}

}
