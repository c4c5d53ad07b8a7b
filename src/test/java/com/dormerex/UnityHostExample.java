/*
 * Drives all three plug-in jobs once in one Robolectric run: the store's install-referrer
 * broadcast, a permission check, request and answer, and finally the game reset. The input comes
 * from system properties. Everything the Unity stub logs is printed, so the console shows what
 * Unity would receive, followed by any settings screen opened and the exit status and relaunch
 * alarm. With the defaults (answer never, hasRequest true), the rationale is false and the result
 * is denied, so the settings screen opens, no request callback is sent, and the second check
 * reports denied.
 */
package com.dormerex;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.dormerex.reset.ResetGame;
import com.dormerex.unityandroid6permission.GrantPermission;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;

/**
 * Example, not a test: plays the part of Unity, the store and the user for each job, with input from
 * -Dreferrer, -Dpermission, -DhasRequest (true or false) and -Danswer (grant, deny or never).
 * Run it with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

	@Test
	public void run() {
		// This sends every log line, including the stub's UnitySendMessage lines, to the console.
		ShadowLog.stream = System.out;
		String referrer = System.getProperty("referrer", "utm_source=google&utm_medium=cpc&utm_campaign=spring%20sale");
		String permission = System.getProperty("permission", "android.permission.CAMERA");
		boolean hasRequest = Boolean.parseBoolean(System.getProperty("hasRequest", "true"));
		String answer = System.getProperty("answer", "never");
		Application app = RuntimeEnvironment.getApplication();

		// The store's broadcast after the install
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
		// Broadcasts are delivered on the main looper, so the receiver runs only once the looper
		// is idled.
		shadowOf(getMainLooper()).idle();

		// Unity's calls from its game activity, and the user's answer to Android's request
		Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		// This first check reports the state before any request.
		GrantPermission.isPermissionGranted(activity, permission);
		GrantPermission.grantPermission(activity, permission, hasRequest);
		if (answer.equals("grant")) {
			shadowOf(app).grantPermissions(permission);
		}
		// A rationale is shown only for "deny". After a denial this separates a plain deny from
		// "never", where Android stops showing one.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, answer.equals("deny"));
		TestHost.answerPermissionRequest(activity, permission, answer.equals("grant")
				? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
		// This is the activity started after the permission request was consumed. It is non-null
		// only when the plug-in opened the settings screen.
		Intent settings = shadowOf(activity).getNextStartedActivity();
		if (settings != null) {
			System.out.println("Settings screen opened: " + settings.getAction() + " " + settings.getData());
		}
		GrantPermission.isPermissionGranted(activity, permission);

		// The time is taken before the reset, so the printed delay comes out at about 1000 ms, the
		// delay ResetGameTest expects.
		long now = System.currentTimeMillis();
		int status = TestHost.exitStatus(() -> ResetGame.ResetGameApp(activity));
		ScheduledAlarm alarm = shadowOf(activity.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
		System.out.println("Exit status " + status + ", activity finishing: " + activity.isFinishing()
				+ ", relaunch alarm in " + (alarm.getTriggerAtMs() - now) + " ms for "
				+ shadowOf(alarm.operation).getSavedIntent());
	}
}
