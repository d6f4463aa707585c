/*
 * Checks how the data store writes values to local DB rows first and then uploads them on worker
 * threads. Each test compares a row's state and version with the copy the test server holds. Most
 * tests go through AppC.DataStore_2 after start. Some build a fresh DataStore so that setData and
 * sendDatas can be interleaved by hand. Uploads finish off the test thread, so results are awaited
 * or settled through SdkTestBase rather than checked at once.
 */
package net.dravivan.sdk;

import net.dravivan.sdk.model.Data;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class DataStoreTest extends SdkTestBase {

	@Test
	public void putSavesLocallyAndUploads() throws Exception {
		assertTrue(start(AppC.API.DATA_STORE));

		assertTrue(AppC.DataStore_2.put("greeting", "hello"));
		assertEquals("hello", AppC.DataStore_2.get("greeting"));
		await(() -> "hello".equals(server.getData(token(), "greeting")));
		// The row becomes STATE_SYNCED only once the upload is answered, so it is awaited rather
		// than checked right after put.
		await(() -> new DB(app).findDataByKey("greeting").state == Data.STATE_SYNCED);
		assertEquals(1, new DB(app).findDataByKey("greeting").ver);

		AppC.DataStore_2.removes();
		// After removes, a missing key reads as an empty string, not null.
		assertEquals("", AppC.DataStore_2.get("greeting"));
	}

	@Test
	public void startPullsServerCopyOnlyWithHigherVersion() throws Exception {
		String token = server.newAccount(MEDIA_KEY);
		Preference.setToken(app, token);
		// Cases traced: for newer, server version 3 beats local synced version 2. For same, equal
		// versions of 2 keep the local value. For fresh, a key absent locally takes the server's
		// copy.
		server.putData(token, "newer", "server", 3);
		server.putData(token, "same", "server", 2);
		server.putData(token, "fresh", "server", 1);
		DB db = new DB(app);
		db.createData(new Data("newer", "local", 2, Data.STATE_SYNCED));
		db.createData(new Data("same", "local", 2, Data.STATE_INIT));

		assertTrue(start(AppC.API.DATA_STORE));

		assertEquals("server", AppC.DataStore_2.get("newer"));
		assertEquals("local", AppC.DataStore_2.get("same"));
		assertEquals("server", AppC.DataStore_2.get("fresh"));
	}

	@Test
	public void refusedUploadPullsServerCopy() throws Exception {
		assertTrue(start(AppC.API.DATA_STORE));
		// The server already holds version 5 of this key, so the later put is refused. The client
		// must then adopt the server's value and version.
		server.putData(token(), "score", "server", 5);

		AppC.DataStore_2.put("score", "mine");

		await(() -> "server".equals(AppC.DataStore_2.get("score")));
		assertEquals(5, new DB(app).findDataByKey("score").ver);
		assertEquals("server", server.getData(token(), "score"));
	}

	@Test
	public void valueChangedDuringUploadIsKeptAndSentAgain() throws Exception {
		assertTrue(start(AppC.API.DATA_STORE));
		// A separate DataStore lets the test change a value between sending it and the server's
		// answer.
		DataStore dataStore = new DataStore();
		synchronized (server) { // the server answers the upload only after the second change
			dataStore.setData(app, "save", "level 1");
			dataStore.sendDatas(app);
			dataStore.setData(app, "save", "level 2");
		}
		settle();

		// The change made mid-upload survives, and the row stays STATE_INIT. Only the next sends
		// delivers level 2.
		assertEquals("level 2", AppC.DataStore_2.get("save"));
		assertEquals(Data.STATE_INIT, new DB(app).findDataByKey("save").state);
		AppC.DataStore_2.sends();
		await(() -> "level 2".equals(server.getData(token(), "save")));
	}

	@Test
	public void withoutTokenNothingIsSent() throws Exception {
		DataStore dataStore = new DataStore();
		dataStore.setData(app, "offline", "value");

		dataStore.sendDatas(app);
		// A fixed sleep is used instead of await because the check is that no request ever
		// appears.
		Thread.sleep(500);

		assertTrue(server.requests().isEmpty());
		assertEquals(Data.STATE_INIT, new DB(app).findDataByKey("offline").state);
	}

	@Test
	public void putRefusesLongKeyOrValue() throws Exception {
		assertTrue(start(AppC.API.DATA_STORE));
		// Worked limits: a 101-character key and a 501-character value are refused, while 100 and
		// 500 characters are accepted.
		String key = new String(new char[101]).replace('\0', 'k');
		String value = new String(new char[501]).replace('\0', 'v');

		assertFalse(AppC.DataStore_2.put(key, "v"));
		assertFalse(AppC.DataStore_2.put("k", value));
		assertTrue(AppC.DataStore_2.put(key.substring(1), value.substring(1)));
		assertEquals(value.substring(1), AppC.DataStore_2.get(key.substring(1)));
		// The refused put for k stored nothing, so get gives an empty string.
		assertEquals("", AppC.DataStore_2.get("k"));
	}
}
