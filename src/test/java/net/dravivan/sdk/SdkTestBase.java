/*
 * Tests build on this class. start turns on APIs and waits for the app's onStarted, and token
 * reads the stored token. await and settle pump the main looper and GCM delivery, so callbacks
 * that the SDK's worker threads post can run on the test thread.
 */
package net.dravivan.sdk;

import android.app.Activity;
import android.os.Looper;

import java.util.EnumSet;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import standin.GcmStandIn;
import standin.ServerStandIn;

import static org.robolectric.Shadows.shadowOf;

/** Starts each test with a fresh app activity, the SDK's statics reset and the server emptied. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

	static final String MEDIA_KEY = "example-media-key";

	/** The app's activity: records what the SDK calls back. */
	public static class AppActivity extends Activity implements AppC.OnStartedListener,
			AppC.OnItemStoreViewListener, AppC.OnRecoverViewListener, AppC.OnRecoverListener {
		/**
		 * Boxed Booleans, so null means not yet called. They are volatile because await polls them
		 * in a loop.
		 */
		volatile Boolean started, restored, reset;
		volatile int startedCalls, closedStore, closedGenerate, closedRestore;

		public void onStarted(boolean ok) { started = ok; startedCalls++; }
		public void onRestored(boolean ok) { restored = ok; }
		public void onReset(boolean ok) { reset = ok; }
		public void onClosedView() { closedStore++; }
		public void onClosedGenerateView() { closedGenerate++; }
		public void onClosedRestoreView() { closedRestore++; }
	}

	ServerStandIn server;
	AppActivity app;

	@Before
	public void resetSdk() {
		// Runs before the fields below are cleared, while the previous test's APIs are still
		// registered.
		ReflectionHelpers.callStaticMethod(AppC.class, "cancelAPIs");
		ReflectionHelpers.setStaticField(AppC.class, "sAPIs", EnumSet.noneOf(AppC.API.class));
		AppC.Push_2 = null;
		AppC.DataStore_2 = null;
		AppC.ItemStore_2 = null;
		Init.sStatus = AppC.Status.NONE;
		DataStore.sStatus = AppC.Status.NONE;
		ItemStore.sStatus = AppC.Status.NONE;
		ItemStore.resetFlg = false;
		Push.sStatus = null;
		// Clearing the cached key keeps start from succeeding without setMediaKey; StartTest's
		// no-key test depends on this.
		ReflectionHelpers.setStaticField(Preference.class, "sMediaKey", null);

		// One server is shared by all tests, so it must be reset for request lists and accounts to
		// start empty.
		server = ServerStandIn.shared();
		server.reset();
		app = Robolectric.buildActivity(AppActivity.class).setup().get();
	}

	/** Starts the SDK with the given APIs and waits for onStarted. */
	boolean start(AppC.API... apis) throws InterruptedException {
		AppC appC = new AppC(app).setMediaKey(MEDIA_KEY);
		for (AppC.API api : apis) {
			// Only PUSH takes an activity and a notification icon.
			if (api == AppC.API.PUSH) appC.on(api, AppActivity.class, android.R.drawable.sym_def_app_icon);
			else appC.on(api);
		}
		appC.start();
		await(() -> app.started != null);
		// Unboxing is safe here because await returned only after onStarted set the value.
		return app.started;
	}

	String token() {
		return Preference.getToken(app);
	}

	/** Runs the host's part (main looper, GCM, started services) until the condition holds. */
	void await(BooleanSupplier condition) throws InterruptedException {
		// The limit is 20 seconds. Each round delivers pending GCM intents, runs the main looper's
		// queued tasks, and sleeps 20 ms.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in time");
			GcmStandIn.pump(app);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** Lets the worker threads started so far finish their requests. */
	void settle() throws InterruptedException {
		int seen = -1;
		// Loops until a 300 ms pause brings no new request, idling the main looper each round so
		// posted callbacks can start further requests.
		while (seen != server.requests().size()) {
			seen = server.requests().size();
			Thread.sleep(300);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
