/*
 * Wraps in-app billing for one activity. Construction creates the item store and starts billing
 * setup; when setup succeeds, an asynchronous inventory query matches every product stored in the
 * DB against store details and ownership, then reports readiness through onStarted. purchase
 * starts the flow on a worker thread, and handlePurchaseResult passes the activity result to
 * IabHelper, which calls mPurchaseFinishedListener. Consumable products are consumed first;
 * updateItem then credits their count and reports a JSON summary through resultPurchase. The
 * activity must pass its onActivityResult to handlePurchaseResult and call dispose when it is
 * finished.
 */
package net.dravivan.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.billing.IabException;
import com.google.android.billing.IabHelper;
import com.google.android.billing.IabResult;
import com.google.android.billing.Inventory;
import com.google.android.billing.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import net.dravivan.sdk.model.ItemActive;
import net.dravivan.sdk.model.ItemCategory;
import net.dravivan.sdk.model.ItemPurchase;

import org.json.JSONArray;
import org.json.JSONObject;

final class Purchase{

	public static final int REQUEST_CODE = 5475;
	private Activity mActivity;
	private ItemStore mItemStore;
	private IabHelper mHelper;
	private OnAppCPurchaseListener mOnAppCPurchaseListener;

	Purchase(final Activity activity){

		mActivity = activity;
		mItemStore = new ItemStore();

		try{
			// The cast throws when the activity does not implement the listener; the catch then
			// installs a no-op listener so later callbacks never dereference null.
			mOnAppCPurchaseListener = (OnAppCPurchaseListener)activity;
		}catch(Exception e){
			// なにもせず
			mOnAppCPurchaseListener = new OnAppCPurchaseListener() {
				@Override
				public void onStarted(boolean isSuccess) {
				}

				@Override
				public void resultPurchase(boolean isSuccess, String data) {
				}
			};
		}

		// init runs last so the listener field is already set when any setup callback fires.
		init();
	}

