/*
 * Offers a static facade that starts optional push, item store and data store services against a
 * remote server and reports the outcome to app listeners. Constructing AppC stores the activity
 * and context that the other calls read, so it must come before on, setMediaKey and start. start,
 * restored and reset run execInit, which creates wrappers for the chosen APIs and calls Init. On
 * success each wrapper is started once, and a timer polls the shared sAPIs set until every API has
 * removed itself or the checks run out. finish tears the shared state down on a background thread.
 */
package net.dravivan.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Timer;
import java.util.TimerTask;

import net.dravivan.sdk.model.Data;
import net.dravivan.sdk.model.ItemActive;
import net.dravivan.sdk.model.ItemInfo;

import org.json.JSONObject;

public final class AppC {

	/**
	 * start, restored and reset take this lock, so only one of them sets sInitType and runs
	 * execInit at a time.
	 */
	private static final Object _LOCK = new Object();
	
	public enum API {PUSH, ITEM_STORE, DATA_STORE}
	enum Status {NONE, SUCCESS, FAILURE, LOADING}

	private enum InitType {NORMAL, RESTORE, RESET}
	/**
	 * Chooses which listener callStarted reports to; it is set just before each execInit.
	 */
	private static InitType sInitType = InitType.NORMAL;
	
	/**
	 * Shared wrappers, created by execInit only for APIs in sAPIs and set back to null by their
	 * own finish.
	 */
	public static PUSH Push_2;
	public static DATA_STORE DataStore_2;
	public static ITEM_STORE ItemStore_2;
	public static RECOVER Recover;

	private static Context sContext;
	private static Activity sActivity;
	/**
	 * Read by the background thread in finish to tell whether a newer AppC was made in the
	 * meantime.
	 */
	private static volatile AppC sInstance;
	private static OnStartedListener onStartedListener;
	private static OnItemStoreViewListener onItemStoreViewListener;
	private static OnRecoverViewListener onRecoverViewListener;
	private static OnRecoverListener onRecoverListener;
	
	public interface OnStartedListener {
		void onStarted(boolean isSuccess);
	}
	
	public interface OnItemStoreViewListener {
		void onClosedView();
	}
	
	public interface OnRecoverViewListener {
		void onClosedGenerateView();
		void onClosedRestoreView();
	}
	
	public interface OnRecoverListener {
		void onRestored(boolean isSuccess);
		void onReset(boolean isSuccess);
	}
	
	public AppC setOnStartedListener(OnStartedListener listener) {
		onStartedListener = listener;
		return this;
	}
	public AppC setOnItemStoreViewListener(OnItemStoreViewListener listener) {
		onItemStoreViewListener = listener;
		return this;
	}
	public AppC setOnRecoverViewListener(OnRecoverViewListener listener) {
		onRecoverViewListener = listener;
		return this;
	}
	public AppC setOnRecoverListener(OnRecoverListener listener) {
		onRecoverListener = listener;
		return this;
	}
	
	/**
	 * APIs still waiting to start; each success callback in execAPIs removes its entry, so an
	 * empty set means all have started.
	 */
	private static EnumSet<API> sAPIs = EnumSet.noneOf(API.class);
	private static Timer sAPIsTimer;
	private static Handler sAPIsExecHandler;
	private static StartTimerTask sAPIsExecTask;
	
	/**
	 * An activity that implements any listener interface is registered as that listener; the
	 * listeners are static, so a later AppC replaces them.
	 */
	public AppC(Activity activity) {
		try {
			if(activity instanceof OnStartedListener) onStartedListener = (OnStartedListener)activity;
			if(activity instanceof OnRecoverListener) onRecoverListener = (OnRecoverListener)activity;
			if(activity instanceof OnItemStoreViewListener) onItemStoreViewListener = (OnItemStoreViewListener)activity;
			if(activity instanceof OnRecoverViewListener) onRecoverViewListener = (OnRecoverViewListener)activity;
			
			init(activity);
			
		}
		catch(Exception e) {
			init(activity);
		}
	}
	
	private void init(Activity activity) {
		
		sActivity = activity;
		sContext = sActivity.getApplicationContext();
		sInstance = this;
		
		// finish sets sAPIs to null, so a new AppC made after finish starts again from an empty
		// set.
		if(sAPIs == null) sAPIs = EnumSet.noneOf(API.class);
	}
	
