package com.android.vending.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;
import org.robolectric.shadows.ShadowLog;

/**
 * The start, not a test (Surefire's default includes pass it over). Under Robolectric it does only
 * the host's part: Unity's launch of PurchaseActivity, from -D values, and the store's answer,
 * which is a stand-in that answers unpaid (RESULT_CODE and RESPONSE_CODE from -D values, never
 * purchase data). It prints every message the Unity object would get.
 *
 *   mvn -B test -Dtest=PurchaseExample -DOBJECT_NAME=Shop -DRESULT_CODE=-1 -DRESPONSE_CODE=7
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseExample {

	@Test
	public void run() {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = new Intent(app, PurchaseActivity.class)
				.putExtra("OBJECT_NAME", System.getProperty("OBJECT_NAME", "Store"))
				.putExtra("METHOD_NAME", System.getProperty("METHOD_NAME", "OnPurchaseResult"))
				.putExtra("REQUEST_CODE", Integer.getInteger("REQUEST_CODE", 10001))
				.putExtra("ITEM_TYPE", System.getProperty("ITEM_TYPE", "inapp"))
				.putExtra("SIGNATURE", System.getProperty("SIGNATURE", ""))
				.putExtra("TAG", System.getProperty("TAG", "IAB"))
				.putExtra("DEBUG_LOG", Boolean.getBoolean("DEBUG_LOG"))
				.putExtra("PURCHASE_INTENT", PendingIntent.getActivity(app, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
		PurchaseActivity activity = Robolectric.buildActivity(PurchaseActivity.class, launch).create().get();

		IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
		System.out.println("Store's purchase screen opened under request code " + request.requestCode);
		Intent answer = new Intent().putExtra("RESPONSE_CODE", Integer.getInteger("RESPONSE_CODE", 1));
		shadowOf(activity).callOnActivityResult(request.requestCode, Integer.getInteger("RESULT_CODE", Activity.RESULT_CANCELED), answer);

		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			System.out.println("Unity gets: " + item.msg);
		}
	}
}
