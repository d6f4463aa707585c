/*
 * Keeps the SDK's local data in SQLite, one table per model: key-value data with a version and
 * sync state, item counts, item categories, purchasable products and active items. Every public
 * method funnels into query, insert, update or delete. Each of these takes one static lock, opens
 * the database, runs one statement and closes it, so no handle stays open between calls. Rows are
 * read back by column position through a Row reader per table and written through a values builder
 * per model. The Sent methods update only rows that still hold what was uploaded, so local changes
 * made during an upload are kept.
 */
package net.dravivan.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import net.dravivan.sdk.model.Data;
import net.dravivan.sdk.model.ItemActive;
import net.dravivan.sdk.model.ItemCategory;
import net.dravivan.sdk.model.ItemInfo;
import net.dravivan.sdk.model.ItemPurchase;

/**
 * The SDK's local store. Callers make a new DB for each use from any thread, so every call opens
 * the database, runs under one lock and closes it again.
 */
final class DB extends SQLiteOpenHelper {

	/**
	 * Static, so every DB instance on any thread waits on the same lock, and each open-use-close
	 * cycle runs inside it.
	 */
	private static final Object _LOCK = new Object();

	private static final String NAME = "appc_sdk.db";
	private static final int VERSION = 1;

	private static final String DATA = "data";
	private static final String ITEM_INFO = "item_info";
	private static final String ITEM_CATEGORY = "item_category";
	private static final String ITEM_PURCHASE = "item_purchase";
	private static final String ITEM_ACTIVE = "item_active";

