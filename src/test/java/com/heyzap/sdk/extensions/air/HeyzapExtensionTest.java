/*
 * Builds a context from the extension, attaches it to a Robolectric activity and calls each hide
 * function with no arguments, expecting null and exactly one log entry under the ad kind's tag.
 */
package com.heyzap.sdk.extensions.air;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Each ad is hidden through the extension's context. */
@RunWith(RobolectricTestRunner.class)
public class HeyzapExtensionTest {

	@Test
	public void hidesEachKindOfAd() {
		FREContext context = new HeyzapExtension().createContext("");
		context.attach(Robolectric.buildActivity(Activity.class).setup().get(), null);
		// Each row pairs a function name with the log tag it must write to, e.g. hideVideoAd with
		// VideoAd.
		String[][] ads = { { "hideInterstitialAd", "InterstitialAd" }, { "hideIncentivizedAd", "IncentivizedAd" },
				{ "hideVideoAd", "VideoAd" } };
		for (String[] ad : ads) {
			assertNull(context.getFunctions().get(ad[0]).call(context, new FREObject[0]));
			assertEquals(1, ShadowLog.getLogsForTag(ad[1]).size());
		}
	}
}
