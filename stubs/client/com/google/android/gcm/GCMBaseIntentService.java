// Stand-in for Google's GCM client library (com.google.android.gcm, served by no registry here):
// only the members this SDK calls.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/** Turns GCM's intents (handed over by GCMBroadcastReceiver) into the callbacks below. */
public abstract class GCMBaseIntentService extends IntentService {

	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	protected GCMBaseIntentService() {
		super("GCMIntentService");
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected void onDeletedMessages(Context context, int total) {
	}

	/** Returns whether the library should retry; the stand-in schedules no retry either way. */
	protected boolean onRecoverableError(Context context, String errorId) {
		return true;
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		String action = intent.getAction();
		// Only the REGISTRATION and RECEIVE actions are handled, unlike the GCM library, which
		// also handles its own retry intent here and releases the receiver's wake lock when done.
		if (ACTION_REGISTRATION.equals(action)) {
			String id = intent.getStringExtra("registration_id");
			String error = intent.getStringExtra("error");
			if (id != null) {
				GCMRegistrar.setRegistrationId(context, id);
				onRegistered(context, id);
			} else if (intent.getStringExtra("unregistered") != null) {
				onUnregistered(context, GCMRegistrar.clearRegistrationId(context));
			} else if (error != null) {
				if (!"SERVICE_NOT_AVAILABLE".equals(error) || !onRecoverableError(context, error)) {
					onError(context, error);
				}
			}
		} else if (ACTION_RECEIVE.equals(action)) {
			if ("deleted_messages".equals(intent.getStringExtra("message_type"))) {
				int total;
				try {
					total = Integer.parseInt(intent.getStringExtra("total_deleted"));
				} catch (NumberFormatException e) {
					total = 0;
				}
				onDeletedMessages(context, total);
			} else {
				onMessage(context, intent);
			}
		}
	}
}
