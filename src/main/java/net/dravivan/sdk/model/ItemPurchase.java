/*
 * Describes one purchasable item: its product id, type, count, name and pricing. toEntity builds
 * an item from store JSON, and setJson later updates price, realPrice and currency from a price
 * JSON. toJson writes the fields out under key names that only partly match what toEntity reads.
 */
package net.dravivan.sdk.model;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * Details of the transaction.
 */
public class ItemPurchase {
	public String id;
	public String categoryKey;
	public String productId;
	public String productType;
	public int itemCount;
	public String itemName;
	public String price;
	public String realPrice;
	public String currency;
	
	public boolean _exchangeable;
	public String _imagePath;
	public String _unitType;
	
	/**
	 * Codes for productType, which is kept as a string rather than a number.
	 */
	public final static String PRODUCT_TYPE_CONSUME = "0";
	public final static String PRODUCT_TYPE_FIX = "1";
	
	public ItemPurchase(){}
	
	public ItemPurchase(String id,String key,String pid,String type,int count,String name,String price,String realPrice,String currency){
		this.id = id;
		this.categoryKey = key;
		this.productId = pid;
		this.productType = type;
		this.itemCount = count;
		this.itemName = name;
		this.price = price;
		this.realPrice = realPrice;
		this.currency = currency;
		this._exchangeable = false;
		this._imagePath = "";
		this._unitType = "";
	}
	
	/**
	 * Returns null if "id", "productID", "productType", "itemCount", "itemName", "imagePath" or
	 * "unitType" is missing. The keys "categoryKey", "price", "price_currency_code" and
	 * "exchangeable" are optional and default to empty or false. realPrice always starts empty and
	 * is filled only by setJson.
	 */
	public static ItemPurchase toEntity(JSONObject json) {
		ItemPurchase item = new ItemPurchase();
		try {
			item.id = json.getString("id");
			item.categoryKey = json.has("categoryKey")?json.getString("categoryKey"):"";
			item.productId = json.getString("productID");
			item.productType = json.getString("productType");
			item.itemCount = json.getInt("itemCount");
			item.itemName = json.getString("itemName");
			item._imagePath = json.getString("imagePath");
			item._unitType = json.getString("unitType");
			item.realPrice = "";
			item.price = json.has("price")?json.getString("price"):"";
			item.currency = json.has("price_currency_code")?json.getString("price_currency_code"):"";
			item._exchangeable = json.has("exchangeable")?json.getBoolean("exchangeable"):false;
		} catch (Exception e) {
			return null;
		}
		return item;
	}
	
	/**
	 * Needs "price"; if it is missing, the exception is swallowed and price, realPrice and
	 * currency all stay unchanged.
	 */
	public void setJson(JSONObject json){
	
	    try{

            price = json.getString("price");
            String micros = json.has("price_amount_micros")?json.getString("price_amount_micros"):"";
            // A missing or empty "price_amount_micros" clears realPrice rather than keeping an old
            // value.
            if(TextUtils.isEmpty(micros)){
                realPrice = "";
            }else{
                try{
                    // micros to whole currency units
                    float amount = Float.parseFloat(micros);
                    // For example "1990000" becomes 1.99 and is formatted as "1.990000". A float
                    // keeps about seven significant digits, and String.format uses the default
                    // locale for the decimal separator.
                    amount = amount/1000000f;
                    realPrice = String.format("%.6f", amount);
                }catch (Exception e){
                    // Micros text that is not numeric clears realPrice.
                    realPrice = "";
                }
            }
            currency = json.has("price_currency_code")?json.getString("price_currency_code"):"";
            
        }catch(Exception e){
            
        }
    }

	
	/**
	 * Writes currency under "currency" and also writes realPrice, but toEntity reads currency from
	 * "price_currency_code" and resets realPrice. A round trip therefore keeps price but clears
	 * currency and realPrice.
	 */
	public static JSONObject toJson(ItemPurchase item) {
		JSONObject json = new JSONObject();
		try {
			json.put("id", item.id);
			json.put("categoryKey", item.categoryKey);
			json.put("productID", item.productId);
			json.put("productType", item.productType);
			json.put("itemCount", item.itemCount);
			json.put("itemName", item.itemName);
			json.put("price", item.price);
			json.put("realPrice", item.realPrice);
            json.put("currency", item.currency);
			json.put("exchangeable", item._exchangeable);
			json.put("imagePath", item._imagePath);
			json.put("unitType", item._unitType);
		} catch (Exception e) {
			return null;
		}
		return json;
	}

	@Override
    public String toString() {
        return "ItemPurchase [id=" + id + ", categoryKey=" + categoryKey
            + ", productId=" + productId + ", productType=" + productType
            + ", itemCount=" + itemCount + ", itemName=" + itemName
            + ", price=" + price + ", realPrice=" + realPrice + ", currency="
            + currency + ", _imagePath=" + _imagePath + ", _unitType="
            + _unitType + "]";
    }
	
}