	/**
	 * Adding an API that is already present returns without change.
	 */
	public AppC on(API api) {
		if(sAPIs.contains(api)) return this;
		
		//データ連携はアイテムストアが利用している
		if(api == API.ITEM_STORE && !sAPIs.contains(API.DATA_STORE)) sAPIs.add(API.DATA_STORE);
		
		sAPIs.add(api);
		
		return this;
	}
	
	/**
	 * Only PUSH stores the activity class name and icon id; for other APIs these arguments are
	 * ignored.
	 */
	public AppC on(API api, Class<? extends Activity> activity, int iconId) {
		
		if(api == API.PUSH) {
			Preference.setGCMActivity(sContext, activity.getName());
			Preference.setGCMIconId(sContext, iconId);
		}
		
		return on(api);
		
	}
	
	/**
	 * A null or empty key is ignored and any stored key stays.
	 */
	public AppC setMediaKey(String key) {
		if(TextUtils.isEmpty(key)) return this;
		
		Preference.setMediaKey(sContext, key);
		
		return this;
	}
	
	/**
	 * Runs with NORMAL, so the result reaches onStartedListener.
	 */
	public AppC start() {
		synchronized(_LOCK) {
			sInitType = InitType.NORMAL;
			execInit();
		}
		return this;
	}
	
	/**
	 * These callbacks are skipped when the matching listener is not set.
	 */
	static void closedItemStoreView() {
		if(onItemStoreViewListener != null) onItemStoreViewListener.onClosedView();
	}
	
	static void closedRecoverGenerate() {
		if(onRecoverViewListener != null) onRecoverViewListener.onClosedGenerateView();
	}
	
	static void closedRecoverRestore() {
		if(onRecoverViewListener != null) onRecoverViewListener.onClosedRestoreView();
	}
	
	/**
	 * The result is reported through onRestored; sync waits 2 s while this lock is held.
	 */
	static void restored(String token) {
		
		synchronized(_LOCK) {
			//アプリ復旧時のデータ連携を確実に行うため
			//未送信のアイテム・データを先に送信
			sync();
			
			//再度tokenをセットしてinitialize API 呼び出し、始動
			clear();
			sInitType = InitType.RESTORE;
			// clear has just emptied the token, so the new one must be stored before execInit
			// reads it.
			Preference.setToken(sContext, token);
			AppC.execInit();
			
		}
		
	}
	
	/**
	 * Same sequence as restored, but reported through onReset.
	 */
	static void reset(String token) {
		
		synchronized(_LOCK) {
			//アプリ復旧時のデータ連携を確実に行うため
			//未送信のアイテム・データを先に送信
			sync();
			
			//再度tokenをセットしてinitialize API 呼び出し、始動
			AppC.clear();
			sInitType = InitType.RESET;
			Preference.setToken(sContext, token);
			AppC.execInit();
			
		}
		
	}

	private static void execInit() {
		
		// new Handler() binds to the calling thread's Looper, so the first execInit must run on a
		// thread that has one; every later timer check runs there.
		if(sAPIsExecHandler == null) sAPIsExecHandler = new Handler();
		
		// Existing wrappers are reused, while Recover is replaced on every init.
		Recover = new RECOVER();
		
		if(sAPIs.contains(API.PUSH)) {
			if(Push_2 == null) Push_2 = new PUSH();
		}
		if(sAPIs.contains(API.DATA_STORE)) {
			if(DataStore_2 == null) DataStore_2 = new DATA_STORE();
		}
		if(sAPIs.contains(API.ITEM_STORE)) {
			if(ItemStore_2 == null) ItemStore_2 = new ITEM_STORE();
		}
		
		//initialize を叩いてから各種APIを開始する。
		new Init().exec(sContext, new OnInitListener() {
			public void onStarted(Status status) {
				
				if(status == Status.SUCCESS) {
					// The first completion check comes 300 ms after the APIs are started.
					startAPIs(300); //設定された各種APIをstartさせる
				}
				else {
					// An Init failure is reported at once and no timer is started.
					callStarted(false);
				}
				
			}
		});
		
	}
	
