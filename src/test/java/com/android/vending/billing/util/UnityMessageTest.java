/*
 * Sends three UnityMessages in a row and reads each back, in send order, from the log lines under
 * the tag "Unity", checking the JSON fields delivered to Store.OnMessage.
 */
package com.android.vending.billing.util;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * What reaches Unity's UnitySendMessage (logged by the stand-in under "Unity") for each send.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityMessageTest {

	/**
	 * index counts the sends made in this test; each line must start with "Store.OnMessage " and
	 * the rest must parse as JSON.
	 */
	private static JSONObject delivered(int index) throws Exception {
		List<ShadowLog.LogItem> messages = ShadowLog.getLogsForTag("Unity");
		String msg = messages.get(index).msg;
		assertEquals("Store.OnMessage ", msg.substring(0, "Store.OnMessage ".length()));
		return new JSONObject(msg.substring("Store.OnMessage ".length()));
	}

	@Test
	public void eachSendDeliversOneJsonStringToTheObjectsMethod() throws Exception {
		UnityMessage message = new UnityMessage("Store", "OnMessage").put("SKU", "extra_balls");
		message.send();
		JSONObject sent = delivered(0);
		// The two-argument constructor sends REQUEST_CODE -1, and put adds only SKU, so the
		// message has two keys in all.
		assertEquals(-1, sent.getInt("REQUEST_CODE"));
		assertEquals("extra_balls", sent.getString("SKU"));
		assertEquals(2, sent.length());
		// toString is expected to give the same JSON that send delivers.
		assertEquals(sent.toString(), new JSONObject(message.toString()).toString());

		new UnityMessage(5, "Store", "OnMessage").sendError(-1004, "Failed to send intent.");
		JSONObject error = delivered(1);
		assertEquals(5, error.getInt("REQUEST_CODE"));
		assertEquals(-1004, error.getInt("ERROR_CODE"));
		assertEquals("Failed to send intent.", error.getString("ERROR_MESSAGE"));

		// put replaces SKU on a message that was already sent; sendResponse then adds
		// RESPONSE_CODE and RESPONSE_MESSAGE.
		message.put("SKU", "paddle").sendResponse(7, "owned");
		JSONObject response = delivered(2);
		assertEquals("paddle", response.getString("SKU"));
		assertEquals(7, response.getInt("RESPONSE_CODE"));
		assertEquals("owned", response.getString("RESPONSE_MESSAGE"));
		assertEquals(3, ShadowLog.getLogsForTag("Unity").size());
	}
}
