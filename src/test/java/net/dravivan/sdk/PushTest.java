/*
 * Tests GCM push. Start registers through GCMRegistrar and reports the registration id to the
 * server. A message delivered by GcmStandIn and run by pump becomes a notification. Its title and
 * text are split from a %title% string, comma flags choose its defaults, and a tap opens the
 * stored activity or else MainActivity. A pushed parameter can be read only once. Registering
 * fails when PushReceiver is disabled, and unregist empties the key and the registration id.
 */
package net.dravivan.sdk;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gcm.GCMRegistrar;

import org.junit.Test;

import standin.GcmStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends SdkTestBase {

	@Test
	public void startRegistersDeviceWithServer() throws Exception {
		assertTrue(start(AppC.API.PUSH));
		await(() -> AppC.Push_2.isRegist());

		// The push key comes from start's reply, and the registration id obtained with it is what
		// the server records for this token.
		assertEquals("123456789012", Preference.getPushKey(app));
		assertEquals(GCMRegistrar.getRegistrationId(app), server.getPushDevice(token()));
		assertTrue(GCMRegistrar.getRegistrationId(app).startsWith("reg-"));
	}

	@Test
	public void messageShowsNotificationAndKeepsParameterOnce() throws Exception {
		// Only on is called, not start: the activity and icon it records are enough for a message
		// to be shown.
		new AppC(app).on(AppC.API.PUSH, AppActivity.class, android.R.drawable.sym_def_app_icon);

		// Sale%title%Two for one splits into title and text. With 1,0,1, only DEFAULT_SOUND and
		// DEFAULT_LIGHTS are set. id%3D7 is the URL-encoded id=7.
		GcmStandIn.sendMessage(app, "Sale%title%Two for one", "1,0,1", "id%3D7");
		GcmStandIn.pump(app);

		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(manager).size());
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("Sale", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Two for one", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS, notification.defaults);
		assertEquals(AppActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

		AppC.PUSH push = new AppC.PUSH();
		// getParam returns the decoded parameter once, then an empty string.
		assertEquals("id=7", push.getParam());
		assertEquals("", push.getParam());
	}

	@Test
	public void messageWithoutStoredActivityOpensMainActivity() throws Exception {
		// Only the icon is stored. With no activity recorded, the notification opens MainActivity,
		// declared at the end of this file.
		Preference.setGCMIconId(app, android.R.drawable.sym_def_app_icon);

		GcmStandIn.sendMessage(app, "News%title%Hello", "0,0,0", "");
		GcmStandIn.pump(app);

		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(MainActivity.class.getName(), shadowOf(shadowOf(manager).getAllNotifications().get(0)
				.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void registerWithoutGcmReceiverFails() throws Exception {
		// With PushReceiver disabled, register reports FAILURE at once, as the check that follows
		// without any await shows.
		app.getPackageManager().setComponentEnabledSetting(new ComponentName(app, PushReceiver.class),
				PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
		final AppC.Status[] status = new AppC.Status[1];

		new Push().register(app, "123456789012", s -> status[0] = s);

		assertEquals(AppC.Status.FAILURE, status[0]);
	}

	@Test
	public void messageWithoutTitleShowsNothing() throws Exception {
		new AppC(app).on(AppC.API.PUSH, AppActivity.class, android.R.drawable.sym_def_app_icon);

		// Text without the %title% separator produces no notification at all.
		GcmStandIn.sendMessage(app, "no title here", "1,1,1", "");
		GcmStandIn.pump(app);

		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(manager).size());
	}

	@Test
	public void unregistClearsKeyAndStatus() throws Exception {
		assertTrue(start(AppC.API.PUSH));
		await(() -> AppC.Push_2.isRegist());

		AppC.Push_2.unregist();
		// pump delivers GCM's unregistration intent, after which the key and the registration id
		// read as empty strings.
		GcmStandIn.pump(app);

		assertFalse(AppC.Push_2.isRegist());
		assertEquals("", Preference.getPushKey(app));
		assertEquals("", GCMRegistrar.getRegistrationId(app));
	}
}

/** The app's launch activity, under the name that PushService falls back to. */
class MainActivity extends android.app.Activity {
}