	/**
	 * Runs on a background thread. Queued items and data are sent before each wrapper is released,
	 * and sAPIs ends up null. If a new AppC is made meanwhile, only the queue is sent, and its timer
	 * and the shared state stay.
	 */
	public void finish() {
		final AppC instance = sInstance;
		try {
			Utils.connThread(new Runnable() {
				public void run() {

					try {
						
						// The timer is cancelled only when no newer AppC exists, so a newer start
						// keeps polling.
						if(sInstance == instance) AppC.cancelAPIs();
						// Sends pending items and data while the token still exists; sContext is cleared below.
						sync();
						if(sInstance != instance) return;
						
						if(Push_2 != null) {
							Push_2.finish();
							// The status is set back to NONE so that a later start initializes
							// this service again.
							Push.sStatus = Status.NONE;
						}
						if(DataStore_2 != null) {
							DataStore_2.sends();
							DataStore_2.finish();
							DataStore.sStatus = Status.NONE;
						}
						if(ItemStore_2 != null) {
							ItemStore_2.sendItems();
							ItemStore_2.finish();
							ItemStore.sStatus = Status.NONE;
						}
						
						if(sAPIs != null) {
							sAPIs.clear();
							// After this, on must not be used before a new AppC is constructed,
							// because only init recreates the set.
							sAPIs = null;
						}
						
						sActivity = null;
						sContext = null;

						Init.sStatus = Status.NONE;
						
					}
					catch(Exception e) {
					}
					
				}
			});
		}
		catch(Exception e) {
		}
	}
	
	//Reset or Restore 前準備
	private static void clear() {
		
		try {

			// An earlier start that is still polling is cancelled, so the new token's start runs
			// its own timer.
			Init.sStatus = Status.NONE;
			// A start still polling is dropped, so the new token's start runs its own timer.
			AppC.cancelAPIs();
			
			// Token, user id and inquiry key are emptied; restored and reset then store the new
			// token.
			Preference.setToken(sContext, "");
			Preference.setUserId(sContext, "");
			Preference.setInquiryKey(sContext, "");
			
			//各機能を終了させ、保持しているインスタンスをクリア
			if(Push_2 != null) {
				Push.sStatus = Status.NONE;
				
				// The device is unregistered before the wrapper is dropped, so the next PUSH start
				// registers again.
				Push_2.unregist();
				Push_2.finish();
				
				//push設定機能のクリア後は設定されていたとき必ず再度登録処理へ
				sAPIs.add(API.PUSH);
			}
			if(ItemStore_2 != null) {
				// Local items are removed, and the API is added back so that execInit creates a
				// fresh wrapper.
				ItemStore_2.removeItems();
				ItemStore_2.finish();
				ItemStore.sStatus = Status.NONE;
				
				//アイテムストア設定機能のクリア後は設定されていたとき必ず再度登録処理へ
				sAPIs.add(API.ITEM_STORE);
			}
			if(DataStore_2 != null) {
				DataStore_2.removes();
				DataStore_2.finish();
				DataStore.sStatus = Status.NONE;
				
				//データ連携設定機能のクリア後は設定されていたとき必ず再度登録処理へ
				sAPIs.add(API.DATA_STORE);
			}
			
		}
		catch(Exception e) {
		}
		
	}
	
	//未送信のアイテム・データを送信
	static void sync() {
		
		try {
			if(ItemStore_2 != null) ItemStore_2.sendItems();
			if(DataStore_2 != null) DataStore_2.sends();
			
			// Waits a fixed 2 s after queuing the sends; callers holding _LOCK keep it for that
			// time, and an interruption ends the wait silently.
			Thread.sleep(2000);
		}
		catch(Exception e) {
		}
		
	}
	
	public static final class RECOVER {
		
		public void openGenerate() {
			// Both open methods need sActivity, which is set by the constructor and cleared by
			// finish.
			Intent intent = new Intent(sActivity, RecoverGenerateActivity.class);
			sActivity.startActivity(intent);
			
			//Webviewコンテンツ表示時に送信しきれていないかもしれない端末内キューを送信しきる
			Utils.connThread(new Runnable() {
				public void run() {
					sync();
				}
			});
		}
		
