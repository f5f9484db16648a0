/*
 * Forwards every broadcast it receives, with its context and intent, to
 * DGPollService.onBootCompleted, which re-arms the poll alarm from stored alarms.
 */
package com.torlabex.dgnotifyservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DGPollBroadcastReceiver extends BroadcastReceiver {
	public static final String TAG = "DGPollBroadcastReceiver";
	@Override
	public void onReceive(Context context, Intent intent) {
		DGPollService.onBootCompleted(context, intent);
	}
}
