/*
 * Registers the app with the server and stores the session values that other SDK calls read. exec
 * sends the media key, package, platform and version details, stored user and inquiry IDs, device
 * model and language to Const.API_INIT. It then saves the returned token and inquiryKey, tracks
 * the app version and updates the push key. The shared sStatus caches only success, and a failed
 * attempt leaves it unchanged, so the next exec tries again.
 */
package net.dravivan.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import java.util.Locale;

import net.dravivan.sdk.AppC.OnInitListener;
import net.dravivan.sdk.AppC.Status;

import org.json.JSONObject;

final class Init {

  /*lock*/
  private static final Object _LOCK = new Object();

  static volatile Status sStatus = Status.NONE;

  void exec(final Context context, final OnInitListener onInitListener) {

    synchronized (_LOCK) {

      // Only SUCCESS short-circuits. This method never sets LOADING, so each call made while a
      // request is in flight sends its own request.
      if (Status.SUCCESS == sStatus) {
        onInitListener.onStarted(sStatus);
        return;
      }

      final String mediaKey = Preference.getMediaKey(context);
      // Without a stored media key no request is made, and sStatus is left as it was.
      if (TextUtils.isEmpty(mediaKey)) {
        onInitListener.onStarted(Status.FAILURE);
        return;
      }

      Utils.connThread(new Runnable() {
        @Override
        public void run() {
          try {
            JSONObject jsonReq;
            JSONObject jsonRes;

            //Req
            jsonReq = new JSONObject();

            jsonReq.put("mediaKey", mediaKey);
            jsonReq.put("package", context.getPackageName());
            jsonReq.put("os", Const.PLATFORM);
            jsonReq.put("osVer", Build.VERSION.RELEASE);
            jsonReq.put("sdkVer", Const.SDK_VERSION);
            String appVer;
            try {
              appVer = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
              // An unresolved package name sends an empty appVer, which is also the value compared
              // and stored below.
              appVer = "";
            }
            jsonReq.put("appVer", appVer);

            jsonReq.put("userID", Preference.getUserId(context));
            jsonReq.put("inquiryKey", Preference.getInquiryKey(context));

            jsonReq.put("device", Build.MODEL);
            jsonReq.put("mode", "product");

            //locale
            String locale = Locale.getDefault().getLanguage();
            jsonReq.put("locale", locale);

            //put init
            jsonRes = null;
            try {
              jsonRes = Http.put(Const.API_INIT, jsonReq);
            } catch (Exception e) {
              jsonRes = null;
            }

            if (jsonRes == null) {
              onInitListener.onStarted(Status.FAILURE);
              return;
            }

            //Res
            String result = jsonRes.getString("result");

            if (!"success".equals(result)) {
              onInitListener.onStarted(Status.FAILURE);
              return;
            }

            // token, inquiryKey and pushKey are read with getString, which throws if a key is
            // absent. The catch then reports FAILURE even though values saved before the throw
            // stay saved.
            Preference.setToken(context, jsonRes.getString("token"));
            Preference.setInquiryKey(context, jsonRes.getString("inquiryKey"));

            //アプリのバージョン変更を検出
            String localAppVersion = Preference.getAppVer(context);
            boolean versionChanged = !appVer.equals(localAppVersion);
            // The new version is saved before the push key is read, so a version change triggers
            // the reset below in only one exec.
            if (versionChanged) {
              Preference.setAppVer(context, appVer);
            }

            String pushKey = jsonRes.getString("pushKey");

            if (!TextUtils.isEmpty(pushKey)) {

              String localPushAPIKey = Preference.getPushKey(context);

              // A new push key, or the same key after an app version change, resets the GCM status
              // to Const.GCM_STATUS_NOT_REGIST; an empty key changes neither.
              if (!pushKey.equals(localPushAPIKey) || versionChanged) {

                Preference.setPushKey(context, pushKey);
                Preference.setGCMStatus(context, Const.GCM_STATUS_NOT_REGIST);
              }
            }

            sStatus = Status.SUCCESS;
            onInitListener.onStarted(Status.SUCCESS);

          } catch (Exception e) {
            onInitListener.onStarted(Status.FAILURE);
          }
        }
      });
    }
  }
}
