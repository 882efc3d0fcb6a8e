package com.android.vending.billing.util;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks the store's signature on purchase data against the app's public key.
 */
public class Security {

	private static final String TAG = "Security";

	/**
	 * True only when signature (Base64 of an SHA1withRSA signature over the purchase JSON) verifies
	 * against base64PublicKey (Base64 of an X.509 RSA public key). Any bad input gives false.
	 */
	public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
		if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
			Log.e(TAG, "Purchase verification failed: missing key, data or signature.");
			return false;
		}
		try {
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			verifier.update(signedData.getBytes("UTF-8"));
			if (verifier.verify(Base64.decode(signature, Base64.DEFAULT))) {
				return true;
			}
			Log.e(TAG, "Signature does not match the purchase data.");
		} catch (Exception e) {
			// Undecodable Base64, a key that does not parse or a malformed signature.
			Log.e(TAG, "Purchase verification failed: " + e);
		}
		return false;
	}
}
