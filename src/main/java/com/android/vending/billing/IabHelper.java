/*
 * Turns a store billing response code into a "code:text" description by indexing a table for codes
 * 0 to 8; any other code, such as 42 or -1, gives "<code>:Unknown response code" instead of
 * throwing.
 */
package com.android.vending.billing;

/**
 * Describes the store billing API's response codes.
 */
public class IabHelper {

	// Indexed by response code, 0 to 8.
	private static final String[] RESPONSE_DESCRIPTIONS = {
		"0:OK",
		"1:User canceled",
		"2:Billing service unavailable",
		"3:Billing unavailable on this device",
		"4:Item unavailable for purchase",
		"5:Developer error: the request was invalid",
		"6:Error",
		"7:Item already owned",
		"8:Item not owned",
	};

	public static String getResponseDesc(int code) {
		if (code >= 0 && code < RESPONSE_DESCRIPTIONS.length) {
			return RESPONSE_DESCRIPTIONS[code];
		}
		return code + ":Unknown response code";
	}
}
