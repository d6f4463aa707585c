/*
 * Parses records of a category's count being added to or set, taken from org.json arrays. There is
 * no serializer; toEntities builds a list by calling toEntity on each array element.
 */
package net.dravivan.sdk.model;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps track of when and what amount the category group is set to.
 */
public class ItemOperate {

    public String categoryId;
    public String categoryKey;
    /**
     * Holds whatever string the JSON gives; ACTION_ADD and ACTION_SET are the named values, and
     * nothing here checks against them.
     */
    public String action;
    public int itemCount;
    public String storeTime;
    
    public final static String ACTION_ADD = "add";
    public final static String ACTION_SET = "set";
    
    /**
     * An empty array gives an empty list. A non-object element is logged with the tag "appc" and
     * makes the whole call return null.
     */
    public static ArrayList<ItemOperate> toEntities(JSONArray jsons){
        try{
            ArrayList<ItemOperate> itemOperates = new ArrayList<ItemOperate>();
            int count = jsons.length();
            for(int i = 0; i < count; i ++){
                itemOperates.add(toEntity(jsons.getJSONObject(i)));
            }
            return itemOperates;
        }catch (JSONException e){
            Log.e("appc", "ops", e);
            return null;
        }
    }
    
    /**
     * Never returns null. The id is read from "categoryID" with a capital ID. Parsing stops
     * silently at the first missing key, leaving later fields null or 0.
     */
    public static ItemOperate toEntity(JSONObject json){
        ItemOperate itemOperate = new ItemOperate();
        try{
            itemOperate.categoryId = json.getString("categoryID");
            itemOperate.categoryKey = json.getString("categoryKey");
            itemOperate.action = json.getString("action");
            itemOperate.itemCount = json.getInt("itemCount");
            itemOperate.storeTime = json.getString("storeTime");
        }catch (Exception e){
            
        }
        return itemOperate;
    }
}
