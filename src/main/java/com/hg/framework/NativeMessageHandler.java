/*
 * Forwards callbacks to the single registered INativeMessageReceiver, turning the optional string
 * array and byte array into lists. A callback object id of 0 drops the call, and
 * registerMessageReceiver must run before any callback with a non-zero id.
 */
package com.hg.framework;

import java.util.ArrayList;

public class NativeMessageHandler {
	private static INativeMessageReceiver sNativeMessageReceiverJNI;
	
	public static void fireNativeCallback(int callbackObjectId, int callbackMethodId, String param) {
		fireNativeCallback(callbackObjectId, callbackMethodId, param, null, null);
	}
	
	public static void fireNativeCallback(int callbackObjectId, int callbackMethodId, String param, String[] stringParams) {
		fireNativeCallback(callbackObjectId, callbackMethodId, param, stringParams, null);
	}
	
	public static void fireNativeCallback(int callbackObjectId, int callbackMethodId, String param, String[] stringParams, byte[] data) {
		if (callbackObjectId != 0) {
			ArrayList<String> stringParamsList = null;
			if (stringParams != null) {
				stringParamsList = new ArrayList<String>(stringParams.length);
				for (int i = 0; i < stringParams.length; ++i) {
					stringParamsList.add(stringParams[i]);
				}
			}
			ArrayList<Object> dataList = null;
			if(data != null) {
				// The byte array itself becomes the list's only element; its contents are not
				// copied.
				dataList = new ArrayList<Object>(1);
				dataList.add(data);
			}
			sNativeMessageReceiverJNI.onNativeMessageReceived(callbackObjectId, callbackMethodId, param, stringParamsList, dataList);
		}
	}
	
	public static void registerMessageReceiver(INativeMessageReceiver receiver) {
		sNativeMessageReceiverJNI = receiver;
	}
}
