/*
 * Checks the permission bridge as Unity would see it. Each test starts a fresh Unity activity,
 * calls GrantPermission's check or request, and plays the user's answer back through TestHost. It
 * then compares the JSON callbacks that the stub logged, or the settings intent that was started
 * instead. The rationale flag set before each answer decides whether a denial counts as final, and
 * hasRequest decides whether a final denial opens the app's settings rather than reporting back.
 */
package com.dormerex.unityandroid6permission;

import static android.os.Looper.getMainLooper;
import static com.dormerex.TestHost.answerPermissionRequest;
import static com.dormerex.TestHost.unityMessages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import com.unity3d.player.UnityPlayerActivity;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GrantPermissionTest {

	private static final String CAMERA = "android.permission.CAMERA";
	/**
	 * These prefixes match the stub's log format "object.method " for the two callbacks.
	 */
	private static final String CHECK = "GrantPermission.permissionCheckGrantedCallbackInternal ";
	private static final String REQUEST = "GrantPermission.permissionRequestCallbackInternal ";

	private Activity activity;

	@Before
	public void startUnityActivity() {
		activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
	}

	private static String answer(String status) {
		return "{\"permission\":\"" + CAMERA + "\",\"status\":\"" + status + "\"}";
	}

	/**
	 * The rationale is set after the request but before the answer, because it is read while the
	 * result is handled.
	 */
	private void userAnswers(boolean hasRequest, int result, boolean rationale) {
		GrantPermission.grantPermission(activity, CAMERA, hasRequest);
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, rationale);
		answerPermissionRequest(activity, CAMERA, result);
	}

	@Test
	public void checkReportsDeniedThenGranted() {
		GrantPermission.isPermissionGranted(activity, CAMERA);
		shadowOf(activity.getApplication()).grantPermissions(CAMERA);
		GrantPermission.isPermissionGranted(activity, CAMERA);

		assertEquals(Arrays.asList(CHECK + answer("PERMISSION_DENIED"), CHECK + answer("PERMISSION_GRANTED")),
				unityMessages());
	}

	@Test
	public void requestGrantedByUserIsReportedAndFragmentRemoved() {
		// After a granted answer, the helper fragment that carried the request must be gone.
		userAnswers(false, PackageManager.PERMISSION_GRANTED, false);

		assertEquals(Collections.singletonList(REQUEST + answer("PERMISSION_GRANTED")), unityMessages());
		assertTrue(activity.getFragmentManager().getFragments().isEmpty());
	}

	@Test
	public void requestIsAnsweredAfterTheActivityIsRecreated() {
		ActivityController<UnityPlayerActivity> controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
		GrantPermission.grantPermission(controller.get(), CAMERA, false);
		// Idling first lets the request actually start before recreate, so its result must be
		// routed to the new activity instance.
		shadowOf(getMainLooper()).idle();
		controller.recreate();
		answerPermissionRequest(controller.get(), CAMERA, PackageManager.PERMISSION_GRANTED);

		assertEquals(Collections.singletonList(REQUEST + answer("PERMISSION_GRANTED")), unityMessages());
	}

	@Test
	public void requestDeniedReportsWhetherItMayBeAskedAgain() {
		// A denial with a rationale still showing is a plain DENIED. Without one, as the second
		// call shows, it is reported as NEVER_ASK_AGAIN.
		userAnswers(false, PackageManager.PERMISSION_DENIED, true);
		userAnswers(false, PackageManager.PERMISSION_DENIED, false);

		assertEquals(Arrays.asList(REQUEST + answer("PERMISSION_DENIED"),
				REQUEST + answer("PERMISSION_DENIED_NEVER_ASK_AGAIN")), unityMessages());
	}

	@Test
	public void neverAskAgainWithHasRequestOpensThisAppsSettingsInstead() {
		// Never-ask-again with hasRequest true sends no callback and opens this package's details
		// screen instead.
		userAnswers(true, PackageManager.PERMISSION_DENIED, false);

		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		assertEquals(Uri.parse("package:com.dormerex.cars"), settings.getData());
		assertTrue(unityMessages().isEmpty());
	}

	@Test
	public void permissionNameThatBreaksTheJsonGivesError() {
		GrantPermission.isPermissionGranted(activity, "not a permission");

		// The message argument prints all logged messages if the prefix check fails. An error is a
		// bare status prefix, not the JSON form.
		assertTrue(unityMessages().toString(), unityMessages().get(0).startsWith(CHECK + "PERMISSION_ERROR_"));
	}
}
