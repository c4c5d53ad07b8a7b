/*
 * Test helpers that act as Unity, Android and the user around the plug-in under Robolectric. They
 * read what the UnityPlayer stub logged, feed a user's answer back into a pending permission
 * request, and catch System.exit so that a test can check the exit status and keep running.
 */
package com.dormerex;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowLog;

/** What the host does around the plug-in in the tests and the example: Unity, Android and the user. */
public final class TestHost {

	/** Each UnitySendMessage so far, as the stand-in logs it: "object.method message". */
	public static List<String> unityMessages() {
		// Messages are returned in the order they were logged, so tests can compare whole
		// sequences.
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			messages.add(item.msg);
		}
		return messages;
	}

	/** Answers the pending permission request as Android returns the user's choice. */
	public static void answerPermissionRequest(Activity activity, String permission, int result) {
		// Runs queued main-thread work first, so the permission request has actually started an
		// activity before its intent is taken.
		shadowOf(getMainLooper()).idle();
		Intent request = shadowOf(activity).getNextStartedActivity();
		// The result code is always RESULT_OK, and one permission with one result is packed into
		// the two extras that Android's permission screen returns.
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {permission})
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result}));
		// A second idle lets the callbacks posted from the result run before the caller asserts.
		shadowOf(getMainLooper()).idle();
	}

	/** Runs the code and returns the status it passes to System.exit, keeping this JVM alive. */
	@SuppressWarnings("removal")
	public static int exitStatus(Runnable code) {
		final int[] status = {-1};
		// The empty checkPermission allows every other check, including removing this manager
		// again in finally.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int exitStatus) {
				status[0] = exitStatus;
				// Throwing unwinds the code at System.exit, so the JVM does not stop.
				throw new SecurityException("exit " + exitStatus);
			}
		});
		try {
			code.run();
		} catch (SecurityException expected) {
		} finally {
			System.setSecurityManager(null);
		}
		// This stays -1 if the code never called System.exit.
		return status[0];
	}
}
