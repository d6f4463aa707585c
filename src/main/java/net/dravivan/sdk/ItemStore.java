/*
 * Keeps item categories, purchasable items, per-category counts and active items in the local DB,
 * and keeps the counts in step with the server. init runs once per process: it pulls categories
 * and merges them into the category, purchase and ItemInfo tables. It then applies the server's
 * add and set operations and uploads every ItemInfo still marked SEND_STATUS_NO. Count changes
 * stamp storeTime and mark the row unsent, and sendItems marks a row sent only when the server
 * reports its category as successful. sendLog posts one purchase action per call and ignores the
 * answer.
 */
package net.dravivan.sdk;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

import net.dravivan.sdk.AppC.OnInitListener;
import net.dravivan.sdk.AppC.Status;
import net.dravivan.sdk.model.ItemActive;
import net.dravivan.sdk.model.ItemCategory;
import net.dravivan.sdk.model.ItemInfo;
import net.dravivan.sdk.model.ItemLog;
import net.dravivan.sdk.model.ItemOperate;
import net.dravivan.sdk.model.ItemPurchase;

import org.json.JSONArray;
import org.json.JSONObject;

//this is not public
final class ItemStore {

  /*lock*/
  private static final Object _LOCK = new Object();

  static volatile Status sStatus = Status.NONE;

  /**
   * Static and per process: the first createActiveItem call clears all stored active items, and
   * later calls only add.
   */
  static boolean resetFlg = false;

  static final String ACTION_CLICK = "click";
  static final String ACTION_ORDER = "order";
  static final String ACTION_PURCHASE = "purchase";

  /**
   * Returns ItemPurchase rows, not ItemInfo. For each ItemInfo it collects the purchases found by
   * that ItemInfo's key, joined in the order the ItemInfo rows come back.
   */
  ArrayList<ItemPurchase> findItemInfoAll(Context context) {

    DB db = new DB(context);
    ArrayList<ItemInfo> itemInfos = db.findItemInfoAll();
    ArrayList<ItemPurchase> itemPurchases = new ArrayList<ItemPurchase>();
    for (ItemInfo itemInfo : itemInfos) {
      itemPurchases.addAll(db.findItemPurchaseByKey(itemInfo.key));
    }
    return itemPurchases;
  }

  void init(final Context context, final OnInitListener onInitListener) {

    synchronized (_LOCK) {

      // Any status but NONE, FAILURE included, is reported at once; only the first call in a
      // process pulls.
      if (sStatus != Status.NONE) {
        onInitListener.onStarted(sStatus);
        return;
      }

      sStatus = Status.LOADING;

      Utils.connThread(new Runnable() {
        @Override
        public void run() {

          JSONObject jsonRes;

          //get init
          jsonRes = null;
          try {
            jsonRes = Http.get(Const.API_ITEMS_INIT);
          } catch (Exception e) {
            jsonRes = null;
          }

          try {

            if (jsonRes == null || !jsonRes.getString("result").equals("success")) {
              sStatus = Status.FAILURE;
              onInitListener.onStarted(sStatus);
              return;
            }

            JSONArray jsons = jsonRes.getJSONArray("categories");
            ArrayList<ItemCategory> itemCategories = ItemCategory.toEntities(jsons);

            DB db = new DB(context);

            for (ItemCategory itemCategory : itemCategories) {

              ItemCategory localItemCategory = db.findItemCategoryByKey(itemCategory.categoryKey);
              // A category not yet stored is inserted together with all of its items as received.
              if (localItemCategory == null) {
                db.createItemCategory(itemCategory);
                for (ItemPurchase item : itemCategory.items) {
                  db.createItemPurchase(item);
                }
              } else {

                localItemCategory.categoryName = itemCategory.categoryName;

                // The server's currentCount replaces the local one only while the local category
                // has no storeTime.
                if (TextUtils.isEmpty(localItemCategory.storeTime)) {
                  localItemCategory.currentCount = itemCategory.currentCount;
                }

                db.storeItemCategory(localItemCategory);

                for (ItemPurchase item : itemCategory.items) {
                  // Items are matched by productId across all categories. An existing one is
                  // overwritten with the server's fields except price, which keeps the local
                  // value.
                  ItemPurchase localItem = db.findItemPurchaseByProductId(item.productId);
                  if (localItem == null) {
                    db.createItemPurchase(item);
                  } else {

                    //ローカルの価格を保持
                    item.price = localItem.price;

                    db.storeItemPurchase(item);
                  }
                }
              }

              ItemInfo itemInfo = db.findItemInfoByKey(itemCategory.categoryKey);
              if (itemInfo == null) {
                // A new ItemInfo starts from the server count, with an empty storeTime and
                // SEND_STATUS_INIT. It is therefore not picked up by sendItems, which selects
                // SEND_STATUS_NO.
                itemInfo = new ItemInfo(itemCategory.id, itemCategory.categoryKey,
                  itemCategory.categoryName, itemCategory.currentCount, "", ItemInfo.SEND_STATUS_INIT);
                db.createItemInfo(itemInfo);
              } else {
                itemInfo.name = itemCategory.categoryName;
                //None and 古いidのみcurrentCountを更新
                if (TextUtils.isEmpty(itemInfo.storeTime) ||
                  itemInfo.storeTime.compareTo(itemCategory.storeTime) < 0) {
                  itemInfo.count = itemCategory.currentCount;
                }
                db.storeItemInfo(itemInfo);
              }
            }

            JSONArray opsJson = jsonRes.getJSONArray("ops");
            ArrayList<ItemOperate> itemStoreOps = ItemOperate.toEntities(opsJson);

            if (itemStoreOps != null && !itemStoreOps.isEmpty()) {

              // Operations use sendFlg false, so each one only writes locally. The single
              // sendItems below then uploads them all together with any earlier unsent counts.
              // Actions other than ACTION_ADD and ACTION_SET are skipped.
              for (ItemOperate op : itemStoreOps) {

                if (ItemOperate.ACTION_ADD.equals(op.action)) {
                  addItemCount(context, op.categoryKey, op.itemCount, false);
                } else if (ItemOperate.ACTION_SET.equals(op.action)) {
                  setItemCount(context, op.categoryKey, op.itemCount, false);
                }
              }
            }

            sendItems(context);

            // getBoolean throws if isLicenseKey is missing, which reports FAILURE even though the
            // merges and operations above are already stored.
            Boolean isLicenseKey = jsonRes.getBoolean("isLicenseKey");
            //ライセンスの有無に応じてライセンスのチェックが成功を保存
            Preference.setLicenseKey(context, isLicenseKey);

            sStatus = Status.SUCCESS;
            onInitListener.onStarted(sStatus);
          } catch (Exception e) {
            sStatus = Status.FAILURE;
            onInitListener.onStarted(sStatus);
          }
        }
      });
    }
  }

