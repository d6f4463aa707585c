// Stand-in for hosts of GCM: Google's push service (answers REGISTER/UNREGISTER, delivers messages)
// and Android starting the app's services, run under Robolectric.
package standin;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import java.util.UUID;
import java.util.concurrent.ThreadPoolExecutor;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

public final class GcmStandIn {

	private static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

	private GcmStandIn() {
	}

	/** Runs until nothing is left: main-looper work, AsyncTasks, GCM requests, started services. */
	public static void pump(Context context) {
		Application app = (Application) context.getApplicationContext();
		ShadowApplication shadow = Shadows.shadowOf(app);
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		while (true) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadow.getNextStartedService();
			if (intent == null) {
				if (pool.getActiveCount() == 0 && pool.getQueue().isEmpty()) return;
				sleep();
				continue;
			}
			String action = intent.getAction();
			if ("com.google.android.c2dm.intent.REGISTER".equals(action)) {
				// Every REGISTER succeeds at once with a fresh random id, whatever sender is
				// named, unlike GCM, which can also answer with an error such as
				// SERVICE_NOT_AVAILABLE.
				reply(app, new Intent(REGISTRATION).putExtra("registration_id", "reg-" + UUID.randomUUID()));
			} else if ("com.google.android.c2dm.intent.UNREGISTER".equals(action)) {
				reply(app, new Intent(REGISTRATION).putExtra("unregistered", app.getPackageName()));
			} else if (intent.getComponent() != null && app.getPackageName().equals(intent.getComponent().getPackageName())) {
				run(intent);
			}
		}
	}

	/** The push server's message: GCM's RECEIVE broadcast to the app (then call pump). */
	public static void sendMessage(Context context, String message, String opt, String u) {
		reply(context, new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("message", message).putExtra("opt", opt).putExtra("u", u));
	}

	private static void reply(Context context, Intent intent) {
		context.sendBroadcast(intent.addCategory(context.getPackageName()));
	}

	/** Starts the service as Android would, waits for an IntentService's work, then destroys it. */
	private static void run(Intent intent) {
		Class<? extends Service> cls;
		try {
			cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		ServiceController<? extends Service> controller = Robolectric.buildService(cls, intent).create().startCommand(0, 1);
		if (controller.get() instanceof IntentService) {
			Looper looper = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
			Shadows.shadowOf(looper).idle();
		}
		// The service is destroyed after one command, whether or not it called stopSelf, unlike
		// Android, which keeps a started service alive until it stops itself or is stopped.
		controller.destroy();
	}

	private static void sleep() {
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
