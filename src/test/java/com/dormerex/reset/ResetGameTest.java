/*
 * Checks that a game reset schedules a wall-clock alarm one second ahead to relaunch Unity's
 * activity in a fresh task, finishes the current activity, and exits with status 2. exitStatus
 * keeps the test JVM alive through the exit.
 */
package com.dormerex.reset;

import static com.dormerex.TestHost.exitStatus;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Intent;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class ResetGameTest {

	@Test
	public void resetSchedulesRelaunchFinishesAndExitsWithTwo() {
		Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		// The trigger time is computed from the clock inside the call, so it is bounded by
		// readings taken before and after: it must lie within before+1000 and after+1000.
		long before = System.currentTimeMillis();
		int status = exitStatus(() -> ResetGame.ResetGameApp(activity));
		long after = System.currentTimeMillis();

		assertEquals(2, status);
		assertTrue(activity.isFinishing());
		ScheduledAlarm alarm = shadowOf(activity.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
		// RTC counts in wall-clock time and does not wake the device.
		assertEquals(AlarmManager.RTC, alarm.getType());
		assertTrue(alarm.getTriggerAtMs() >= before + 1000 && alarm.getTriggerAtMs() <= after + 1000);
		Intent relaunch = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(UnityPlayerActivity.class.getName(), relaunch.getComponent().getClassName());
		// Masking checks only these three task flags, so any other flags on the intent don't fail
		// the test.
		int cleanTask = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK;
		assertEquals(cleanTask, relaunch.getFlags() & cleanTask);
	}
}
