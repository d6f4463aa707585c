/*
 * Drives the item store screen as Android would. The test catches the activity intent the SDK
 * starts from the shadow app, builds it with Robolectric, and waits until the WebView has loaded a
 * URL. BillingStandIn receives its products and owned items before the screen opens, so the
 * screen's billing setup finds them and writes prices into the local DB. The purchase tests then
 * place orders, end them with finishBuy under Purchase.REQUEST_CODE, and check the counts, the
 * page's JavaScript update and the server's logs.
 */
package net.dravivan.sdk;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.google.android.billing.IabHelper;
import com.google.android.billing.IabResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.dravivan.sdk.model.ItemPurchase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import standin.BillingStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ItemStoreScreenTest extends SdkTestBase {

	/**
	 * Set only by openStore, so it is usable only in tests that open the screen through that
	 * method.
	 */
	BillingStandIn billing;

	/** Starts the item store, opens its screen as Android would and waits for the page. */
	ItemStoreActivity openStore() throws Exception {
		assertTrue(start(AppC.API.ITEM_STORE));
		billing = BillingStandIn.install(app);
		// The third argument is the price in millionths of the currency: 120000000 for the
		// displayed ¥120.
		billing.addProduct("coin_100", "¥120", 120000000L, "JPY");
		billing.addProduct("premium_unlock", "¥600", 600000000L, "JPY");
		// This owned product is checked below as a premium count of 1 once setup has run.
		billing.addOwned("premium_unlock");

		AppC.ItemStore_2.openItemStore();
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(ItemStoreActivity.class.getName(), intent.getComponent().getClassName());
		// setup runs the activity through create, start and resume. The page loads later, hence
		// the await that follows.
		ItemStoreActivity store = Robolectric.buildActivity(ItemStoreActivity.class, intent).setup().get();
		await(() -> page(store) != null);
		return store;
	}

	static String page(ItemStoreActivity store) {
		// Reads the private mWebView by reflection. It is null when the screen finished before
		// creating one.
		WebView webView = ReflectionHelpers.getField(store, "mWebView");
		return webView == null ? null : shadowOf(webView).getLastLoadedUrl();
	}

	@Test
	public void storeScreenSetsUpBillingAndServesThePage() throws Exception {
		ItemStoreActivity store = openStore();

		// The expected page URL carries token, inquiry_key, the device language and fixed via and
		// platform values, in that order.
		assertEquals(Const.WEB_ITEM_STORE + "?token=" + token() + "&inquiry_key=" + AppC.getInquiryKey()
				+ "&locale=" + Locale.getDefault().getLanguage() + "&via=cloud&platform=android", page(store));
		ItemPurchase coin100 = new DB(app).findItemPurchaseByProductId("coin_100");
		assertEquals("¥120", coin100.price);
		assertEquals("JPY", coin100.currency);
		assertEquals(1, AppC.ItemStore_2.getItemCount("premium"));

		// editItems takes the page's catalogue JSON and returns it filled in. Coin gets
		// currentCount 10, and billing prices are added both per item and per category.
		String reply = store.editItems(new JSONObject().put("categories", ItemStoreTest.catalogue()).toString());
		JSONArray categories = new JSONObject(reply).getJSONArray("categories");
		assertEquals(10, categories.getJSONObject(0).getInt("currentCount"));
		assertEquals("¥120", categories.getJSONObject(0).getJSONArray("items").getJSONObject(0).getString("price"));
		assertEquals("¥600", categories.getJSONObject(1).getString("price"));

		// moveWeb passes the URL to another activity; the check reads it back from the started
		// intent's data.
		store.moveWeb("https://example.org/help");
		assertEquals("https://example.org/help", shadowOf(store).getNextStartedActivity().getDataString());

		WebView webView = ReflectionHelpers.getField(store, "mWebView");
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "appcsdk://close"));
		assertEquals(1, app.closedStore);
		assertTrue(store.isFinishing());
	}

	@Test
	public void storeClosesWithoutBillingServiceOrViewListener() throws Exception {
		assertTrue(start(AppC.API.ITEM_STORE));
		// With no view listener stored and no billing installed, the screen must finish without
		// ever creating a WebView.
		ReflectionHelpers.setStaticField(AppC.class, "onItemStoreViewListener", null);
		AppC.ItemStore_2.openItemStore();
		ItemStoreActivity store = Robolectric.buildActivity(ItemStoreActivity.class,
				shadowOf(app).getNextStartedActivity()).setup().get();

		await(() -> store.isFinishing());
		assertNull(page(store));
	}

	@Test
	public void buyIsCountedOnlyWhenPaidAndVerified() throws Exception {
		server.setLicensed(MEDIA_KEY, true);
		ItemStoreActivity store = openStore();
		String order = ItemPurchase.toJson(new DB(app).findItemPurchaseByProductId("coin_100")).toString();

		store.orderItem(order);
		await(() -> shadowOf(store).getLastIntentSenderRequest() != null);
		// The first buy is not approved, so it ends unpaid and the coin count must stay at its
		// synced 10.
		billing.finishBuy(store, Purchase.REQUEST_CODE);
		settle();
		assertEquals(10, AppC.ItemStore_2.getItemCount("coin"));

		// The current request is kept so the second order can be recognised when a new
		// intent-sender request replaces it.
		Object cancelled = shadowOf(store).getLastIntentSenderRequest();
		store.orderItem(order);
		await(() -> shadowOf(store).getLastIntentSenderRequest() != cancelled);
		// The second buy is approved: coin_100 adds 100 to 10, giving 110. The page then receives
		// fresh data through a javascript:$.setNativeData URL.
		billing.approveNextBuy();
		billing.finishBuy(store, Purchase.REQUEST_CODE);
		await(() -> page(store).startsWith("javascript:$.setNativeData"));

		assertEquals(110, AppC.ItemStore_2.getItemCount("coin"));
		assertTrue(page(store).contains("\"currentCount\":110"));
		List<String> actions = new ArrayList<>();
		// Five logs are expected: one click and one order per attempt, plus one purchase for the
		// paid attempt. Sorting removes any dependence on arrival order.
		await(() -> server.logs(token()).size() == 5);
		for (JSONObject log : server.logs(token())) actions.add(log.getString("action"));
		actions.sort(null);
		assertEquals(List.of("click", "click", "order", "order", "purchase"), actions);
	}

	@Test
	public void helperHandlesOnlyItsRequestAndVerifiedPurchases() throws Exception {
		assertTrue(start());
		BillingStandIn.install(app).addProduct("coin_100", "¥120", 120000000L, "JPY");
		// A helper built directly with an empty key, outside the screen, to test its request-code
		// and signature checks.
		IabHelper helper = new IabHelper(app, "");
		List<IabResult> results = new ArrayList<>();
		helper.startSetup(results::add);
		await(() -> results.size() == 1);
		assertTrue(results.get(0).isSuccess());

		List<IabResult> bought = new ArrayList<>();
		helper.launchPurchaseFlow(app, "coin_100", 7, (r, p) -> bought.add(r), "");
		// Request code 8 is not the pending 7, so that result is ignored and returns false. A
		// canceled result for 7 is handled and reported as user-cancelled.
		assertFalse(helper.handleActivityResult(8, Activity.RESULT_OK, new Intent()));
		assertTrue(helper.handleActivityResult(7, Activity.RESULT_CANCELED, new Intent()));
		assertEquals(IabHelper.IABHELPER_USER_CANCELLED, bought.get(0).getResponse());

		helper.launchPurchaseFlow(app, "coin_100", 7, (r, p) -> bought.add(r), "");
		// A well-formed OK result with a signature that cannot verify is still handled, but it is
		// reported as VERIFICATION_FAILED.
		Intent forged = new Intent().putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"coin_100\",\"purchaseToken\":\"t\"}")
				.putExtra("INAPP_DATA_SIGNATURE", "forged");
		assertTrue(helper.handleActivityResult(7, Activity.RESULT_OK, forged));
		assertEquals(IabHelper.IABHELPER_VERIFICATION_FAILED, bought.get(1).getResponse());
	}
}