  ItemPurchase getItemPurchase(Context context, String productId) {

    DB db = new DB(context);
    return db.findItemPurchaseByProductId(productId);
  }

  /**
   * An unknown key returns 0 and stores nothing. The sum is clamped at 0: count 3 with num -5
   * stores 0, and a sum past Integer.MAX_VALUE wraps negative and also ends at 0.
   */
  int addItemCount(Context context, String key, int num, boolean sendFlg) {

    DB db = new DB(context);
    ItemInfo itemInfo = db.findItemInfoByKey(key);
    if (itemInfo == null) {
      return 0;
    }

    int count = itemInfo.count + num;
    if (count < 0) {
      count = 0;
    }

    itemInfo.count = count;
    // Marking the row SEND_STATUS_NO with a fresh storeTime queues it for sendItems and lets the
    // local count win over older server counts in init.
    itemInfo.sendStatus = ItemInfo.SEND_STATUS_NO;
    itemInfo.storeTime = Utils.getDatetime();

    db.storeItemInfo(itemInfo);

    if (sendFlg) {
      sendItems(context);
    }

    return count;
  }

  int setItemCount(Context context, String key, int num, boolean sendFlg) {

    DB db = new DB(context);
    ItemInfo itemInfo = db.findItemInfoByKey(key);
    if (itemInfo == null) {
      return 0;
    }

    // Unlike addItemCount, num is stored as given, negative values included, and returned
    // unchanged.
    itemInfo.count = num;
    itemInfo.sendStatus = ItemInfo.SEND_STATUS_NO;
    itemInfo.storeTime = Utils.getDatetime();
    db.storeItemInfo(itemInfo);

    if (sendFlg) {
      sendItems(context);
    }

    return num;
  }

  int getItemCount(Context context, String key) {

    DB db = new DB(context);
    ItemInfo itemInfo = db.findItemInfoByKey(key);
    // 0 is returned both for an unknown key and for a stored count of 0.
    if (itemInfo != null) {
      return itemInfo.count;
    }

    return 0;
  }

  ItemInfo getItem(Context context, String key) {

    DB db = new DB(context);
    return db.findItemInfoByKey(key);
  }

  ArrayList<ItemInfo> getItems(Context context) {

    DB db = new DB(context);
    return db.findItemInfoAll();
  }

  void sendItems(Context context) {

    DB db = new DB(context);
    ArrayList<ItemInfo> itemInfos = db.findItemInfosBySendStatus(ItemInfo.SEND_STATUS_NO);

    sendItems(context, itemInfos);
  }

