/*
 * A broadcast receiver holding a tag constant and a dialog builder field; its onReceive leaves
 * every received intent unhandled.
 */
package com.renrolin.huitailangstory;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PushMessageReceiver extends BroadcastReceiver {
	
	public static final String TAG = "";
	AlertDialog.Builder builder;
	
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
