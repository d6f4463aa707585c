package net.dravivan.sdk;

import net.dravivan.sdk.model.Data;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class StartTest extends SdkTestBase {

	@Test
	public void startStoresTokenAndInquiryKeyAndStartsApis() throws Exception {
		assertTrue(start(AppC.API.DATA_STORE));

		assertNotEquals("", token());
		assertEquals(token(), server.tokenOf(AppC.getInquiryKey()));
		assertEquals(AppC.Status.SUCCESS, DataStore.sStatus);
	}

	@Test
	public void noMediaKeyFailsWithoutRequest() throws Exception {
		new AppC(app).on(AppC.API.DATA_STORE).start();
		await(() -> app.started != null);

		assertFalse(app.started);
		assertTrue(server.requests().isEmpty());
	}

	@Test
	public void refusedKeyIncompleteReplyOrUnreachableServerFails() throws Exception {
		new AppC(app).setMediaKey("unknown-media-key").start();
		await(() -> app.started != null);
		assertFalse(app.started);

		app.started = null;
		server.dropFromInitReply("pushKey");
		assertFalse(start(AppC.API.DATA_STORE));

		app.started = null;
		server.setOffline(true);
		assertFalse(start(AppC.API.DATA_STORE));
	}

	@Test
	public void newPushKeyOrAppVersionResetsGcmStatus() throws Exception {
		Preference.setPushKey(app, "123456789012");
		Preference.setAppVer(app, "0.9");
		Preference.setGCMStatus(app, "1");
		assertTrue(start());
		assertEquals("0", Preference.getGCMStatus(app));

		Preference.setGCMStatus(app, "1");
		Init.sStatus = AppC.Status.NONE;
		app.started = null;
		assertTrue(start());
		assertEquals("1", Preference.getGCMStatus(app));

		Preference.setPushKey(app, "old-key");
		Init.sStatus = AppC.Status.NONE;
		app.started = null;
		assertTrue(start());
		assertEquals("0", Preference.getGCMStatus(app));
		assertEquals("123456789012", Preference.getPushKey(app));
	}

	@Test
	public void finishSendsPendingData() throws Exception {
		assertTrue(start(AppC.API.DATA_STORE));
		String token = token();
		new DB(app).createData(new Data("pending", "value"));

		new AppC(app).finish();
		await(() -> AppC.getInquiryKey().isEmpty());

		assertEquals("value", server.getData(token, "pending"));
		assertEquals(AppC.Status.NONE, DataStore.sStatus);

		assertEquals(Data.STATE_SYNCED, new DB(app).findDataByKey("pending").state);
	}
}
