package net.dravivan.sdk;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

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

		assertEquals("123456789012", Preference.getPushKey(app));
		assertEquals(GCMRegistrar.getRegistrationId(app), server.getPushDevice(token()));
		assertTrue(GCMRegistrar.getRegistrationId(app).startsWith("reg-"));
	}

	@Test
	public void messageShowsNotificationAndKeepsParameterOnce() throws Exception {
		new AppC(app).on(AppC.API.PUSH, AppActivity.class, android.R.drawable.sym_def_app_icon);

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
		assertEquals("id=7", push.getParam());
		assertEquals("", push.getParam());
	}

	@Test
	public void messageWithoutTitleShowsNothing() throws Exception {
		new AppC(app).on(AppC.API.PUSH, AppActivity.class, android.R.drawable.sym_def_app_icon);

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
		GcmStandIn.pump(app);

		assertFalse(AppC.Push_2.isRegist());
		assertEquals("", Preference.getPushKey(app));
		assertEquals("", GCMRegistrar.getRegistrationId(app));
	}
}
