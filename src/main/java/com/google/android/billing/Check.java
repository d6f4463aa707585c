/*
 * Asks a remote verify endpoint whether a purchase's signed data and signature are genuine. It
 * posts both values as JSON and returns true only when the reply has result "success" and a true
 * "checked" field. Empty input, a request or parse error, or no reply all give false.
 */
package com.google.android.billing;

import android.text.TextUtils;
import android.util.Log;

import net.dravivan.sdk.Http;

import org.json.JSONObject;

public class Check {

	public boolean isVerify(final String signedData, final String signature) {
		if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
			return false;
		}

		final JSONObject jsonReq = new JSONObject();
		JSONObject jsonVerify = null;
		try {
			jsonReq.put("signedData", signedData);
			jsonReq.put("signature", signature);
			Log.d("appc", "post verify:" + jsonReq.toString());
		} catch (Exception e) {
			return false;
		}

		try {
			jsonVerify = Http.post("https://api.vendor-gateway.example/sdk/items/verify", jsonReq);
		} catch (Exception e) {
			Log.e("appc", "error http", e);
			if (jsonVerify != null) {
				Log.d("appc", jsonVerify.toString());
			}
			jsonVerify = null;
		}

		if (jsonVerify == null) {
			return false;
		}
		Log.d("appc", "verify ok:" + jsonVerify.toString());

		try {
			// A missing result field becomes an empty string, which then fails the success check
			// below.
			final String result = jsonVerify.has("result") ? jsonVerify.getString("result") : "";
			if (!"success".equals(result)) {
				Log.d("appc", "purchase verify result failure!");
				return false;
			}
			// A missing checked field counts as not verified.
			return jsonVerify
					.has("checked") ? jsonVerify.getBoolean("checked") : false;
		} catch (final Exception e) {
			Log.d("appc", "verifier error ", e);
			return false;
		}
	}

}