		public void openRestore() {
			Intent intent = new Intent(sActivity, RecoverRestoreActivity.class);
			sActivity.startActivity(intent);
				
			//Webviewコンテンツ表示時に送信しきれていないかもしれない端末内キューを送信しきる
			Utils.connThread(new Runnable() {
				public void run() {
					sync();
				}
			});
		}
		
		public void confirmRestored() {
			Utils.connThread(new Runnable() {
				public void run() {
					
					JSONObject jsonRes = null;
					try {
						// A request error is treated the same as no reply.
						jsonRes = Http.get(Const.API_RECOVER_IS_RESTORED);
					} catch (Exception e) {
						jsonRes = null;
					}
					if(jsonRes == null) return;
					
				}
			});
		}
		
	}
	
	public static final class PUSH {
		private Push push;
		
		void init() {
			if(push == null) push = new Push();
		}
		
		/**
		 * A device that is already registered succeeds at once. A missing push key fails.
		 * Otherwise the activity name and icon are filled in before register, which reports to l.
		 */
		void start(final OnInitListener l) {
			
			init();
			
			//既に端末登録済みなのでOK
			if(isRegist()) {
				l.onStarted(Status.SUCCESS); 
				return; //登録処理をぬけて終了
			}
			
			final String gcmKey = Preference.getPushKey(sContext);
			if(TextUtils.isEmpty(gcmKey)) {
				l.onStarted(Status.FAILURE);
				return;
			}
			
			//通知から起動するActivity名が未設定なら現在のActivityを使う
			String activityName = Preference.getGCMActivity(sContext);
			if(TextUtils.isEmpty(activityName)) Preference.setGCMActivity(sContext, sActivity.getClass().getName());
			
			//iconId 取得
			int iconId = Preference.getGCMIconId(sContext);
			// With no stored id, the "ic_launcher" resource is tried first and then "app_icon"; if
			// both give 0, start fails below.
			if(iconId == 0) {
				iconId = PushService.cnvIconId(sContext, "ic_launcher");
				if(iconId == 0) iconId = PushService.cnvIconId(sContext, "app_icon");
			}
			if(iconId != 0) Preference.setGCMIconId(sContext, iconId);
			
			if(TextUtils.isEmpty(Preference.getGCMActivity(sContext)) || Preference.getGCMIconId(sContext) == 0) {
				l.onStarted(Status.FAILURE);
				return;
			}
				
			push.register(sContext, gcmKey, l);
			
		}
		
		/**
		 * The parameter can be read only once: it is cleared before decoding, so a second call, or
		 * a decoding error, returns "".
		 */
		public String getParam() {
			try {
				String param = Preference.getPushParam(sContext);
				if(TextUtils.isEmpty(param)) return "";
				
				//取得したパラメータは消去する
				Preference.clearPushParam(sContext);
				// The value is URL-decoded as UTF-8, so "a%20b" becomes "a b".
				return URLDecoder.decode(param, "utf-8");
				
			}
			catch(Exception e) {
				return "";
			}
		}
		
		public void unregist() {
			init();
			push.unregister(sContext);
			Preference.setPushKey(sContext, null);
			// With the status set to not registered, isRegist returns false and the next start
			// registers again.
			Preference.setGCMStatus(sContext, Const.GCM_STATUS_NOT_REGIST);
		}
		
		public boolean isRegist() {
			String status = Preference.getGCMStatus(sContext);
			// Only the status value GCM_STATUS_REGIST counts as registered.
			return (status.equals(Const.GCM_STATUS_REGIST));
		}
		
		void finish() {
			Push_2 = null;
		}
		
	}
	
	public static final class ITEM_STORE {
		
		public static int percent;
		public static long duration;
		
		/**
		 * The no-argument Item has key "", name "" and count 0; getItem returns it for an unknown
		 * key instead of null.
		 */
		public class Item {
			
			private String key = "";
			private String name = "";
			private int count = 0;
			
			Item() {}
			Item(ItemInfo itemInfo) {
				key = itemInfo.key;
				name = itemInfo.name;
				count = itemInfo.count;
			}
			
			public String getKey() {return key;}
			public String getName() {return name;}
			public int getCount() {return count;}
	
		}
		
		private ItemStore itemStore;
		
