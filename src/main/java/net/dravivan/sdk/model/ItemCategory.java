/*
 * Models a product category that owns a list of ItemPurchase entries, and converts it to and from
 * org.json. toEntity parses each nested item through ItemPurchase.toEntity after stamping the
 * category key into that item's JSON. toJson writes the items back through ItemPurchase.toJson
 * under the same "items" key. Fields prefixed with an underscore are extra display details stored
 * next to the core fields.
 */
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
	
	/**
	 * Starts with an empty items list so toJson can iterate without a null check; all other fields
	 * stay null or 0.
	 */
	public ItemCategory(){
		items = new ArrayList<ItemPurchase>();
	}
	
	/**
	 * Only _imagePath gets a default here; _productType, _description and _price stay null.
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
	 * Copies only the core fields from toEntity's result, so the underscore fields of this
	 * instance stay null.
	 */
	private ItemCategory(JSONObject json) {
		ItemCategory category = toEntity(json);
		id = category.id;
		categoryKey = category.categoryKey;
		categoryName = category.categoryName;
		items = category.items;
		currentCount = category.currentCount;
		storeTime = category.storeTime;
	}

	/**
	 * Returns null if an element is not a JSON object; toEntity itself never returns null.
	 */
	public static ArrayList<ItemCategory> toEntities(JSONArray jsons) {
		try {
			ArrayList<ItemCategory> categories = new ArrayList<ItemCategory>();
			int count = jsons.length();
			for (int i = 0; i < count; i++) {
				JSONObject json = jsons.getJSONObject(i);
				categories.add(ItemCategory.toEntity(json));
			}
			return categories;
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * Never returns null. The first missing or mistyped key silently ends parsing, so fields read
	 * before it stay set and later ones keep defaults. For example, a missing "imagePath" still
	 * keeps the parsed items, but leaves _productType, _description and _price null.
	 */
	public static ItemCategory toEntity(JSONObject json) {
		ItemCategory category = new ItemCategory();
		JSONArray jsons;
		try {
			category.id = json.getString("id");
			category.categoryKey = json.getString("categoryKey");
			category.categoryName = json.getString("categoryName");
			category.currentCount = json.getInt("currentCount");
			category.items = new ArrayList<ItemPurchase>();
			category.storeTime = json.getString("storeTime");
			
			// A missing "items" key gives an empty item list instead of failing.
			jsons = json.has("items") ? json.getJSONArray("items") : new JSONArray();
			int count = jsons.length();
			for(int i = 0; i < count; i ++){
			    JSONObject itemJson = jsons.getJSONObject(i);
			    // Writes into the caller's item JSON, changing the input array.
			    // ItemPurchase.toEntity reads "categoryKey" only when present, so this links each
			    // item to this category.
			    itemJson.put("categoryKey", category.categoryKey);
				// ItemPurchase.toEntity returns null for an item missing a required key, and that
				// null is added to the list.
				category.items.add(ItemPurchase.toEntity(itemJson));
			}
			//unknown data
			category._imagePath = json.getString("imagePath");
			category._productType = json.getString("productType");
			category._description = json.getString("description");
			// Price is not read back from JSON, so every parsed category starts with an empty
			// _price.
			category._price = "";
		} catch (Exception e) {}
		return category;
	}
	
	/**
	 * A null list throws inside the try, and the method then returns null.
	 */
	public static JSONArray toJsons(ArrayList<ItemCategory> categories) {
		JSONArray jsons = new JSONArray();
		try {
			for (ItemCategory category : categories) {
				jsons.put(ItemCategory.toJson(category));
			}
		} catch (Exception e) {
			return null;
		}
		return jsons;
	}
	
	public static JSONObject toJson(ItemCategory category) {
		JSONObject json = new JSONObject();
		try {
			json.put("id", category.id);
			json.put("categoryKey", category.categoryKey);
			json.put("categoryName", category.categoryName);
			json.put("currentCount", category.currentCount);
			JSONArray jsons = new JSONArray(); 
			for(ItemPurchase item:category.items){
				jsons.put(ItemPurchase.toJson(item));
			}
			json.put("items", jsons);
			json.put("storeTime", category.storeTime);
			//unknown data
			json.put("imagePath", category._imagePath);
			json.put("productType", category._productType);
			json.put("description", category._description);
			// "price" is written here, but toEntity does not read it, so a round trip resets
			// _price to empty.
			json.put("price", category._price);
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
