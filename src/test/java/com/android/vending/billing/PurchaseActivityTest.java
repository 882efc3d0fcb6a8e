/*
 * Drives PurchaseActivity under Robolectric through creation, which is expected to fire the
 * store's PendingIntent under REQUEST_CODE, and onActivityResult, which gets the store's reply.
 * Each reply test launches a fresh activity, replays one result and reads back the single JSON
 * message logged under the tag "Unity". Signatures come from RSA pairs made once per class, so
 * each verification passes or fails for a known reason.
 */
package com.android.vending.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;
import org.robolectric.shadows.ShadowLog;

/**
 * PurchaseActivity launched as Unity launches it, answered as the store answers, read back from
 * what reaches Unity. The tests make their own key pair and sign their own purchase data.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseActivityTest {

	/**
	 * Launch extra that the store intent is expected to be sent under, echoed in every Unity
	 * message and matched in onActivityResult.
	 */
	private static final int REQUEST_CODE = 10001;
	/**
	 * Purchase JSON as the store would return it; error messages are expected to name its
	 * productId, and the tampering case edits purchaseState.
	 */
	private static final String PURCHASE = "{\"orderId\":\"12999.1\",\"productId\":\"extra_balls\",\"purchaseState\":0}";

	/**
	 * Signs the test purchases; otherKeys gives a well-formed public key that cannot verify those
	 * signatures.
	 */
	private static KeyPair keys;
	private static KeyPair otherKeys;

	private PendingIntent store;

	@BeforeClass
	public static void makeKeys() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		keys = generator.generateKeyPair();
		otherKeys = generator.generateKeyPair();
	}

	private static String publicKey(KeyPair pair) {
		return Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());
	}

	/**
	 * Signs as Security.verifyPurchase checks: SHA1withRSA over the UTF-8 bytes, Base64-encoded,
	 * so it verifies only with the same key and unchanged data.
	 */
	private static String sign(PrivateKey key, String data) throws Exception {
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(key);
		signer.update(data.getBytes("UTF-8"));
		return Base64.getEncoder().encodeToString(signer.sign());
	}

	/** Unity's launch intent; signatureKey null leaves the SIGNATURE extra out. */
	private ActivityController<PurchaseActivity> controller(String signatureKey) {
		store = PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
		Intent launch = new Intent(RuntimeEnvironment.getApplication(), PurchaseActivity.class)
				.putExtra("OBJECT_NAME", "Shop")
				.putExtra("METHOD_NAME", "OnPurchase")
				.putExtra("REQUEST_CODE", REQUEST_CODE)
				.putExtra("ITEM_TYPE", "inapp")
				.putExtra("TAG", "IAB")
				.putExtra("DEBUG_LOG", true)
				.putExtra("PURCHASE_INTENT", store);
		// Leaving SIGNATURE out, rather than putting a null, is one of the cases expected to fail
		// verification.
		if (signatureKey != null) launch.putExtra("SIGNATURE", signatureKey);
		return Robolectric.buildActivity(PurchaseActivity.class, launch);
	}

	private PurchaseActivity launch(String signatureKey) {
		return controller(signatureKey).create().get();
	}

	private static Intent storeData(String purchaseData, String dataSignature) {
		return new Intent()
				.putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", purchaseData)
				.putExtra("INAPP_DATA_SIGNATURE", dataSignature);
	}

	/** The store's reply to a freshly launched activity; returns the one message Unity gets. */
	private JSONObject answer(String signatureKey, int resultCode, Intent data) throws Exception {
		PurchaseActivity activity = launch(signatureKey);
		// Drops whatever launch logged, so unityMessage's one-message check counts only what this
		// reply produces.
		ShadowLog.clear();
		shadowOf(activity).callOnActivityResult(REQUEST_CODE, resultCode, data);
		assertTrue(activity.isFinishing());
		return unityMessage();
	}

	private static JSONObject unityMessage() throws Exception {
		List<ShadowLog.LogItem> messages = ShadowLog.getLogsForTag("Unity");
		assertEquals(1, messages.size());
		String msg = messages.get(0).msg;
		// The prefix is OBJECT_NAME and METHOD_NAME from the launch intent, as "<object>.<method>
		// <message>"; the rest must parse as one JSON object.
		assertTrue(msg, msg.startsWith("Shop.OnPurchase {"));
		JSONObject json = new JSONObject(msg.substring("Shop.OnPurchase ".length()));
		assertEquals(REQUEST_CODE, json.getInt("REQUEST_CODE"));
		return json;
	}

	private static void assertError(int code, JSONObject message) throws Exception {
		assertEquals(message.toString(), code, message.getInt("ERROR_CODE"));
		assertFalse(message.getString("ERROR_MESSAGE").isEmpty());
	}

	@Test
	public void opensTheStoresPurchaseScreenUnderTheRequestCode() {
		PurchaseActivity activity = launch(publicKey(keys));

		assertEquals("com.dalnotix.brickbreaker", activity.getPackageName());
		// Creation alone is expected to fire the store's PendingIntent, send nothing to Unity and
		// leave the activity open for the reply.
		IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
		assertEquals(REQUEST_CODE, request.requestCode);
		assertEquals(store.getIntentSender(), request.intentSender);
		assertFalse(activity.isFinishing());
		assertTrue(ShadowLog.getLogsForTag("Unity").isEmpty());
	}

	@Test
	public void aFailedSendReportsMinus1004AndFinishes() throws Exception {
		ActivityController<PurchaseActivity> controller = controller(publicKey(keys));
		// Must be set before create() because the send happens during creation, which is why this
		// test builds its own controller.
		shadowOf(controller.get()).setThrowIntentSenderException(true);
		controller.create();

		// A failed send is expected to report -1004 at once and finish the activity.
		assertError(-1004, unityMessage());
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void aSignedPurchaseReachesUnityInOneMessage() throws Exception {
		String signature = sign(keys.getPrivate(), PURCHASE);

		JSONObject message = answer(publicKey(keys), Activity.RESULT_OK, storeData(PURCHASE, signature));

		// Success carries store code 0 with IabHelper's "0:OK" and nests the data, item type and
		// signature, unchanged, as a JSON string under PURCHASE.
		assertEquals(0, message.getInt("RESPONSE_CODE"));
		assertEquals(IabHelper.getResponseDesc(0), message.getString("RESPONSE_MESSAGE"));
		assertFalse(message.has("ERROR_CODE"));
		JSONObject purchase = new JSONObject(message.getString("PURCHASE"));
		assertEquals(PURCHASE, purchase.getString("PURCHASE_DATA"));
		assertEquals("inapp", purchase.getString("ITEM_TYPE"));
		assertEquals(signature, purchase.getString("DATA_SIGNATURE"));
	}

	@Test
	public void aPurchaseThatDoesNotVerifyReportsMinus1003NamingTheSku() throws Exception {
		String signature = sign(keys.getPrivate(), PURCHASE);
		// Changing purchaseState from 0 to 1 keeps productId but breaks the signature made over
		// the original text.
		String tampered = PURCHASE.replace("\"purchaseState\":0", "\"purchaseState\":1");
		// Altered data, a key from the other pair, no SIGNATURE extra, a key value from neither
		// pair, and a signature that is not Base64; each is expected to fail verification.
		String[][] cases = {
				// key given to the activity, purchase data, its signature
				{publicKey(keys), tampered, signature},
				{publicKey(otherKeys), PURCHASE, signature},
				{null, PURCHASE, signature},
				{"bm90IGEga2V5", PURCHASE, signature},
				{publicKey(keys), PURCHASE, "%%not base64%%"},
		};
		for (String[] c : cases) {
			JSONObject message = answer(c[0], Activity.RESULT_OK, storeData(c[1], c[2]));
			assertError(-1003, message);
			// productId is expected to be read from the data even when it fails verification, so
			// the error still names the sku.
			assertTrue(message.getString("ERROR_MESSAGE").endsWith("sku extra_balls"));
			assertFalse(message.has("PURCHASE"));
		}
	}

	@Test
	public void missingOrUnreadableDataIsReported() throws Exception {
		String key = publicKey(keys);
		String signature = sign(keys.getPrivate(), PURCHASE);
		// A null data Intent gives -1002, while missing purchase data or a missing signature gives
		// -1008.
		assertError(-1002, answer(key, Activity.RESULT_OK, null));
		assertError(-1008, answer(key, Activity.RESULT_OK, storeData(null, signature)));
		assertError(-1008, answer(key, Activity.RESULT_OK, storeData(PURCHASE, null)));
		// Correctly signed but not JSON, so verification is expected to pass and parsing to fail
		// with -1002, as with JSON lacking productId.
		String notJson = "extra_balls";
		assertError(-1002, answer(key, Activity.RESULT_OK, storeData(notJson, sign(keys.getPrivate(), notJson))));
		String noProductId = "{\"orderId\":\"12999.1\"}";
		assertError(-1002, answer(key, Activity.RESULT_OK, storeData(noProductId, sign(keys.getPrivate(), noProductId))));
	}

	@Test
	public void otherOutcomesPassTheirCodeOn() throws Exception {
		String key = publicKey(keys);
		// With RESULT_OK a non-zero store code passes through unchanged with IabHelper's
		// description, here "7:Item already owned".
		JSONObject owned = answer(key, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 7));
		assertEquals(7, owned.getInt("RESPONSE_CODE"));
		assertTrue(owned.getString("RESPONSE_MESSAGE").contains("already owned"));

		// The code sent as a long is expected to give the same message as the int.
		JSONObject ownedLong = answer(key, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 7L));
		assertEquals(owned.toString(), ownedLong.toString());

		JSONObject unknown = answer(key, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 42));
		assertEquals(42, unknown.getInt("RESPONSE_CODE"));
		String unknownText = unknown.getString("RESPONSE_MESSAGE");
		assertTrue(unknownText.contains("42") && unknownText.toLowerCase().contains("unknown"));

		// With RESULT_CANCELED the store's code is replaced: 1 becomes -1005.
		JSONObject canceled = answer(key, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
		assertEquals(-1005, canceled.getInt("RESPONSE_CODE"));

		// Any other result code, here RESULT_FIRST_USER, gives -1006 even with a store code of 0.
		JSONObject other = answer(key, Activity.RESULT_FIRST_USER, new Intent().putExtra("RESPONSE_CODE", 0));
		assertEquals(-1006, other.getInt("RESPONSE_CODE"));
	}

	@Test
	public void aReplyToAnotherRequestIsIgnored() {
		PurchaseActivity activity = launch(publicKey(keys));

		// A reply under another request code is expected to be left alone: nothing reaches Unity
		// and the activity stays open.
		shadowOf(activity).callOnActivityResult(REQUEST_CODE + 1, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0));

		assertTrue(ShadowLog.getLogsForTag("Unity").isEmpty());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void aResponseCodeOfAnotherTypeThrows() {
		PurchaseActivity activity = launch(publicKey(keys));

		// A RESPONSE_CODE that is neither int nor long, here the string "0", is expected to throw
		// before anything reaches Unity.
		assertThrows(RuntimeException.class, () -> shadowOf(activity).callOnActivityResult(
				REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", "0")));
		assertTrue(ShadowLog.getLogsForTag("Unity").isEmpty());
	}
}
