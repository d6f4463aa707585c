/*
 * On creation, starts AppC with the media key and the data store, item store and push APIs, then
 * keeps the result passed to onStarted.
 */
package net.dravivan.example;

import android.app.Activity;
import android.os.Bundle;

import net.dravivan.sdk.AppC;

/**
 * An app's activity that uses the SDK: it starts the data store, the item store and push.
 */
public class ExampleActivity extends Activity implements AppC.OnStartedListener {

	/**
	 * Not final, because onCreate reads it and ExampleRun changes it before building a second
	 * activity.
	 */
	static String mediaKey = "example-media-key";
	/**
	 * Stays null until onStarted runs, so a poller can tell not-yet from a false result.
	 */
	volatile Boolean started;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new AppC(this)
				.setMediaKey(mediaKey)
				.on(AppC.API.DATA_STORE)
				.on(AppC.API.ITEM_STORE)
				.on(AppC.API.PUSH, ExampleActivity.class, android.R.drawable.sym_def_app_icon)
				.start();
	}

	@Override
	public void onStarted(boolean isSuccess) {
		started = isSuccess;
	}
}
