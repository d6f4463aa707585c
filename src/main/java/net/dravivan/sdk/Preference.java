/*
 * Stores SDK settings as strings in a private SharedPreferences file named from a fixed prefix
 * plus the package name. Every typed getter and setter goes through getPrefs or setPrefs, so flags
 * and numbers are encoded as text. Read failures are logged and return the caller's default; write
 * failures are logged and dropped. The media key lives only in a static field, and the manifest
 * meta-data readers fall back to a default when a value is absent.
 */
package net.dravivan.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;

public final class Preference {

	/**
	 * The package name is appended to this prefix, for example giving the prefix followed by
	 * com.example.app.
	 */
	private static final String PREFS_NAME_FILE_ = "APPC_CPISDK_INF_X1_";

	private static final String PREFS_NAME_PUBLIC_KEY_STATE = "public_key_state";
	private static final String PREFS_NAME_TOKEN = "token";
	private static final String PREFS_NAME_INQUIRY_KEY = "inquiry_key";
	private static final String PREFS_NAME_USER_ID = "player_id";
	private static final String PREFS_NAME_GCM_STATUS = "gcm_status";
	private static final String PREFS_NAME_GCM_ACTIVITY = "gcm_activity";
	private static final String PREFS_NAME_GCM_ICON_ID = "gcm_icon";
	private static final String PREFS_NAME_PUSH_PARAM = "push_param";
	private static final String PREFS_NAME_PUSH_KEY = "notif_id";
	private static final String PREFS_NAME_APP_VERSION = "app_version";


    /**
     * Held in memory only, never written to preferences, so it must be set again in each process.
     */
    private static String sMediaKey;


    /**
	 * Localeを取得する
	 */
	static String getLocale(Context con) {
		String loc = Locale.getDefault().toString();
		return loc;
	}

	/**
	 * 公開鍵を設定しているかをチェックする
	 */
	static boolean isLicenseKey(Context context) {
		String str = getPrefs(context, PREFS_NAME_PUBLIC_KEY_STATE, "");
		// The flag is stored as "ok" or ""; any non-empty text counts as set.
		return !TextUtils.isEmpty(str);
	}

	static void setLicenseKey(Context context, Boolean flg) {
		setPrefs(context, PREFS_NAME_PUBLIC_KEY_STATE, flg ? "ok" : "");
	}

	/**
	 * トークンの取り出し
	 */
	static String getToken(Context con) {
		return getPrefs(con, PREFS_NAME_TOKEN, "");

	}

	/**
	 * トークンの保存
	 */
	static void setToken(Context con, String token) {
		setPrefs(con, PREFS_NAME_TOKEN, token);
	}

	static String getAppVer(Context context) {
		// The version name is cached on first read. If the package lookup also gives "", the empty
		// value is stored and the lookup runs again on the next call.
		String str = getPrefs(context, PREFS_NAME_APP_VERSION, "");
		if(TextUtils.isEmpty(str)){
			str = getAppVersionName(context);
			setAppVer(context, str);
		}
		return str;
	}

	static void setAppVer(Context context, String version) {
		setPrefs(context, PREFS_NAME_APP_VERSION, version);
	}

	/**
	 * notificationのステータス
	 * 
	 * status <br>
	 * 0 - 受信しないnotification<default <br>
	 * 1 - 受信するnotification
	 * 
	 * */
	static String getGCMStatus(Context con) {
		// Returns Const.GCM_STATUS_NOT_REGIST until a status has been saved.
		return getPrefs(con, PREFS_NAME_GCM_STATUS, Const.GCM_STATUS_NOT_REGIST);
	}

	static void setGCMStatus(Context con, String status) {
		// An empty status is ignored, keeping the stored one; setGCMActivity does the same.
		if (TextUtils.isEmpty(status)) {
			return;
		}
		setPrefs(con, PREFS_NAME_GCM_STATUS, status);
	}

	static String getGCMActivity(Context con) {
		return getPrefs(con, PREFS_NAME_GCM_ACTIVITY, null);
	}

	static void setGCMActivity(Context con, String activityName) {
		if (TextUtils.isEmpty(activityName)) {
			return;
		}
		setPrefs(con, PREFS_NAME_GCM_ACTIVITY, activityName);
	}

