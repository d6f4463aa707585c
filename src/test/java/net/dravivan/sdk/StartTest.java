/*
 * Tests AppC start and finish against the test server. Start stores a token and an inquiry key. It
 * fails without a media key, on a refused key, on an init reply missing pushKey, or when the
 * server is offline. It also compares the stored push key and app version to decide whether the
 * GCM status resets. finish uploads pending data. A second start must reuse the first init, and a
 * start right after finish must keep its own session.
 */
package net.dravivan.sdk;

import android.app.Activity;
import android.os.Looper;

import net.dravivan.sdk.model.Data;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends SdkTestBase {

	@Test
	public void startStoresTokenAndInquiryKeyAndStartsApis() throws Exception {
		assertTrue(start(AppC.API.DATA_STORE));

		assertNotEquals("", token());
		// The server maps the inquiry key back to the same token.
		assertEquals(token(), server.tokenOf(AppC.getInquiryKey()));
		assertEquals(AppC.Status.SUCCESS, DataStore.sStatus);
	}

	@Test
	public void noMediaKeyFailsWithoutRequest() throws Exception {
		new AppC(app).on(AppC.API.DATA_STORE).start();
		await(() -> app.started != null);

		assertFalse(app.started);
		// Without a media key, the failure is reported before any request is made.
		assertTrue(server.requests().isEmpty());
	}

	@Test
	public void refusedKeyIncompleteReplyOrUnreachableServerFails() throws Exception {
		new AppC(app).setMediaKey("unknown-media-key").start();
		await(() -> app.started != null);
		assertFalse(app.started);

		// started is cleared between attempts so each await waits for a new callback.
		app.started = null;
		server.dropFromInitReply("pushKey");
		assertFalse(start(AppC.API.DATA_STORE));

		app.started = null;
		server.setOffline(true);
		assertFalse(start(AppC.API.DATA_STORE));
	}

	@Test
	public void newPushKeyOrAppVersionResetsGcmStatus() throws Exception {
		// Preset: the same push key the server sends, but a different app version. The version
		// change alone resets the GCM status to 0.
		Preference.setPushKey(app, "123456789012");
		Preference.setAppVer(app, "0.9");
		Preference.setGCMStatus(app, "1");
		assertTrue(start());
		assertEquals("0", Preference.getGCMStatus(app));

		Preference.setGCMStatus(app, "1");
		// Resetting Init.sStatus makes start run init again instead of reusing the first result.
		Init.sStatus = AppC.Status.NONE;
		app.started = null;
		assertTrue(start());
		assertEquals("1", Preference.getGCMStatus(app));

		// Unchanged key and version left the status at 1. A different stored key resets it to 0
		// and is replaced by the server's key.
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
		// finish clears the inquiry key when done, which is what is awaited here.
		await(() -> AppC.getInquiryKey().isEmpty());

		assertEquals("value", server.getData(token, "pending"));
		assertEquals(AppC.Status.NONE, DataStore.sStatus);

		assertEquals(Data.STATE_SYNCED, new DB(app).findDataByKey("pending").state);
	}

	@Test
	public void secondStartReusesInitAndReportsOnce() throws Exception {
		assertTrue(start(AppC.API.DATA_STORE));
		// The request count after the first start; the second start must add none.
		int inits = server.requests().size();
		app.started = null;

		new AppC(app).start();
		Thread.sleep(1500); // the main thread is busy meanwhile, so the timer's checks queue up
		await(() -> app.started != null);
		settle();

		assertTrue(app.started);
		// Each start calls onStarted, so there are two calls in all, with no new init request.
		assertEquals(2, app.startedCalls);
		assertEquals(inits, server.requests().size());
	}

	@Test
	public void startWithoutListenerDoesNotCrash() throws Exception {
		// With no listener, start must still finish and store a token. The sleep and idle then run
		// any queued callbacks.
		ReflectionHelpers.setStaticField(AppC.class, "onStartedListener", null);
		Activity plain = Robolectric.buildActivity(Activity.class).setup().get();

		new AppC(plain).setMediaKey(MEDIA_KEY).on(AppC.API.DATA_STORE).start();
		await(() -> DataStore.sStatus == AppC.Status.SUCCESS);
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();

		assertNotEquals("", token());
	}

	@Test
	public void newStartRightAfterFinishKeepsItsSession() throws Exception {
		assertTrue(start(AppC.API.DATA_STORE));
		// finish's thread is still running when the next start begins. A put after that must still
		// reach the server under the new token.
		new AppC(app).finish();
		Thread.sleep(200);
		app.started = null;
		assertTrue(start(AppC.API.DATA_STORE));

		Thread.sleep(3000); // finish's thread has sent the queue and waited 2 s
		assertTrue(AppC.DataStore_2.put("after", "restart"));
		await(() -> "restart".equals(server.getData(token(), "after")));
	}
}
