/*
 * Drives one SDK session end to end. It builds the activity, waits for start and push
 * registration, writes a value and waits until ServerStandIn holds it, then reads and adds item
 * counts. Finally it finishes AppC and restarts with a different media key. Every wait goes
 * through waitFor, which polls a condition while giving GcmStandIn and the main looper a turn, and
 * fails after twenty seconds.
 */
package net.dravivan.example;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import net.dravivan.sdk.AppC;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.GcmStandIn;
import standin.ServerStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs ExampleActivity under Robolectric against the server and GCM stand-ins, doing the host's
 * part (the main looper, GCM's answers), and prints what the SDK returned.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

	@Test
	public void run() throws Exception {
		ServerStandIn server = ServerStandIn.shared();

		ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		// Either true or false ends this wait, since only null means the callback has not run.
		waitFor(activity, () -> activity.started != null);
		System.out.println("onStarted(" + activity.started + ")");
		waitFor(activity, () -> AppC.Push_2.isRegist());
		System.out.println("push registered: " + AppC.Push_2.isRegist());

		AppC.DataStore_2.put("greeting", "hello");
		// tokenOf maps the inquiry key to the token under which getData looks values up.
		String token = server.tokenOf(AppC.getInquiryKey());
		waitFor(activity, () -> "hello".equals(server.getData(token, "greeting")));
		System.out.println("greeting after sync: " + AppC.DataStore_2.get("greeting")
				+ " (server: " + server.getData(token, "greeting") + ")");

		System.out.println("coin count from the catalogue: " + AppC.ItemStore_2.getItemCount("coin"));
		System.out.println("coin count after adding 5: " + AppC.ItemStore_2.addItemCount("coin", 5));

		// the app ends, then starts again with a media key that the server doesn't know
		new AppC(activity).finish();
		// The second start begins only once the inquiry key reads empty, so it starts from a
		// finished state.
		waitFor(activity, () -> AppC.getInquiryKey().isEmpty());
		// Set before the second activity is built, since its onCreate reads mediaKey.
		ExampleActivity.mediaKey = "unknown-media-key";
		ExampleActivity second = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		waitFor(second, () -> second.started != null);
		System.out.println("onStarted(" + second.started + ") with an unknown media key");
	}

	private static void waitFor(ExampleActivity activity, BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			// Each pass lets GcmStandIn and the main looper's queued tasks run while this thread
			// waits, so callbacks posted there can fire.
			GcmStandIn.pump(activity);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
