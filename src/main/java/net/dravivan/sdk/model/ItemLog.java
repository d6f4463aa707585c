/*
 * Holds one logged item action with its price, currency and store time plus a send status, and
 * turns it into a JSONObject for sending.
 */
package net.dravivan.sdk.model;

import org.json.JSONObject;

public class ItemLog {
	public String id;
	public String price;
	public String currency;
	public String action;
	public String storeTime;
	/**
	 * Compared against the SEND_STATUS_* strings; toJson does not include it.
	 */
	public String sendStatus;

	public final static String SEND_STATUS_INIT = "init";
	public final static String SEND_STATUS_NO = "no";
	public final static String SEND_STATUS_SUCCESS = "success";
	public final static String SEND_STATUS_FAILURE = "failue";

	public ItemLog() {
	}

	public ItemLog(String id, String price, String currency, String action, String storeTime, String sendStatus) {
		this.id = id;
		this.price = price;
		this.currency = currency;
		this.action = action;
		this.storeTime = storeTime;
		this.sendStatus = sendStatus;
	}

	/**
	 * Writes every field except sendStatus. A null itemLog throws inside the try, so the method
	 * returns null.
	 */
	public static JSONObject toJson(ItemLog itemLog) {
		JSONObject json = new JSONObject();
		try {
			json.put("id", itemLog.id);
			json.put("price", itemLog.price);
			json.put("currency", itemLog.currency);
			json.put("action", itemLog.action);
			json.put("storeTime", itemLog.storeTime);
		} catch (Exception e) {
			return null;
		}
		return json;
	}
}
