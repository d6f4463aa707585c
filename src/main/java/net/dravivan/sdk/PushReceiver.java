/*
 * Makes GCM's base broadcast receiver hand its registration and message intents to PushService by
 * returning that class's name.
 */
package net.dravivan.sdk;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

/** Routes GCM's REGISTRATION and RECEIVE broadcasts to PushService. */
public final class PushReceiver extends GCMBroadcastReceiver {

	@Override
	protected String getGCMIntentServiceClassName(Context context) {
		return PushService.class.getName();
	}
}