	void init(){
		Context context = mActivity.getApplicationContext();
		mHelper = new IabHelper(context, "");
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

			@Override
			public void onIabSetupFinished(IabResult result) {
				// On setup failure onStarted(false) is reported and no inventory query is made.
				if(!result.isSuccess()){
					mOnAppCPurchaseListener.onStarted(false);
					return;
				}

				itemInfoAsync();

			}
		});
	}

	/**
	 * Synchronous variant of itemInfoAsync: it collects product ids from the DB and queries the
	 * inventory with details, returning early on IabException.
	 */
	void itemInfo(){
		ArrayList<String> productIds = new ArrayList<String>();
		DB db = new DB(mActivity.getApplicationContext());

		ArrayList<ItemPurchase> items = db.findItemPurchaseAll();
		for(ItemPurchase item : items){
			productIds.add(item.productId);
		}

		Inventory inventory = null;
		try {
			inventory = mHelper.queryInventory(true, productIds);
		} catch (IabException e) {
			e.printStackTrace();
			return;
		}
		for(String productId : productIds){
			inventory.getSkuDetails(productId);
		}

	}

	void itemInfoAsync(){

		final Context context = mActivity.getApplicationContext();
		final DB db = new DB(context);

		ArrayList<ItemPurchase> itemPurchases = db.findItemPurchaseAll();
		final ArrayList<String> productIds = new ArrayList<String>();
		for(ItemPurchase itemPurchase : itemPurchases){
			productIds.add(itemPurchase.productId);
		}

		// The true argument requests SKU details in addition to owned purchases for the listed
		// product ids.
		mHelper.queryInventoryAsync(true, productIds, new IabHelper.QueryInventoryFinishedListener() {

			@Override
			public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

				if(result.isFailure()){
					mOnAppCPurchaseListener.onStarted(false);
					return;
				}


				for(final String productId : productIds){

					// The row is read again for each product so it can be updated and stored; ids
					// whose row is gone are skipped.
					ItemPurchase itemPurchase = db.findItemPurchaseByProductId(productId);
					if(itemPurchase == null){
						continue;
					}

					SkuDetails details;
					try{
						// Products the store does not know (null details or a lookup error) are
						// skipped and keep their stored data.
						details = inventory.getSkuDetails(productId);
						if(details == null){
							continue;
						}
					}catch(Exception e){
						continue;
					}

					try{

						final JSONObject json = new JSONObject(details.getJson());
						itemPurchase.setJson(json);
						boolean hasFlg = inventory.hasPurchase(productId);

						mItemStore.getItemCount(context, itemPurchase.categoryKey);

						// For fixed products, ownership sets the count to exactly 1 or 0, so an
						// owned unlock gives 1 whatever the stored count was. Other types that
						// still hold a purchase are consumed, and mConsumeFinishedListener then
						// credits them through updateItem.
						if(itemPurchase.productType.equals(ItemPurchase.PRODUCT_TYPE_FIX)){
							mItemStore.setItemCount(context, itemPurchase.categoryKey, hasFlg ? 1 : 0, false);
						}else{
							if(hasFlg){
								try{
									mHelper.consumeAsync(inventory.getPurchase(productId), mConsumeFinishedListener);
								}catch(Exception e){
									Log.d("appc", "error consume", e);
								}
							}
						}

						// Stores the row with the JSON from the store details attached by setJson.
						db.storeItemPurchase(itemPurchase);

					}catch(Exception e){

					}
				}

				// Reported as success even when individual products failed, because errors inside
				// the loop are swallowed.
				mOnAppCPurchaseListener.onStarted(true);
			}
		});

	}



	/**
	 * Does nothing unless Preference reports a license key. The click log, the flow launch and the
	 * order log run in that order on the thread from Utils.connThread, and the user id is passed
	 * as the purchase's extra data.
	 */
	void purchase(final String productId){

		final Context context = mActivity.getApplicationContext();

		if(!Preference.isLicenseKey(context)){
			return;
		}

		try {

			Utils.connThread(new Runnable() {

				@Override
				public void run() {
					ItemPurchase itemPurchase = mItemStore.getItemPurchase(context, productId);
					mItemStore.sendLog(ItemStore.ACTION_CLICK, itemPurchase);
					try {
						mHelper.launchPurchaseFlow(mActivity, productId, REQUEST_CODE, mPurchaseFinishedListener, Preference.getUserId(context));
					} catch (Exception e) {
					}
					// Sent even when the launch throws, because that exception is swallowed.
					mItemStore.sendLog(ItemStore.ACTION_ORDER, itemPurchase);
				}

			});

		} catch (Exception e) {

		}

	}

	/**
	 * Passes the activity result to IabHelper on a worker thread; for a purchase result the helper
	 * calls mPurchaseFinishedListener. The boolean return value is ignored.
	 */
	void handlePurchaseResult(final int requestCode, final int resultCode, final Intent data){

		try {

			Utils.connThread(new Runnable() {

				@Override
				public void run() {
					try {
						if(mHelper.handleActivityResult(requestCode, resultCode, data)){
						}
					} catch (Exception e) {
					}
				}

			});

		} catch (Exception e) {

		}

	}


	/**
	 * Filters the editor's category JSON down to the items the store reports as active and fills
	 * in current counts and prices. Returns null on any exception, including malformed JSON.
	 */
	String editItems(Context context, String jsonData){

		try{

			mItemStore.sendItems(context);

			// 存在するアイテム
			ArrayList<ItemActive> activeItems = mItemStore.getActiveItems(context);
			// アイテムのマップ
			HashMap<String, HashMap<String, ItemActive>> checkMap = new HashMap<String, HashMap<String, ItemActive>>();
			// Groups active items as category key to (item id to item); for example, items (A,x),
			// (A,y) and (B,z) give {A:{x,y}, B:{z}}.
			for(ItemActive activeItem : activeItems){

				if(!checkMap.containsKey(activeItem.key)){
					HashMap<String, ItemActive> itemMap = new HashMap<String, ItemActive>();
					itemMap.put(activeItem.itemId, activeItem);
					checkMap.put(activeItem.key, itemMap);
				}else{
					HashMap<String, ItemActive> itemMap = checkMap.get(activeItem.key);
					itemMap.put(activeItem.itemId, activeItem);
					checkMap.put(activeItem.key, itemMap);
				}

			}

			// エディターのデータ
			JSONObject json = new JSONObject(jsonData);
			ArrayList<ItemCategory> itemCategories = ItemCategory.toEntities(json.getJSONArray("categories"));

			HashMap<String, ItemCategory> removeCategories = new HashMap<String, ItemCategory>();
			HashMap<String, ItemPurchase> removeItems = new HashMap<String, ItemPurchase>();

			for(ItemCategory itemCategory : itemCategories){

				// When there are no active items at all, nothing is filtered and every category
				// and item is kept.
				if(!checkMap.isEmpty() && !checkMap.containsKey(itemCategory.categoryKey)){
					removeCategories.put(itemCategory.categoryKey, itemCategory);
					continue;
				}

				itemCategory.currentCount = getItemCount(context, itemCategory.categoryKey);

				for(ItemPurchase item : itemCategory.items){
					if(!checkMap.isEmpty() && !checkMap.get(itemCategory.categoryKey).containsKey(item.productId)){
						removeItems.put(item.productId, item);
						continue;
					}

					ItemPurchase itemPurchase = this.getItemPurchase(context, item.productId);
					item.price = itemPurchase.price;

					// For fixed-type categories the category price is copied from each item in
					// turn, so the last kept item's price wins.
					if(itemCategory._productType.equals(ItemPurchase.PRODUCT_TYPE_FIX)){
						itemCategory._price = itemPurchase.price;
					}

				}

			}

			// Removal happens after the scan because removing from a list during a for-each loop
			// would throw ConcurrentModificationException.
			Iterator<ItemCategory> iter = itemCategories.iterator();
			while(iter.hasNext()){
				String key = iter.next().categoryKey;
				if(removeCategories.containsKey(key)){
					iter.remove();
				}
			}

			int count = itemCategories.size();
			for(int i = 0; i < count; i++){

				// Items are removed by product id alone, so an id marked in one category is also
				// removed from any other category that lists it.
				Iterator<ItemPurchase> ito = itemCategories.get(i).items.iterator();
				while(ito.hasNext()){
					String id = ito.next().productId;
					if(removeItems.containsKey(id)){
						ito.remove();
					}
				}
			}

			// The output keeps the input's shape, {"categories":[...]}.
			JSONArray array = ItemCategory.toJsons(itemCategories);
			JSONObject result = new JSONObject();
			result.put("categories", array);

			return result.toString();

		}catch(Exception e){
			return null;
		}

	}

	void dispose(){
		mHelper.dispose();
	}

	int getItemCount(Context context, String categoryKey){
		return mItemStore.getItemCount(context, categoryKey);
	}

	ItemPurchase getItemPurchase(Context context, String productId){
		return mItemStore.getItemPurchase(context, productId);
	}

	/**
	 * Ignores failures, null purchases and SKUs with no DB row. Consumable products are credited
	 * only after consumption succeeds; all others are credited at once.
	 */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

		@Override
		public void onIabPurchaseFinished(IabResult result, com.google.android.billing.Purchase purchase) {

			if(result.isFailure()){
				return;
			}

			if(purchase == null){
				return;
			}

			Context context = mActivity.getApplicationContext();
			DB db = new DB(context);
			ItemPurchase itemPurchase = db.findItemPurchaseByProductId(purchase.getSku());

			if(itemPurchase == null){
				return;
			}

			if(itemPurchase.productType.equals(ItemPurchase.PRODUCT_TYPE_CONSUME)){
				try{
					mHelper.consumeAsync(purchase, mConsumeFinishedListener);
				}catch(Exception e){}
			}else{
				updateItem(purchase);
			}

		}
	};

	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {

		@Override
		public void onConsumeFinished(com.google.android.billing.Purchase purchase, IabResult result) {
			if(result.isSuccess()){
				updateItem(purchase);
			}
		}
	};

	/**
	 * Adds the product's itemCount to its category, logs the purchase, then reports the new
	 * category total.
	 */
	private void updateItem(com.google.android.billing.Purchase purchase){

		final Context context = mActivity.getApplicationContext();
		final DB db = new DB(context);

		ItemPurchase itemPurchase = db.findItemPurchaseByProductId(purchase.getSku());
		mItemStore.addItemCount(context, itemPurchase.categoryKey, itemPurchase.itemCount, true);
		mItemStore.sendLog(ItemStore.ACTION_PURCHASE, itemPurchase);

		if(mOnAppCPurchaseListener != null){
			int currentCount = mItemStore.getItemCount(context, itemPurchase.categoryKey);
			try{

				// Produces, for example,
				// {"productType":…,"productID":…,"categoryKey":…,"currentCount":3}, where
				// currentCount is the category total after crediting.
				JSONObject json = new JSONObject();
				json.put("productType", itemPurchase.productType);
				json.put("productID", itemPurchase.productId);
				json.put("categoryKey", itemPurchase.categoryKey);
				json.put("currentCount", currentCount);

				mOnAppCPurchaseListener.resultPurchase(true, json.toString());
			}catch(Exception e){

			}
		}
	}

	/**
	 * onStarted reports the result of setup and the inventory sync; resultPurchase receives the
	 * JSON summary of a credited purchase.
	 */
	interface OnAppCPurchaseListener{
		public void onStarted(boolean isSuccess);
		public void resultPurchase(boolean isSuccess, String data);
	}

}