	static void setGCMIconId(Context con, int id) {
		setPrefs(con, PREFS_NAME_GCM_ICON_ID, String.valueOf(id));
	}

	static int getGCMIconId(Context con) {
		// The id round-trips as a decimal string; when unset, "0" yields 0.
		return Integer.parseInt(getPrefs(con, PREFS_NAME_GCM_ICON_ID, "0"));
	}

	/**
	 * inquiry_keyの取り出し
	 */
	static String getInquiryKey(Context con) {
		return getPrefs(con, PREFS_NAME_INQUIRY_KEY, "");
	}

	/**
	 * inquiry_keyの保存
	 */
	static void setInquiryKey(Context con, String inquiry_key) {
		setPrefs(con, PREFS_NAME_INQUIRY_KEY, inquiry_key);
	}

	static String getUserId(Context con) {
		return getPrefs(con, PREFS_NAME_USER_ID, "");
	}

	static void setUserId(Context con, String userID) {
		 setPrefs(con, PREFS_NAME_USER_ID, userID);
	}

	static void setPushKey(Context con, String pushKey) {
		setPrefs(con, PREFS_NAME_PUSH_KEY, pushKey);
	}
	
	public static String getPushKey(Context con) {
		return getPrefs(con, PREFS_NAME_PUSH_KEY, "");
	}
	
	/**
	 * push
	 */
	static String getPushParam(Context con) {
		return getPrefs(con, PREFS_NAME_PUSH_PARAM, "");
	}

	static void setPushParam(Context con, String param) {
		setPrefs(con, PREFS_NAME_PUSH_PARAM, param);
	}

	static void clearPushParam(Context con) {
		// Writes "" instead of removing the key; getPushParam returns "" either way.
		setPrefs(con, PREFS_NAME_PUSH_PARAM, "");
	}

	/**
	 * AppVersionのNameを取得 .
	 */
	static String getAppVersionName(Context con) {
		// Stays "" when the package cannot be found.
		String version = "";
		try {
			version = con.getPackageManager().getPackageInfo(
					con.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return version;
	}

	static String getMediaKey(Context con) {
		// Returns null and logs an error until setMediaKey receives a non-empty key.
		if(!TextUtils.isEmpty(sMediaKey)){
			return sMediaKey;
		}
		
		Log.e("appc", "empty mediaKey");
		return null;
	}

	static void setMediaKey(Context con, String mediaKey) {
		if(!TextUtils.isEmpty(mediaKey)){
			sMediaKey = mediaKey;
		}
	}

	static String loadManifestMetaData(Context context, String str, String def) {
		String value = null;

		ApplicationInfo info = null;
		try {
			info = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			// When the manifest has no meta-data, metaData is null; the exception is caught and
			// def is returned.
			value = info.metaData.getString(str);
		} catch (Exception e) {
		}
		return value == null ? def : value;
	}

	static int loadManifestMetaData(Context context, String str, int def) {
		Integer value = null;

		ApplicationInfo info = null;
		try {
			info = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			// getInt yields 0 for a missing key, so 0 is treated as absent and def is returned; a
			// declared value of 0 also gives def.
			value = info.metaData.getInt(str);
		} catch (Exception e) {
		}
		return value == null || value==0 ? def : value;
	}

	@SuppressLint("WorldReadableFiles")
	private static String getPrefs(Context con, String key, String def) {
        String str = null;
        SharedPreferences prefs = null;
        try {
            prefs = con.getSharedPreferences(PREFS_NAME_FILE_ + con.getPackageName(), Context.MODE_PRIVATE);
            str = prefs.getString(key, null);
            Log.d("appc", "get prefsName:" + key);
        } catch (Exception ex) {
            Log.d("appc", ex.toString());
        }
        // def is returned both when the key is unset and when reading throws.
        return str != null ? str : def;

    }

	@SuppressLint("WorldReadableFiles")
    private synchronized static void setPrefs(Context con, String key, String value) {
        SharedPreferences pref = null;
        try {
            pref = con.getSharedPreferences(PREFS_NAME_FILE_ + con.getPackageName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = pref.edit();
            ed.putString(key, value);
            ed.commit();
            Log.d("appc", "set prefsName:" + key);
        } catch (Exception ex) {
            Log.d("appc", ex.toString());
        }
    }
	
}