  void createActiveItem(Context context, ItemActive activeItem) {

    DB db = new DB(context);

    //初回のみリセット
    if(!resetFlg){
      db.removeActiveItems();
      resetFlg = true;
    }

    // Skipped when a row with the same key and itemId already exists, so duplicates are never
    // stored.
    if (db.findActiveItemByKeyAndItemId(activeItem.key, activeItem.itemId) == null)//同じKeyのitemは入れない
      db.createActiveItem(activeItem);
  }

  ArrayList<ItemActive> getActiveItems(Context context) {//アクティブな項目のリストを取得

    DB db = new DB(context);
    return db.findActiveItemsAll();
  }

  void sendItems(final Context context, final ArrayList<ItemInfo> itemInfos) {

    // Does nothing with an empty list or no stored token, so the rows keep SEND_STATUS_NO until a
    // later call succeeds.
    if (itemInfos == null || itemInfos.isEmpty()) {
      return;
    }

    final String token = Preference.getToken(context);
    //tokenが無ければ諦める(init後なので)
    if (TextUtils.isEmpty(token)) {
      return;
    }

    Utils.connThread(new Runnable() {
      @Override
      public void run() {
        JSONObject jsonReq;
        JSONObject jsonRes;

        //Req
        jsonReq = new JSONObject();
        try {
          // Each entry sends id as categoryID, along with the count and its storeTime. If building
          // fails, the request goes out with whatever was put so far.
          JSONArray jsons = new JSONArray();
          for (ItemInfo itemInfo : itemInfos) {
            JSONObject json = new JSONObject();
            json.put("categoryID", itemInfo.id);
            json.put("currentCount", itemInfo.count);
            json.put("storeTime", itemInfo.storeTime);
            jsons.put(json);
          }
          jsonReq.put("categoryInfos", jsons);
        } catch (Exception e) {
        }

        //put init
        jsonRes = null;
        try {
          jsonRes = Http.put(Const.API_ITEMS_SYNC, jsonReq);
        } catch (Exception e) {
          jsonRes = null;
        }

        if(jsonRes == null){
          //no recovery
          return;
        }

        try{
          String result = jsonRes.getString("result");

          if(!"success".equals(result)){
            return;
          }

          //ちゃんと送信できたカテゴリーの情報だけ同期の状態が確認できます。成功した場合のみresultはsuccessです。
          final JSONArray results = jsonRes.getJSONArray("statuses");
          HashMap<String, String> resultsMap = new HashMap<>();
          int length = results.length();
          for(int i = 0;i < length; i++){
            JSONObject json = results.getJSONObject(i);
            resultsMap.put(json.getString("id"), json.getString("result"));
          }

          DB db = new DB(context);
          for (ItemInfo itemInfo : itemInfos) {

            // Rows are matched by id against the statuses array. A row with no entry, or with a
            // result other than success, keeps its send status and is sent again by the next
            // sendItems.
            if(resultsMap.containsKey(itemInfo.id)){

              String itemResult = resultsMap.get(itemInfo.id);
              if(itemResult.equals("success")){

                itemInfo.sendStatus = ItemInfo.SEND_STATUS_SUCCESS;
                // Stored only while the row still holds the sent count; a newer one stays "no".
                db.storeItemInfoSent(itemInfo);
              }
            }
          }

        } catch (Exception e) {
          //no
        }
      }
    });
  }

  void removeItems(Context context) {

    DB db = new DB(context);

    // Clears the three item tables; active items and resetFlg are left untouched.
    db.removeItemInfos();
    db.removeItemCategories();
    db.removeItemPurchases();
  }

  void sendLog(String action, ItemPurchase itemPurchase) {

    // The log is filled on the calling path, so storeTime is the time of the call, and price comes
    // from realPrice rather than price. itemPurchase is dereferenced directly and must not be
    // null.
    final ItemLog itemLog = new ItemLog();
    itemLog.id = itemPurchase.id;
    itemLog.price = itemPurchase.realPrice;
    itemLog.currency = itemPurchase.currency;
    itemLog.storeTime = Utils.getDatetime();
    itemLog.action = action;

    Utils.connThread(new Runnable() {
      @Override
      public void run() {
        JSONObject jsonReq;
        JSONObject jsonRes;

        //Req
        jsonReq = new JSONObject();
        try {
          jsonReq.put("itemLog", ItemLog.toJson(itemLog));
        } catch (Exception e) {
        }

        //put itemactions
        jsonRes = null;
        try {
          // Posted once with no retry; a thrown request, a null reply or a non-success result is
          // dropped without any effect.
          jsonRes = Http.post(Const.API_ITEMS_LOG, jsonReq);
        } catch (Exception e) {
          //no recovery
          return;
        }

        try {
          if(jsonRes == null){
            //no
            return;
          }
          if (!jsonRes.getString("result").equals("success")) {
            return;
          }
        } catch (Exception e) {
        }
      }
    });
  }
}
