// Stand-in for Google's GCM client library (com.google.android.gcm, served by no registry here):
// only the members this SDK calls.
package com.google.android.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

public final class GCMRegistrar {

	private static final String REG_ID = "regId";
	private static final String ON_SERVER = "onServer";

	private GCMRegistrar() {
	}

	public static void checkDevice(Context context) {
		// Only the API level is checked, unlike the GCM library, which also throws
		// UnsupportedOperationException when the Google Services Framework package
		// (com.google.android.gsf) is not installed.
		if (Build.VERSION.SDK_INT < 8) {
			throw new UnsupportedOperationException("GCM needs API level 8, device has " + Build.VERSION.SDK_INT);
		}
	}

	/** The app must declare a receiver for GCM's REGISTRATION and RECEIVE actions. */
	public static void checkManifest(Context context) {
		String pkg = context.getPackageName();
		for (String action : new String[] {GCMBaseIntentService.ACTION_REGISTRATION, GCMBaseIntentService.ACTION_RECEIVE}) {
			Intent intent = new Intent(action).setPackage(pkg).addCategory(pkg);
			if (context.getPackageManager().queryBroadcastReceivers(intent, 0).isEmpty()) {
				throw new IllegalStateException("No receiver for " + action + " in package " + pkg);
			}
		}
	}

	public static String getRegistrationId(Context context) {
		// The stored id is returned whatever the app's version, unlike the GCM library, which
		// returns "" once the app version saved with the id has changed.
		return prefs(context).getString(REG_ID, "");
	}

	public static void register(Context context, String... senderIds) {
		send(context, new Intent("com.google.android.c2dm.intent.REGISTER").putExtra("sender", TextUtils.join(",", senderIds)));
	}

	public static void unregister(Context context) {
		send(context, new Intent("com.google.android.c2dm.intent.UNREGISTER"));
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		prefs(context).edit().putBoolean(ON_SERVER, flag).apply();
	}

	public static boolean isRegisteredOnServer(Context context) {
		return prefs(context).getBoolean(ON_SERVER, false);
	}

	/** Stores the id and returns the previous one ("" when none). */
	static String setRegistrationId(Context context, String id) {
		String old = getRegistrationId(context);
		prefs(context).edit().putString(REG_ID, id).apply();
		return old;
	}

	static String clearRegistrationId(Context context) {
		return setRegistrationId(context, "");
	}

	private static void send(Context context, Intent intent) {
		intent.setPackage("com.google.android.gsf");
		intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		context.startService(intent);
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
	}
}
