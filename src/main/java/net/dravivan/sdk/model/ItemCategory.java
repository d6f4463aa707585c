package net.dravivan.sdk.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is a store of purchase items. It outlines amounts, prices and the type
 * of product.
 */
public class ItemCategory {
	
	public String id;
	public String categoryKey;
	public String categoryName;
	public ArrayList<ItemPurchase> items;
	public int currentCount;
	
	public String storeTime;
	
	public String _imagePath;
	public String _productType;
	public String _description;
	public String _price;
	
	public ItemCategory(){
		items = new ArrayList<ItemPurchase>();
	}
	
	/**
	 * The items list is stored by reference, not copied. Only _imagePath is set to ""; the other
	 * underscore fields stay null.
	 */
	public ItemCategory(String id,String key,String name,ArrayList<ItemPurchase> items,int currentCount,String storeTime){
		this.id = id;
		categoryKey = key;
		categoryName = name;
		this.items = items;
		this.currentCount = currentCount;
		this.storeTime = storeTime;
		_imagePath = "";
	}
	
	/**
	 * Only the core fields are copied here; the underscore fields stay null.
	 */
	private ItemCategory(JSONObject json) {
		ItemCategory itemlist = toEntity(json);
		id = itemlist.id;
		categoryKey = itemlist.categoryKey;
		categoryName = itemlist.categoryName;
		items = itemlist.items;
		currentCount = itemlist.currentCount;
		storeTime = itemlist.storeTime;
	}

	public static ArrayList<ItemCategory> toEntities(JSONArray jsons) {
		try {
			ArrayList<ItemCategory> datas = new ArrayList<ItemCategory>();
			int count = jsons.length();
			for (int i = 0; i < count; i++) {
				JSONObject json = jsons.getJSONObject(i);
				datas.add(ItemCategory.toEntity(json));
			}
			return datas;
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * This never returns null. An exception is swallowed, so fields after the failing key keep
	 * their defaults. For example, a missing "description" leaves _price null instead of "".
	 */
	public static ItemCategory toEntity(JSONObject json) {
		ItemCategory itemlist = new ItemCategory();
		JSONArray jsons;
		try {
			itemlist.id = json.getString("id");
			itemlist.categoryKey = json.getString("categoryKey");
			itemlist.categoryName = json.getString("categoryName");
			itemlist.currentCount = json.getInt("currentCount");
			itemlist.items = new ArrayList<ItemPurchase>();
			itemlist.storeTime = json.getString("storeTime");
			
			// A missing "items" gives an empty list rather than an exception.
			jsons = json.has("items") ? json.getJSONArray("items") : new JSONArray();
			int count = jsons.length();
			for(int i = 0; i < count; i ++){
			    JSONObject itemJson = jsons.getJSONObject(i);
			    // This writes the category key into the caller's item JSON so that
			    // ItemPurchase.toEntity can read it. An item that fails to parse is added as a
			    // null element.
			    itemJson.put("categoryKey", itemlist.categoryKey);
				itemlist.items.add(ItemPurchase.toEntity(itemJson));
			}
			//unknown data
			itemlist._imagePath = json.getString("imagePath");
			itemlist._productType = json.getString("productType");
			itemlist._description = json.getString("description");
			itemlist._price = "";
		} catch (Exception e) {}
		return itemlist;
	}
	
	/**
	 * A null list throws inside the try and returns null.
	 */
	public static JSONArray toJsons(ArrayList<ItemCategory> items) {
		JSONArray jsons = new JSONArray();
		try {
			for (ItemCategory item : items) {
				jsons.put(ItemCategory.toJson(item));
			}
		} catch (Exception e) {
			return null;
		}
		return jsons;
	}
	
	/**
	 * "price" is written from _price, but toEntity never reads it back and sets _price to "".
	 * Returns null if any put throws.
	 */
	public static JSONObject toJson(ItemCategory itemList) {
		JSONObject json = new JSONObject();
		try {
			json.put("id", itemList.id);
			json.put("categoryKey", itemList.categoryKey);
			json.put("categoryName", itemList.categoryName);
			json.put("currentCount", itemList.currentCount);
			JSONArray jsons = new JSONArray(); 
			for(ItemPurchase item:itemList.items){
				jsons.put(ItemPurchase.toJson(item));
			}
			json.put("items", jsons);
			json.put("storeTime", itemList.storeTime);
			//unknown data
			json.put("imagePath", itemList._imagePath);
			json.put("productType", itemList._productType);
			json.put("description", itemList._description);
			json.put("price", itemList._price);
		} catch (Exception e) {
			return null;
		}
		return json;
	}

    @Override
    public String toString() {
        return "ItemCategory [id=" + id + ", categoryKey=" + categoryKey
            + ", categoryName=" + categoryName + ", items=" + items
            + ", currentCount=" + currentCount + ", storeTime=" + storeTime
            + ", _imagePath=" + _imagePath + ", _productType=" + _productType
            + ", _description=" + _description + ", _price=" + _price + "]";
    }

}
