/*
 * Tests item counts, each kept in a local ItemInfo row with a store time and a send status. A
 * changed count is uploaded on a worker thread, and its row is marked success only when the server
 * accepts it. On start the SDK loads the catalogue from the server and applies queued server add
 * and set operations. Local and server counts are then merged by store time. The last tests call
 * ItemStore and Purchase directly, to interleave changes with uploads and to see how active items
 * filter the catalogue sent to the page.
 */
package net.dravivan.sdk;

import java.util.ArrayList;

import net.dravivan.sdk.model.ItemInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ItemStoreTest extends SdkTestBase {

	@Test
	public void startLoadsCatalogueAndCountsSync() throws Exception {
		server.setLicensed(MEDIA_KEY, true);
		assertTrue(start(AppC.API.ITEM_STORE));

		// After start, the server's catalogue gives two categories and a coin count of 10.
		assertEquals(10, AppC.ItemStore_2.getItemCount("coin"));
		assertEquals(2, AppC.ItemStore_2.getItems().size());
		assertEquals("Premium", AppC.ItemStore_2.getItem("premium").getName());
		// An unknown key gives an empty ItemInfo whose key is an empty string, not null.
		assertEquals("", AppC.ItemStore_2.getItem("nothing").getKey());
		assertTrue(Preference.isLicenseKey(app));

		// addItemCount returns the new total, 10 + 5 = 15, which the server then holds under 101.
		assertEquals(15, AppC.ItemStore_2.addItemCount("coin", 5));
		await(() -> server.getCount(token(), "101") == 15);
		assertEquals(7, AppC.ItemStore_2.setItemCount("premium", 7));
		await(() -> server.getCount(token(), "102") == 7);
		// An empty list of no rows means every changed count has been uploaded and accepted.
		await(() -> new DB(app).findItemInfosBySendStatus("no").isEmpty());

		AppC.ItemStore_2.removeItems();
		assertEquals(0, AppC.ItemStore_2.getItems().size());
	}

	@Test
	public void initKeepsLocalCountOnlyWhenNewerThanServer() throws Exception {
		assertTrue(start(AppC.API.ITEM_STORE));
		AppC.ItemStore_2.setItemCount("coin", 3);
		AppC.ItemStore_2.setItemCount("premium", 3);
		await(() -> new DB(app).findItemInfosBySendStatus("no").isEmpty());
		settle();
		// On the server, 101 is stamped older than the local change and 102 newer. Init must
		// therefore keep the local 3 for coin and take 99 for premium.
		server.setCount(token(), "101", 99, "2000-01-01 00:00:00");
		server.setCount(token(), "102", 99, "2999-01-01 00:00:00");

		// Resetting sStatus lets init run again in the same process; its callback receives the
		// resulting status.
		ItemStore.sStatus = AppC.Status.NONE;
		final AppC.Status[] status = new AppC.Status[1];
		new ItemStore().init(app, s -> status[0] = s);
		await(() -> status[0] != null);

		assertEquals(AppC.Status.SUCCESS, status[0]);
		assertEquals(3, AppC.ItemStore_2.getItemCount("coin"));
		assertEquals(99, AppC.ItemStore_2.getItemCount("premium"));
	}

	@Test
	public void serverOpsAddAndSetCounts() throws Exception {
		String token = server.newAccount(MEDIA_KEY);
		Preference.setToken(app, token);
		// Operations queued on the server before start: add 5 to coin's 10 to give 15, and set
		// premium to 1. Both results are uploaded back afterwards.
		server.queueOp(token, "coin", "add", 5);
		server.queueOp(token, "premium", "set", 1);

		assertTrue(start(AppC.API.ITEM_STORE));

		assertEquals(15, AppC.ItemStore_2.getItemCount("coin"));
		assertEquals(1, AppC.ItemStore_2.getItemCount("premium"));
		await(() -> server.getCount(token, "101") == 15 && server.getCount(token, "102") == 1);
	}

	@Test
	public void addClampsAtZeroAndSetDoesNot() throws Exception {
		assertTrue(start(AppC.API.ITEM_STORE));

		// add clamps at zero, so 10 - 100 gives 0, not -90. set stores -3 as given, and an unknown
		// category gives 0.
		assertEquals(0, AppC.ItemStore_2.addItemCount("coin", -100));
		assertEquals(-3, AppC.ItemStore_2.setItemCount("premium", -3));
		assertEquals(0, AppC.ItemStore_2.addItemCount("nothing", 1));
	}

	@Test
	public void sendItemsMarksOnlyAcceptedRows() throws Exception {
		assertTrue(start(AppC.API.ITEM_STORE));
		DB db = new DB(app);
		// This row's category is unknown to the server. After the coin upload, only the accepted
		// coin row becomes success, while this one stays no.
		db.createItemInfo(new ItemInfo("999", "unknown", "Unknown", 1, "2026-01-01 00:00:00", "no"));

		AppC.ItemStore_2.addItemCount("coin", 1);

		await(() -> "success".equals(db.findItemInfoByKey("coin").sendStatus));
		settle();
		assertEquals("no", db.findItemInfoByKey("unknown").sendStatus);
	}

	@Test
	public void countChangedDuringUploadIsKeptAndSentAgain() throws Exception {
		assertTrue(start(AppC.API.ITEM_STORE));
		ItemStore itemStore = new ItemStore();
		itemStore.addItemCount(app, "coin", 5, false);
		// A snapshot of the pending rows, taken while coin is 15 and before the next change raises
		// it to 16.
		ArrayList<ItemInfo> inFlight = new DB(app).findItemInfosBySendStatus("no");

		itemStore.addItemCount(app, "coin", 1, false);
		// Sending the stale snapshot must leave the row at no, because it changed meanwhile. Only
		// a fresh sendItems uploads 16.
		itemStore.sendItems(app, inFlight);
		settle();

		assertEquals(16, AppC.ItemStore_2.getItemCount("coin"));
		assertEquals("no", new DB(app).findItemInfoByKey("coin").sendStatus);
		itemStore.sendItems(app);
		await(() -> server.getCount(token(), "101") == 16);
	}

	@Test
	public void activeItemsLimitWhatTheStorePageGets() throws Exception {
		assertTrue(start(AppC.API.ITEM_STORE));
		JSONObject query = new JSONObject().put("categories", catalogue());
		Purchase purchase = new Purchase(app);

		// With no active items set, editItems returns both catalogue categories.
		JSONArray all = new JSONObject(purchase.editItems(app, query.toString())).getJSONArray("categories");
		assertEquals(2, all.length());

		// After this call, only the coin category remains, holding only coin_100. Its currentCount
		// is filled from the local 10.
		AppC.ItemStore_2.setActiveItems("coin", "coin_100");
		JSONArray active = new JSONObject(purchase.editItems(app, query.toString())).getJSONArray("categories");

		assertEquals(1, active.length());
		JSONObject coin = active.getJSONObject(0);
		assertEquals("coin", coin.getString("categoryKey"));
		assertEquals(10, coin.getInt("currentCount"));
		assertEquals(1, coin.getJSONArray("items").length());
		assertEquals("coin_100", coin.getJSONArray("items").getJSONObject(0).getString("productID"));
	}

	/** The categories as the store page sends them: the server's catalogue. */
	static JSONArray catalogue() throws Exception {
		// Reads the catalogue resource as UTF-8 and blanks each category's currentCount and
		// storeTime. Any filled values in a reply therefore come from the SDK.
		JSONArray categories = new JSONObject(new String(SdkTestBase.class.getResourceAsStream(
				"/standin/catalogue.json").readAllBytes(), "UTF-8")).getJSONArray("categories");
		for (int i = 0; i < categories.length(); i++) {
			categories.getJSONObject(i).put("currentCount", 0).put("storeTime", "");
		}
		return categories;
	}
}