	DB(Context context) {
		super(context, NAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Column order here fixes the indexes the Row readers use; changing one means changing the
		// other.
		db.execSQL("CREATE TABLE " + DATA + " (data_key TEXT PRIMARY KEY, value TEXT, ver INTEGER, state INTEGER)");
		db.execSQL("CREATE TABLE " + ITEM_INFO + " (id TEXT, info_key TEXT PRIMARY KEY, name TEXT, count INTEGER,"
				+ " store_time TEXT, send_status TEXT)");
		db.execSQL("CREATE TABLE " + ITEM_CATEGORY + " (id TEXT, category_key TEXT PRIMARY KEY, category_name TEXT,"
				+ " current_count INTEGER, store_time TEXT)");
		// product_id is the key, so each product has one row; findItemPurchaseByKey groups
		// products by category_key.
		db.execSQL("CREATE TABLE " + ITEM_PURCHASE + " (id TEXT, category_key TEXT, product_id TEXT PRIMARY KEY,"
				+ " product_type TEXT, item_count INTEGER, item_name TEXT, price TEXT, real_price TEXT, currency TEXT)");
		// Has no key: each createActiveItem adds a row, even for a pair already present.
		db.execSQL("CREATE TABLE " + ITEM_ACTIVE + " (category_key TEXT, item_id TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	//Data

	Data findDataByKey(String key) {
		return first(query(DATA, "data_key = ?", new String[]{key}, DATA_ROW));
	}

	ArrayList<Data> getDatas() {
		return query(DATA, null, null, DATA_ROW);
	}

	ArrayList<Data> getDatasByNotSync() {
		// Not yet synced means state still equals Data.STATE_INIT.
		return query(DATA, "state = ?", new String[]{String.valueOf(Data.STATE_INIT)}, DATA_ROW);
	}

	void createData(Data data) {
		// SQLiteDatabase.insert reports a key conflict by returning -1 rather than throwing, and
		// that result is not read, so an existing data_key keeps its row unchanged.
		insert(DATA, values(data));
	}

	void storeData(Data data) {
		// Matches by data_key; when no row has it, nothing is written.
		update(DATA, values(data), "data_key", data.key);
	}

	/**
	 * After an accepted upload the row takes the sent ver, and the sent state only while it still
	 * holds the value that was sent, so a newer value stays unsent.
	 */
	void storeDataSent(Data data) {
		synchronized (_LOCK) {
			try {
				// MAX keeps ver from dropping below a higher stored one. Example: value a sent
				// with ver 3 while the row now holds b; ver becomes at least 3 but state stays
				// unsent, so b is uploaded later. Had the row still held a, it would also take the
				// sent state.
				getWritableDatabase().execSQL("UPDATE " + DATA + " SET ver = MAX(ver, ?),"
						+ " state = CASE WHEN value = ? THEN ? ELSE state END WHERE data_key = ?",
						new Object[]{data.ver, data.value, data.state, data.key});
			} finally {
				// Closing each time pairs with opening each time; the next caller reopens.
				close();
			}
		}
	}

	/**
	 * Deletes every row; the other remove methods do the same for their own tables.
	 */
	void removeDatas() {
		delete(DATA);
	}

	//ItemInfo

	ItemInfo findItemInfoByKey(String key) {
		return first(query(ITEM_INFO, "info_key = ?", new String[]{key}, ITEM_INFO_ROW));
	}

	ArrayList<ItemInfo> findItemInfoAll() {
		return query(ITEM_INFO, null, null, ITEM_INFO_ROW);
	}

	ArrayList<ItemInfo> findItemInfosBySendStatus(String sendStatus) {
		return query(ITEM_INFO, "send_status = ?", new String[]{sendStatus}, ITEM_INFO_ROW);
	}

	void createItemInfo(ItemInfo itemInfo) {
		insert(ITEM_INFO, values(itemInfo));
	}

	void storeItemInfo(ItemInfo itemInfo) {
		update(ITEM_INFO, values(itemInfo), "info_key", itemInfo.key);
	}

	/** Updates the row only while it still holds the count and storeTime that were sent. */
	void storeItemInfoSent(ItemInfo itemInfo) {
		// For example, an upload read with count 5: if the row's count is now 6, no row matches,
		// and the row keeps its newer count and send_status for the next upload.
		update(ITEM_INFO, values(itemInfo), "info_key = ? AND count = ? AND store_time = ?",
				new String[]{itemInfo.key, String.valueOf(itemInfo.count), itemInfo.storeTime});
	}

	void removeItemInfos() {
		delete(ITEM_INFO);
	}

	//ItemCategory

	ItemCategory findItemCategoryByKey(String categoryKey) {
		return first(query(ITEM_CATEGORY, "category_key = ?", new String[]{categoryKey}, ITEM_CATEGORY_ROW));
	}

	void createItemCategory(ItemCategory itemCategory) {
		insert(ITEM_CATEGORY, values(itemCategory));
	}

	void storeItemCategory(ItemCategory itemCategory) {
		update(ITEM_CATEGORY, values(itemCategory), "category_key", itemCategory.categoryKey);
	}

	void removeItemCategories() {
		delete(ITEM_CATEGORY);
	}

	//ItemPurchase

	ItemPurchase findItemPurchaseByProductId(String productId) {
		return first(query(ITEM_PURCHASE, "product_id = ?", new String[]{productId}, ITEM_PURCHASE_ROW));
	}

	ArrayList<ItemPurchase> findItemPurchaseByKey(String categoryKey) {
		return query(ITEM_PURCHASE, "category_key = ?", new String[]{categoryKey}, ITEM_PURCHASE_ROW);
	}

	ArrayList<ItemPurchase> findItemPurchaseAll() {
		return query(ITEM_PURCHASE, null, null, ITEM_PURCHASE_ROW);
	}

	void createItemPurchase(ItemPurchase itemPurchase) {
		insert(ITEM_PURCHASE, values(itemPurchase));
	}

	void storeItemPurchase(ItemPurchase itemPurchase) {
		update(ITEM_PURCHASE, values(itemPurchase), "product_id", itemPurchase.productId);
	}

	void removeItemPurchases() {
		delete(ITEM_PURCHASE);
	}

	//ItemActive

	ItemActive findActiveItemByKeyAndItemId(String key, String itemId) {
		// Matches the pair, returning the first row when duplicates exist.
		return first(query(ITEM_ACTIVE, "category_key = ? AND item_id = ?", new String[]{key, itemId}, ITEM_ACTIVE_ROW));
	}

	ArrayList<ItemActive> findActiveItemsAll() {
		return query(ITEM_ACTIVE, null, null, ITEM_ACTIVE_ROW);
	}

	void createActiveItem(ItemActive itemActive) {
		// Built inline, as item_active has only these two columns.
		ContentValues values = new ContentValues();
		values.put("category_key", itemActive.key);
		values.put("item_id", itemActive.itemId);
		insert(ITEM_ACTIVE, values);
	}

	void removeActiveItems() {
		delete(ITEM_ACTIVE);
	}

	//rows

	private interface Row<T> {
		T read(Cursor c);
	}

	/**
	 * Readers take columns by index, which works because query selects all columns in table order.
	 */
	private static final Row<Data> DATA_ROW = new Row<Data>() {
		public Data read(Cursor c) {
			// Argument order is key, value, ver, state, the data table's column order.
			return new Data(c.getString(0), c.getString(1), c.getInt(2), c.getInt(3));
		}
	};

	private static final Row<ItemInfo> ITEM_INFO_ROW = new Row<ItemInfo>() {
		public ItemInfo read(Cursor c) {
			return new ItemInfo(c.getString(0), c.getString(1), c.getString(2), c.getInt(3), c.getString(4), c.getString(5));
		}
	};

	private static final Row<ItemCategory> ITEM_CATEGORY_ROW = new Row<ItemCategory>() {
		public ItemCategory read(Cursor c) {
			ItemCategory itemCategory = new ItemCategory();
			itemCategory.id = c.getString(0);
			itemCategory.categoryKey = c.getString(1);
			itemCategory.categoryName = c.getString(2);
			itemCategory.currentCount = c.getInt(3);
			itemCategory.storeTime = c.getString(4);
			return itemCategory;
		}
	};

	private static final Row<ItemPurchase> ITEM_PURCHASE_ROW = new Row<ItemPurchase>() {
		public ItemPurchase read(Cursor c) {
			return new ItemPurchase(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getInt(4),
					c.getString(5), c.getString(6), c.getString(7), c.getString(8));
		}
	};

	private static final Row<ItemActive> ITEM_ACTIVE_ROW = new Row<ItemActive>() {
		public ItemActive read(Cursor c) {
			return new ItemActive(c.getString(0), c.getString(1));
		}
	};

	private static ContentValues values(Data data) {
		ContentValues values = new ContentValues();
		values.put("data_key", data.key);
		values.put("value", data.value);
		values.put("ver", data.ver);
		values.put("state", data.state);
		return values;
	}

	private static ContentValues values(ItemInfo itemInfo) {
		ContentValues values = new ContentValues();
		values.put("id", itemInfo.id);
		values.put("info_key", itemInfo.key);
		values.put("name", itemInfo.name);
		values.put("count", itemInfo.count);
		values.put("store_time", itemInfo.storeTime);
		values.put("send_status", itemInfo.sendStatus);
		return values;
	}

	private static ContentValues values(ItemCategory itemCategory) {
		ContentValues values = new ContentValues();
		values.put("id", itemCategory.id);
		values.put("category_key", itemCategory.categoryKey);
		values.put("category_name", itemCategory.categoryName);
		values.put("current_count", itemCategory.currentCount);
		values.put("store_time", itemCategory.storeTime);
		return values;
	}

	private static ContentValues values(ItemPurchase itemPurchase) {
		ContentValues values = new ContentValues();
		values.put("id", itemPurchase.id);
		values.put("category_key", itemPurchase.categoryKey);
		values.put("product_id", itemPurchase.productId);
		values.put("product_type", itemPurchase.productType);
		values.put("item_count", itemPurchase.itemCount);
		values.put("item_name", itemPurchase.itemName);
		values.put("price", itemPurchase.price);
		values.put("real_price", itemPurchase.realPrice);
		values.put("currency", itemPurchase.currency);
		return values;
	}

	//access

	private <T> ArrayList<T> query(String table, String where, String[] args, Row<T> row) {
		synchronized (_LOCK) {
			ArrayList<T> rows = new ArrayList<T>();
			try {
				// A null column list selects every column in CREATE TABLE order;
				// getWritableDatabase runs onCreate on the first open.
				Cursor c = getWritableDatabase().query(table, null, where, args, null, null, null);
				try {
					// Every row is read into memory before the cursor and database close, so
					// callers get a list that needs no open handle.
					while (c.moveToNext()) {
						rows.add(row.read(c));
					}
				} finally {
					c.close();
				}
			} finally {
				close();
			}
			return rows;
		}
	}

	private static <T> T first(ArrayList<T> rows) {
		// Gives the first row read, or null for none; keyed tables return at most one row.
		return rows.isEmpty() ? null : rows.get(0);
	}

	private void insert(String table, ContentValues values) {
		synchronized (_LOCK) {
			try {
				getWritableDatabase().insert(table, null, values);
			} finally {
				close();
			}
		}
	}

	private void update(String table, ContentValues values, String keyColumn, String key) {
		// Turns a key column into a where clause; for example, data_key becomes data_key = ? with
		// the key as its argument.
		update(table, values, keyColumn + " = ?", new String[]{key});
	}

	/**
	 * Returns nothing, so callers cannot tell whether any row matched.
	 */
	private void update(String table, ContentValues values, String where, String[] args) {
		synchronized (_LOCK) {
			try {
				getWritableDatabase().update(table, values, where, args);
			} finally {
				close();
			}
		}
	}

	private void delete(String table) {
		synchronized (_LOCK) {
			try {
				// A null where clause deletes all rows of the table.
				getWritableDatabase().delete(table, null, null);
			} finally {
				close();
			}
		}
	}
}
