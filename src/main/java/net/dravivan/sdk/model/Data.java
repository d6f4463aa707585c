/*
 * Holds one key/value entry with a version number and a sync state, and converts entries to and
 * from org.json objects. toDatas and toJsons loop over arrays using toData and toJson for each
 * element. Parsing marks an entry synced, and serializing leaves the state out.
 */
package net.dravivan.sdk.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps track of each key value token of data
 */
public class Data {
	public String key;
	public String value;
	/**
	 * Version number copied as-is from the "ver" key; VER_INIT and VER_SYNCED are the named
	 * values, and VER_INIT is the default for the two-argument constructor.
	 */
	public int ver;
	/**
	 * STATE_INIT comes from the constructors and STATE_SYNCED from toData; it never leaves the
	 * object through toJson.
	 */
	public int state;

	public final static int VER_INIT = 0;

	public final static int VER_SYNCED = 1;

	public final static int STATE_INIT = 0;

	public final static int STATE_SYNCED = 1;

	public Data() {
		state = STATE_INIT;
	}
	
	public Data(String key,String value) {
        this(key, value, VER_INIT, STATE_INIT);
    }

	public Data(String key, String value, int ver, int state) {
		this.key = key;
		this.value = value;
		this.ver = ver;
		this.state = state;
	}

	/**
	 * Returns null if any element is not a JSON object. An element that toData cannot parse is
	 * added as a null entry rather than skipped.
	 */
	public static ArrayList<Data> toDatas(JSONArray jsons) {
		try {
			ArrayList<Data> dataStores = new ArrayList<Data>();
			int count = jsons.length();
			for (int i = 0; i < count; i++) {
				JSONObject json = jsons.getJSONObject(i);
				dataStores.add(Data.toData(json));
			}

			return dataStores;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Needs "key", "value" and an integer "ver", and returns null if any is missing. The state is
	 * always set to synced, whatever the source held.
	 */
	public static Data toData(JSONObject json) {
		Data data = new Data();
		try {
			data.key = json.getString("key");
			data.value = json.getString("value");
			data.ver = json.getInt("ver");
			data.state = Data.STATE_SYNCED;
		} catch (Exception e) {
			return null;
		}
		return data;
	}

	public static JSONArray toJsons(ArrayList<Data> datas) {
		JSONArray jsons = new JSONArray();
		for (Data data : datas) {
			jsons.put(toJson(data));
		}
		return jsons;
	}

	/**
	 * Leaves out state, so passing an entry through toJson and then toData gives STATE_SYNCED even
	 * if it started as STATE_INIT.
	 */
	public static JSONObject toJson(Data data) {
		JSONObject json = new JSONObject();
		try {
			json.put("key", data.key);
			json.put("value", data.value);
			json.put("ver", data.ver);
		} catch (JSONException e) {
			return null;
		}
		return json;
	}

    @Override
    public String toString() {
        return "Data [key=" + key + ", value=" + value + ", ver=" + ver + ", state=" + state + "]";
    }
	
}
