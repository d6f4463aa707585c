// Stand-in for Google's GCM client library (com.google.android.gcm, served by no registry here):
// only the members this SDK calls.
package com.google.android.gcm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Hands GCM's broadcasts to the app's GCM intent service. */
public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		intent.setClassName(context, getGCMIntentServiceClassName(context));
		// Starts the service with no wake lock, unlike the GCM library's receiver, which holds one
		// until the service has handled the intent.
		context.startService(intent);
		setResult(Activity.RESULT_OK, null, null);
	}

	protected String getGCMIntentServiceClassName(Context context) {
		return context.getPackageName() + ".GCMIntentService";
	}
}
