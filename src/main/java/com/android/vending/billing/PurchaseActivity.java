/*
 * Starts a billing purchase flow from a PendingIntent passed in the starting intent's extras, then
 * reports the outcome to a Unity game object as JSON through UnityMessage. onCreate copies the
 * extras into fields (callback target, request code, item type, signature key, log tag) and
 * launches the purchase screen for a result. onActivityResult ignores other request codes, reads
 * the billing response code, and checks the signed purchase data with Security.verifyPurchase. It
 * then sends either a PURCHASE payload or an error or response code, and each of these reporting
 * paths also finishes the activity.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import com.android.vending.billing.util.Security;
import com.android.vending.billing.util.UnityMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class used to initiate a purchase activity and return the result.
 */
public class PurchaseActivity extends Activity {

    /**
     * Echoed back unchanged under ITEM_TYPE in the purchase payload.
     */
    private String mItemType;
    private String mDebugTag;
    /**
     * Base64 key string handed to Security.verifyPurchase to check the returned signature.
     */
    private String signatureBase64;
    private boolean mDebugLog;
    /**
     * Used to start the flow, to filter incoming results, and as REQUEST_CODE in every message
     * sent.
     */
    private int requestCode;
    private UnityMessage message;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All parameters come from the starting intent's extras; DEBUG_LOG defaults to false when
        // absent.
        String gameObjectName = getIntent().getExtras().getString("OBJECT_NAME");
		String methodName = getIntent().getExtras().getString("METHOD_NAME");
		requestCode = getIntent().getExtras().getInt("REQUEST_CODE");
		mItemType = getIntent().getExtras().getString("ITEM_TYPE");
		signatureBase64 = getIntent().getExtras().getString("SIGNATURE");
		mDebugTag = getIntent().getExtras().getString("TAG");
		mDebugLog = getIntent().getExtras().getBoolean("DEBUG_LOG", false);
		message = new UnityMessage(requestCode, gameObjectName, methodName);
		PendingIntent purchaseIntent = (PendingIntent) getIntent().getExtras().getParcelable("PURCHASE_INTENT");
		
		try {
			// The result arrives in onActivityResult under the same request code; an empty fill-in
			// Intent and zero flags are passed.
			startIntentSenderForResult(purchaseIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			e.printStackTrace();
			// If the sender cannot be started, -1004 is reported and the activity closes without
			// waiting for a result.
			sendError(-1004, "Failed to send intent.");
			finish();
		}
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// A result for another request code returns without reporting or finishing.
    	if (this.requestCode != requestCode) return;
    	if (data == null) {
            sendError(-1002, "Null data in IAB result");
        }
        else {
            // A missing RESPONSE_CODE extra counts as 0 here.
            int responseCode = getResponseCodeFromIntent(data);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            // Purchase data is sent only when both the activity result is RESULT_OK and the
            // billing code is 0.
            if (resultCode == RESULT_OK && responseCode == 0) {
            	
            	if (purchaseData == null || dataSignature == null) {
                    sendError(-1008, "IAB returned null purchaseData or dataSignature");
                    return;
                }
            	
            	try {
	            	JSONObject obj = new JSONObject(purchaseData);
	            	// productId is read only to name the SKU in the failure message; a missing key
	            	// throws JSONException and becomes -1002.
	            	String sku = obj.getString("productId");
	            	
	            	// Verification runs on the raw purchaseData string, not on the parsed object.
	            	if (Security.verifyPurchase(signatureBase64, purchaseData, dataSignature) == false) {
	                    sendError(-1003, "Signature verification failed for sku " + sku);
	                    return;
	                }
	            	else {
		            	logDebug("Purchase signature successfully verified.");
	            	}
            	}
            	catch (JSONException e) {
            		logError("Failed to parse purchase data.");
                    e.printStackTrace();
                    sendError(-1002, "Failed to parse purchase data.");
                    return;
            	}
            	// Purchase data, item type and signature are nested as one JSON string under
            	// PURCHASE.
            	JSONObject purchase = new JSONObject();
				try {
					purchase.put("PURCHASE_DATA", purchaseData);
					purchase.put("ITEM_TYPE", mItemType);
					purchase.put("DATA_SIGNATURE", dataSignature);
				} catch (JSONException e) {
					e.printStackTrace();
				}
            	this.message.put("PURCHASE", purchase.toString());
            	this.message.sendResponse(responseCode, IabHelper.getResponseDesc(responseCode));
            }
            else if(resultCode == RESULT_OK){
                this.message.sendResponse(responseCode, IabHelper.getResponseDesc(responseCode));
            }
            else if(resultCode == RESULT_CANCELED){
            	sendResponse(-1005, "User canceled.");
            }
            else{
            	sendResponse(-1006, "Unknown purchase response.");
            }
            // Also runs after sendResponse, which has already called finish.
            finish();
        }
	}
    
    private void sendResponse(int code, String res){
    	// finish only asks the activity to close, so the message is still sent afterwards.
    	finish();
    	this.message.sendResponse(code, res);
    }
    
    private void sendError(int code, String err){
    	finish();
    	this.message.sendError(code, err);
    }
    
    // Response codes may arrive as Integer or Long
    int getResponseCodeFromIntent(Intent i) {
        Object responseCode = i.getExtras().get("RESPONSE_CODE");
        if (responseCode == null) {
        	logError("Intent with no response code, assuming OK (known issue)");
            return 0;
        }
        else if (responseCode instanceof Integer) {
            return ((Integer) responseCode).intValue();
        }
        else if (responseCode instanceof Long) {
            return (int) ((Long) responseCode).longValue();
        }
        else {
            logError("Unexpected type for intent response code.");
            logError(responseCode.getClass().getName());
            throw new RuntimeException("Unexpected type for intent response code: " + responseCode.getClass().getName());
        }
    }
    
    void logDebug(String msg) {
        // Debug lines appear only when DEBUG_LOG was true; errors and warnings are always logged.
        if (mDebugLog) Log.d(mDebugTag, msg);
    }
    
    void logError(String msg) {
        Log.e(mDebugTag, "In-app billing error: " + msg);
    }

    void logWarn(String msg) {
        Log.w(mDebugTag, "In-app billing warning: " + msg);
    }
}
