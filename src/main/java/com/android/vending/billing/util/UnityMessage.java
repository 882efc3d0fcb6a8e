/*
 * Collects named parameters in a map and delivers them as one JSON string to a named Unity object
 * and method through UnityPlayer.UnitySendMessage. Each constructor seeds REQUEST_CODE (-1 when
 * none is given); sendError and sendResponse add their code and message, then send. The map
 * persists, so a later send repeats earlier keys.
 */
package com.android.vending.billing.util;

import com.unity3d.player.UnityPlayer;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UnityMessage {
	
	private String objectName;
	private String methodName;
	private Map<String, Serializable> params = new HashMap<String, Serializable>();
	
	public UnityMessage(int requestCode, String objectName, String methodName){
		this.objectName = objectName;
		this.methodName = methodName;
		this.put("REQUEST_CODE", requestCode);
	}
	
	public UnityMessage(String objectName, String methodName){
		this.objectName = objectName;
		this.methodName = methodName;
		this.put("REQUEST_CODE", -1);
	}
	
	/**
	 * Returns this so puts can chain; putting an existing name replaces its value.
	 */
	public UnityMessage put(String name, Serializable value){
		this.params.put(name, value);
		return this;
	}
	
	public void sendError(int error, String errorMsg) {
		this.put("ERROR_CODE", error);
		this.put("ERROR_MESSAGE", errorMsg);
		this.send();
	}
	
	public void sendResponse(int code, String msg) {
		this.put("RESPONSE_CODE", code);
		this.put("RESPONSE_MESSAGE", msg);
		this.send();
	}
	
	public void send(){
		String contents = new JSONObject(this.params).toString();		
		UnityPlayer.UnitySendMessage(this.objectName, this.methodName, contents);
	}
	
	@Override
	public String toString(){
		return new JSONObject(this.params).toString();
	}

}
