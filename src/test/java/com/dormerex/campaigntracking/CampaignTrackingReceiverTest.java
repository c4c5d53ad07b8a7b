/*
 * Checks the install-referrer receiver end to end. A store broadcast is sent, and the JSON that
 * reaches Unity through the stub's log is compared. Its query parser is also called directly to
 * pin down how it treats malformed escapes, pairs without a value, repeated keys and encoded
 * characters.
 */
package com.dormerex.campaigntracking;

import static android.os.Looper.getMainLooper;
import static com.dormerex.TestHost.unityMessages;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CampaignTrackingReceiverTest {

	@Test
	public void storeBroadcastSendsDecodedUtmValuesToUnity() {
		// "%20" in the campaign value must arrive decoded as a space.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
				.putExtra("referrer", "utm_source=google&utm_medium=cpc&utm_campaign=spring%20sale"));
		// The receiver runs only when the main looper is idled.
		shadowOf(getMainLooper()).idle();

		// All five keys are always present, in this order. Term and content, which are absent from
		// the referrer, become empty strings.
		assertEquals(Collections.singletonList("CampaignTracking.campaignTrackingRequestCallbackInternal "
				+ "{\"source\":\"google\",\"medium\":\"cpc\",\"term\":\"\",\"content\":\"\",\"campaign\":\"spring sale\"}"),
				unityMessages());
	}

	@Test
	public void broadcastWithoutReferrerSendsEmptyValues() {
		// Both a missing referrer and one with only an unrelated extra still send one message
		// each, with all values empty.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER"));
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
				.putExtra("other", "x"));
		shadowOf(getMainLooper()).idle();

		String empty = "CampaignTracking.campaignTrackingRequestCallbackInternal "
				+ "{\"source\":\"\",\"medium\":\"\",\"term\":\"\",\"content\":\"\",\"campaign\":\"\"}";
		assertEquals(Arrays.asList(empty, empty), unityMessages());
	}

	@Test
	public void queryDropsOnlyThePairWithAMalformedEscape() {
		// "100%" is an incomplete escape, so only utm_term is lost. The expected string also fixes
		// the map's iteration order.
		assertEquals("{utm_source=a, utm_campaign=c}",
				CampaignTrackingReceiver.getHashMapFromQuery("utm_source=a&utm_term=100%&utm_campaign=c").toString());
	}

	@Test
	public void queryDropsPairsWithoutValueKeepsLastRepeatAndDecodes() {
		// Trace: "b" has no '=' and is dropped; "x=a=b" splits at the first '=' only; the later
		// a=2 replaces a=1. "+" becomes a space, and "%26" becomes '&' only after the split on
		// '&', so it does not cut "s".
		assertEquals("{a=2, x=a=b, s=one two&three}",
				CampaignTrackingReceiver.getHashMapFromQuery("a=1&b&x=a=b&a=2&s=one+two%26three").toString());
	}
}
