package com.dormerex.reset;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ResetGame {

	private static final String TAG = "AIMResetGame";
	
	/**
	 * Restarts the app. It schedules the package's launch intent one second ahead, then finishes
	 * this activity and ends the process.
	 */
	public static void ResetGameApp(final Activity current)
	{
		Log.d(TAG, "Reseting game.. ");
		Log.d(TAG, "Reseting game getPackageName: " + current.getBaseContext().getPackageName());
		
		// Invoke a new intent
		Intent mStarter = current.getBaseContext().getPackageManager().
				getLaunchIntentForPackage(current.getBaseContext().getPackageName());
		 
		// Set the flag of new clean Task
		mStarter.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		
		// Restart the app
		// Get the pending intent instance
	    int id = 0;
	    PendingIntent mPending = PendingIntent.getActivity(current.getBaseContext(), id, mStarter, PendingIntent.FLAG_ONE_SHOT);

	    // Set the alarm
	    AlarmManager mgr = (AlarmManager) current.getBaseContext().getSystemService(Context.ALARM_SERVICE);
	    // RTC uses wall-clock time and does not wake the device. The 1000 ms delay lets the
	    // process exit before the relaunch fires.
	    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, mPending);

	    // finish the activity before exit
	    current.finish();
	    
		// Kill the current process
	    int exitCode = 2;
		// The alarm must be set before this call, because nothing after it runs.
		System.exit(exitCode);
		
		Log.d(TAG, "Reseting game END ");
	}
	
}
