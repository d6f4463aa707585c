/*
 * Registers the device for GCM once per process and reports the shared status to the init
 * listener. After GCM delivers a registration id, PushService calls registerDevice, which sends
 * the token to the server and records the outcome in Preference; unregisterDevice clears that
 * record.
 */
package net.dravivan.sdk;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.android.gcm.GCMRegistrar;

import org.json.JSONObject;

final class Push{

	private static final Object _LOCK = new Object();
	private AsyncTask<Void, Void, Void> mUnregisterTask;
	/**
	 * Static and updated under _LOCK, so only the first register call does the work; later callers
	 * get the stored result, and a FAILURE is never retried unless the status is reset to NONE.
	 */
	static AppC.Status sStatus;

	void register(Context context, String pushKey, AppC.OnInitListener onInitListener){

		synchronized(_LOCK){

			if(sStatus != null && sStatus != AppC.Status.NONE){
				onInitListener.onStarted(sStatus);
				return;
			}

			sStatus = AppC.Status.LOADING;

			try {
				GCMRegistrar.checkDevice(context);
				GCMRegistrar.checkManifest(context);
			} catch (Exception e) {
				sStatus = AppC.Status.FAILURE;
				onInitListener.onStarted(sStatus);
				return;
			}
			String id = GCMRegistrar.getRegistrationId(context);

			if (TextUtils.isEmpty(id)) {
				GCMRegistrar.register(context, pushKey);
			} else {
				GCMRegistrar.register(context, pushKey);
			}

			// SUCCESS means only that the request was sent; the registration id arrives later in
			// PushService.onRegistered.
			sStatus = AppC.Status.SUCCESS;
			onInitListener.onStarted(sStatus);
		}
	}

	void unregister(final Context context) {

		mUnregisterTask = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				GCMRegistrar.unregister(context);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				mUnregisterTask = null;
			}
		};

		mUnregisterTask.execute(null, null, null);
	}

	/**
	 * Returns true only when the server replies with result "success", and then stores
	 * GCM_STATUS_REGIST. If building or sending the request throws, NOT_REGIST is stored; any
	 * other reply leaves the stored status unchanged.
	 */
	boolean registerDevice(Context context, String registrationId){

		try {
			JSONObject req = new JSONObject();
			req.put("token", registrationId);
			JSONObject jsonRes = Http.post(Const.API_PUSH_DEVICE,req);
			try {
				if(jsonRes != null && jsonRes.getString("result").equals("success")){
					Preference.setGCMStatus(context, Const.GCM_STATUS_REGIST);
					return true;
				}
			} catch (Exception e1) {
			}
		} catch (Exception e) {
			e.printStackTrace();
			Preference.setGCMStatus(context, Const.GCM_STATUS_NOT_REGIST);
		}
		return false;
	}

	void unregisterDevice(Context context, String registrationId){
		try {
			GCMRegistrar.setRegisteredOnServer(context, false);
			Preference.setGCMStatus(context, Const.GCM_STATUS_NOT_REGIST);
		} catch (Exception e) {
		}
	}
}