		private void init() {
			// The ItemStore is created lazily, and its queued items are sent once, when this
			// wrapper first needs it.
			if(itemStore == null) {
				itemStore = new ItemStore();
				itemStore.sendItems(sContext);
			}
		}
		
		public void setActiveItems(String categoryKey, String... productIds) {
			
			init();
			
			// init runs before the argument check, so even a rejected call creates the store.
			if(TextUtils.isEmpty(categoryKey) || productIds == null || productIds.length == 0) return;
			
			// One active item is created per product id, all under the same category.
			for(String productId : productIds) {
				ItemActive activeItem = new ItemActive(categoryKey, productId);
				
				itemStore.createActiveItem(sContext, activeItem);
			}
			
		}
		
		void start(OnInitListener l) {
			
			init();
			
			itemStore.init(sContext, l);
		}
		
		public void openItemStore() {
			
			init();
			
			// The store screen is not opened while the item store is still loading.
			if(ItemStore.sStatus == Status.LOADING) return;
			
			Intent intent = new Intent(sActivity, ItemStoreActivity.class);
			sActivity.startActivity(intent);
		}
		
		public int addItemCount(String key, int count) {
			init();
			return itemStore.addItemCount(sContext, key, count, true);
		}
		
		public int setItemCount(String key, int count) {
			init();
			return itemStore.setItemCount(sContext, key, count, true);
		}
		
		public int getItemCount(String key) {
			init();
			return itemStore.getItemCount(sContext, key);
		}
		
		public void sendItems() {
			init();
			itemStore.sendItems(sContext);
		}
		
		public void removeItems() {
			init();
			itemStore.removeItems(sContext);
		}
		
		public Item getItem(String key) {
			
			init();
			
			ItemInfo itemInfo = itemStore.getItem(sContext, key);
			// An unknown key gives an empty Item, never null.
			if(itemInfo == null) return new Item();
			
			return new Item(itemInfo);
		}
		
		public ArrayList<Item> getItems() {
			
			init();
			
			ArrayList<Item> items = new ArrayList<Item>();
			
			ArrayList<ItemInfo> itemInfos = itemStore.getItems(sContext);
			// Each ItemInfo is wrapped in the order that getItems returns it.
			for(ItemInfo itemInfo : itemInfos) {
				items.add(new Item(itemInfo));
			}
			
			return items;
		}
		
		void finish() {
			itemStore = null;
		}
	}
	
	public static final class DATA_STORE {
		
		private DataStore dataStore;
		
		private void init() {
			// The DataStore is created lazily, and its queued data is sent on first use.
			if(dataStore == null) {
				dataStore = new DataStore();
				dataStore.sendDatas(sContext);
			}
		}
		
		void start(OnInitListener l) {
			
			init();
			
			dataStore.init(sContext, l);
		}
		
		public String get(String key) {
			
			init();
			
			Data data = dataStore.getData(sContext, key);
			// A missing key returns "" rather than null.
			return (data == null) ? "" : data.value;
			
		}
		
		public boolean put(String key, String value) {
			
			init();
			
			// Keys longer than 100 characters or values longer than 500 are rejected and nothing
			// is stored; for example, a 101-character key returns false. Key and value must not be
			// null.
			if(key.length() > 100 || value.length() > 500) {
				return false;
			}
			
			dataStore.setData(sContext, key, value);
			
			//保存したデータを別スレッドで送信
			Utils.connThread(new Runnable() {
				public void run() {
					dataStore.sendDatas(sContext);
				}
			});
			
			return true;
		}
		
		public void sends() {
			
			init();
			
			dataStore.sendDatas(sContext);
		}
		
		public void removes() {
			
			init();
			
			dataStore.removeDatas(sContext);
		}
		
		void finish() {
			dataStore = null;
		}
		
	}
	
	/**
	 * Ignored while a timer already exists. The task first polls after beginTime ms, then every
	 * 500 ms. With 300 ms and 30 retries, failure is reported at about 300 + 30 × 500 = 15,300 ms.
	 */
	private static void startAPIs(long beginTime) {
		if(sAPIsTimer != null) return;
		
		sAPIsExecTask = new StartTimerTask();
		sAPIsTimer = new Timer(true);
		sAPIsTimer.schedule(sAPIsExecTask, beginTime, 500);
		
		// execAPIs runs only once per start; the timer only checks sAPIs, so an API whose start
		// fails stays pending until the checks run out.
		AppC.execAPIs();
	}
	
