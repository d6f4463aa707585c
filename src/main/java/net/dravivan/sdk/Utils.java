/*
 * Package helpers that move work off the main thread, post results back onto it, and stamp the
 * local time.
 */
package net.dravivan.sdk;

import android.os.Handler;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class Utils {

	/**
	 * Runs the task on a new worker thread, for network and database work.
	 */
	static void connThread(Runnable runnable) {
		new Thread(runnable).start();
	}

	/**
	 * Posts the task to the main thread.
	 */
	static void uiThread(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	/**
	 * Local time as "yyyy-MM-dd HH:mm:ss", which sorts as text like the server's storeTime.
	 */
	static String getDatetime() {
		// A new formatter is built on every call because SimpleDateFormat is not thread-safe and
		// several worker threads call this.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	}
}
