package net.dravivan.sdk;

import android.content.Intent;
import android.webkit.WebView;

import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RecoverTest extends SdkTestBase {

	/** Opens the screen that the SDK asked for, as Android would; returns its web view. */
	WebView openScreen(Class<? extends android.app.Activity> screen) {
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		// mWebView is private, so it is read by reflection from the activity built from the SDK's
		// intent.
		return ReflectionHelpers.getField(Robolectric.buildActivity(screen, intent).setup().get(), "mWebView");
	}

	static boolean follow(WebView webView, String url) {
		// True means the SDK took the URL away from the web view.
		return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
	}

	@Test
	public void generateScreenResetsToNewAccount() throws Exception {
		assertTrue(start(AppC.API.DATA_STORE));
		String oldToken = token();
		AppC.DataStore_2.put("save", "level 1");

		AppC.Recover.openGenerate();
		WebView webView = openScreen(RecoverGenerateActivity.class);

		// The generate page URL carries token, inquiryKey and locale, plus an appName that is
		// empty here.
		assertEquals(Const.WEB_RECOVER_GENERATE + "?token=" + oldToken + "&inquiryKey=" + AppC.getInquiryKey()
				+ "&locale=" + Locale.getDefault().getLanguage() + "&appName=", shadowOf(webView).getLastLoadedUrl());
		// Navigation on the page's own address returns false, so the web view keeps loading it.
		assertFalse(follow(webView, Const.WEB_RECOVER_GENERATE + "?step=2"));
		assertTrue(follow(webView, "https://elsewhere.example/page"));
		assertEquals("https://elsewhere.example/page", shadowOf(app).getNextStartedActivity().getDataString());
		// The reset link has an empty token. Its outcome arrives later through onReset, hence the
		// await.
		assertTrue(follow(webView, "appcsdk://reset?token="));
		await(() -> app.reset != null);

		assertTrue(app.reset);
		// The token is new and local data is empty, but the old account's data on the server is
		// left as it was.
		assertNotEquals(oldToken, token());
		assertEquals("", AppC.DataStore_2.get("save"));
		assertEquals("level 1", server.getData(oldToken, "save"));
		assertEquals(1, app.closedGenerate);
	}

	@Test
	public void restoreScreenBringsBackOldAccount() throws Exception {
		String oldToken = server.newAccount(MEDIA_KEY);
		server.putData(oldToken, "save", "level 9", 3);
		// The old account holds save at version 3 and a coin count of 42. The coin added by the
		// new account after start must give way to these on restore.
		server.setCount(oldToken, "101", 42, "2026-01-01 00:00:00");
		assertTrue(start(AppC.API.DATA_STORE, AppC.API.ITEM_STORE));
		AppC.ItemStore_2.addItemCount("coin", 1);

		AppC.Recover.openRestore();
		WebView webView = openScreen(RecoverRestoreActivity.class);
		assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith(Const.WEB_RECOVER_RESTORE + "?token=" + token()));
		// Plain http links also leave the web view.
		assertTrue(follow(webView, "http://elsewhere.example/page"));
		assertTrue(follow(webView, "appcsdk://restored?token=" + oldToken));
		await(() -> app.restored != null);

		assertTrue(app.restored);
		assertEquals(oldToken, token());
		assertEquals("level 9", AppC.DataStore_2.get("save"));
		assertEquals(42, AppC.ItemStore_2.getItemCount("coin"));

		assertTrue(follow(webView, "appcsdk://close"));
		assertEquals(1, app.closedRestore);
	}

	@Test
	public void confirmRestoredAsksServer() throws Exception {
		assertTrue(start());

		AppC.Recover.confirmRestored();

		// Only the request is checked: the server must receive a GET on the isRestored path.
		await(() -> server.requests().contains("GET /sdk/recover/isRestored"));
	}
}