	private static void cancelAPIs() {
		if(sAPIsTimer != null) {
			sAPIsTimer.cancel();
			sAPIsTimer = null;
			
			// Clearing sAPIsExecTask also makes any check already posted to the handler return
			// without reporting.
			sAPIsExecTask.cancel();
			sAPIsExecTask = null;
		}
	}
	
	private static void execAPIs() {
		
		try {
			// Without a token nothing is started; sAPIs stays non-empty, unless no API was chosen,
			// and polling later reports failure.
			if(TextUtils.isEmpty(Preference.getToken(sContext))) return;
			
			if(sAPIs.contains(API.PUSH)) {
				
				Push_2.start(new OnInitListener() {
					public void onStarted(Status status) {
						// Each API is removed only on SUCCESS; on any other status it stays
						// pending.
						if(status == Status.SUCCESS) AppC.sAPIs.remove(API.PUSH);
					}
				});
				
			}
			
			if(sAPIs.contains(API.DATA_STORE)) {
				
				DataStore_2.start(new OnInitListener() {
					public void onStarted(Status status) {
						if(status == Status.SUCCESS) AppC.sAPIs.remove(API.DATA_STORE);
					}
				});
				
			}
			
			if(sAPIs.contains(API.ITEM_STORE)) {
				
				ItemStore_2.start(new OnInitListener() {
					public void onStarted(Status status) {
						if(status == Status.SUCCESS) AppC.sAPIs.remove(API.ITEM_STORE);
					}
				});
				
			}
		}
		catch(Exception e) {
		}
	}
	
	static String getToken() {
		// Returns "" once finish has cleared the context.
		if(sContext == null) return "";
		
		return Preference.getToken(sContext);
	}
	
	/**
	 * The timer thread only posts each check to sAPIsExecHandler, so sAPIs is read and the
	 * listeners are called on the handler's thread.
	 */
	static final class StartTimerTask extends TimerTask  {
		
		/**
		 * The first 30 checks that find APIs still pending only raise the count; the next one
		 * reports failure.
		 */
		private static final int CHECK_MAX_COUNT = 30; 
		private int checkCount = 0;
		
		public void run() {
			
			sAPIsExecHandler.post( new Runnable() {
				public void run() {
					// Checks still queued when the timer was cancelled are dropped, so a start reports once.
					if(sAPIsExecTask != StartTimerTask.this) return;
					
					try {
						// An empty set means every chosen API reported SUCCESS.
						if(sAPIs.isEmpty()) {
							AppC.cancelAPIs();
							callStarted(true);
						}
						else {
							if(checkCount >= CHECK_MAX_COUNT) {
								AppC.cancelAPIs();
								callStarted(false);
							}
							else {
								checkCount++;
								return;
							}
						}
					}
					catch(Exception e) {
						// Any error during a check stops polling and reports failure; an error thrown by
						// the listener after the report is not reported again.
						if(sAPIsExecTask != StartTimerTask.this) return;
						AppC.cancelAPIs();
						callStarted(false);
					}
				}
			});
		}
	}
	
	/**
	 * Routes the result by the current init type: start → onStarted, restore → onRestored, reset →
	 * onReset. A listener that is not set is skipped.
	 */
	private static void callStarted(boolean isSuccess) {
		
		// sInitType is read when the result is reported, not when the start began.
		switch(sInitType) {
			case NORMAL:if(onStartedListener != null) onStartedListener.onStarted(isSuccess);break;
			case RESTORE:if(onRecoverListener != null) onRecoverListener.onRestored(isSuccess);break;
			case RESET:if(onRecoverListener != null) onRecoverListener.onReset(isSuccess);break;
		}
		
	}
	
	/**
	 * Callback through which Init and each wrapper report a Status back to AppC.
	 */
	interface OnInitListener {
		void onStarted(Status status);
	}
	
	public static String getInquiryKey() {
		// clear empties this value during restore and reset.
		return Preference.getInquiryKey(sContext);
	}
	
}
