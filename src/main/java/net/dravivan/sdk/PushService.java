/*
 * Handles GCM callbacks. Registration and unregistration are forwarded to Push, and incoming
 * messages become a notification that opens the configured activity. The message extras are
 * "message" (title and body separated by %title%), "opt" (three flags for sound, vibration and
 * lights) and "u", which is stored in Preference for the opened activity.
 */
package net.dravivan.sdk;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

public final class PushService extends GCMBaseIntentService {

	private static final int PENDING_INTENT_REQUEST_CODE = 5475;
	private static final int NOTIFICATION_ID = 3358;

	@Override
	protected void onRegistered(Context context, String registrationId) {
		Push push = new Push();
		push.registerDevice(context, registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		// The server-side record is cleared only when GCMRegistrar marks the device as registered
		// on the server.
		if (GCMRegistrar.isRegisteredOnServer(context)) {
			Push push = new Push();
			push.unregisterDevice(context, registrationId);
		}
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		String message = extras.getString("message");
		String opt = extras.getString("opt");
		String param = extras.getString("u");

		startNotification(context, message, opt, param);
	}

	@Override
	protected void onDeletedMessages(Context context, int total) {
	}

	@Override
	public void onError(Context context, String errorId) {
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		return super.onRecoverableError(context, errorId);
	}

	/**
	 * The activity comes from Preference, falling back to <package>.MainActivity. The icon comes
	 * from Preference, then a resource named ic_launcher, then app_icon. If any lookup fails or
	 * throws, the error is logged and no notification is shown.
	 */
	private void startNotification(Context context, String message, String opt, String param){

		Class<?> clazz = null;
		int iconId = 0;

		try{
			String activityName = Preference.getGCMActivity(context);
			clazz = TextUtils.isEmpty(activityName) ? null : Class.forName(activityName);

			if(clazz == null){
				clazz = Class.forName(context.getPackageName() + ".MainActivity");
			}
			iconId = Preference.getGCMIconId(context);

			if(iconId == 0){
				iconId = cnvIconId(context, "ic_launcher");
			}

			if(iconId == 0){
				iconId = cnvIconId(context, "app_icon");
			}
		}catch(Exception e){
			clazz = null;
			iconId = 0;
		}

		if(clazz == null || iconId == 0){
			Log.e("appC", "GCM not found activity or icon");
			return;
		}

		Intent intent = new  Intent(this, clazz);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Saved before the message is checked, so it is stored even when no notification follows.
		Preference.setPushParam(context, param);

		// Because the request code is fixed, every notification shares one pending intent, and
		// each new message updates it.
		final PendingIntent contentIntent = PendingIntent.getActivity(this, PENDING_INTENT_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		// The message must split into exactly two parts: "Sale%title%Half off" gives title "Sale"
		// and text "Half off". A message with no separator, two separators, or an empty body
		// ("Sale%title%" leaves one part, because split drops trailing empty strings) shows
		// nothing.
		final String[] datas = TextUtils.isEmpty(message) ? null : message.split("%title%");
		if(datas == null || datas.length != 2){
			return;
		}

		final String title = datas[0];
		final String msg = datas[1];
		int settings = 0;
		final String[] opts = TextUtils.isEmpty(opt) ? null : opt.split(",");
		// "1,0,1" enables sound and lights only. Any value other than "1" leaves that flag off,
		// and a missing opt or one with a different field count uses DEFAULT_ALL.
		if(opts != null && opts.length == 3){

			if(opts[0].equals("1")){
				settings |= Notification.DEFAULT_SOUND;
			}

			if(opts[1].equals("1")){
				settings |= Notification.DEFAULT_VIBRATE;
			}

			if(opts[2].equals("1")){
				settings |= Notification.DEFAULT_LIGHTS;
			}
		}else{
			settings = Notification.DEFAULT_ALL;
		}

		// Notification.Builder.build needs Jelly Bean or later; on older versions nothing is
		// posted.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){

			final Notification notification =
			new Notification.Builder(this)
			.setWhen(System.currentTimeMillis())
			.setContentIntent(contentIntent)
			.setSmallIcon(iconId)
			.setTicker(title)
			.setContentTitle(title)
			.setContentText(msg)
			.setDefaults(settings)
			.setAutoCancel(true)
			.build();

			final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			// The fixed id makes each new notification replace the previous one.
			notificationManager.notify(NOTIFICATION_ID, notification);

		}

	}

	/**
	 * Looks the name up as a drawable and then as a mipmap in the app's own package, and returns 0
	 * when neither is found.
	 */
	static int cnvIconId(Context context, String iconName){
		int iconId;

		try{
			iconId = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
		}catch(Exception e){
			iconId = 0;
		}

		if(iconId != 0){
			return iconId;
		}

		try{
			iconId = context.getResources().getIdentifier(iconName, "mipmap", context.getPackageName());
		}catch(Exception e){
			iconId = 0;
		}

		return iconId;
	}

}
