/*
 * Robolectric tests that drive the SDK through the app's menu screen against a local stub server
 * provided by TestBase. They check what the server received and what the local store holds. Walls
 * are opened through the manager's show and read back by reflection into their private layout.
 * Asynchronous work is settled by idle() or by polling with waitFor. The push test installs the
 * services package, runs the intent service by hand and plays both registration and incoming
 * messages. The expectations rest on the stub serving two notifications, 101 and 102, both unread
 * at the start.
 */
package com.norvinex.appbooster.jar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.norvinex.appbooster.jar.push.af_GCMBaseIntentService;
import com.norvinex.appbooster.jar.push.af_PushManager;
import com.norvinex.appbooster.jar.tools.af_Network;
import com.norvinex.appbooster.jar.tools.af_db;
import com.norvinex.appbooster.jar.xml.af_xml_notificationswall;
import com.obsabex.oddworld.abe.gamespeak.HelloAbe;
import com.obsabex.oddworld.abe.gamespeak.TestBase;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.OpenUDID.OpenUDID_manager;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import server.AppBoosterServer;

/** The SDK against the replacement server: wall, feedback, bar, push, network. */
public class SdkTest extends TestBase {

	/** The app's push service, as an app using the SDK writes it. */
	public static class PushService extends af_GCMBaseIntentService {
		/**
		 * Hands the SDK token and the SDK's sender id to the base service.
		 */
		public PushService() {
			super("YOUR_API_KEY", af_PushManager.NORVINEX_SENDER_ID);
		}

		@Override
		protected void onMessage(Context context, Intent intent) {
			// Delegates to the SDK, naming HelloAbe as the activity the notification opens and a
			// stock chat icon.
			af_PushManager.onMessage(context, intent, HelloAbe.class, null, android.R.drawable.stat_notify_chat);
		}

		/**
		 * Exposes the protected onHandleIntent, so a test can run an intent synchronously on its
		 * own thread.
		 */
		void handle(Intent intent) {
			onHandleIntent(intent);
		}
	}

	private static af_xml_notificationswall view(af_NotificationsWall wall) {
		// Reads the wall's private layout field by name; renaming mWallLayout breaks every test.
		return ReflectionHelpers.getField(wall, "mWallLayout");
	}

	private static String url(String path) {
		return serverUrl + "/ws/sdk/generic/v1/" + path;
	}

	private static String udid() {
		return OpenUDID_manager.getOpenUDID();
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls at most 100 times, 50 ms apart, about 5 seconds in all, then fails unless the
		// condition holds.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(done.getAsBoolean());
	}

	/** Starts the menu screen after its first run, so that no wall opens by itself. */
	private HelloAbe startMenu() {
		// everUsed together with lastUsedVersion 21 marks the first run as done.
		app.getSharedPreferences("AbeSettings", 0).edit().putBoolean("everUsed", true).putInt("lastUsedVersion", 21).commit();
		return launch(HelloAbe.class);
	}

	private af_NotificationsWall openWall(HelloAbe a, boolean feedback) {
		af_NotificationsManager.getInstance().show(a, feedback);
		// The wall must be the dialog that dialog() returns right after show.
		return (af_NotificationsWall) dialog();
	}

	@Test
	public void wallListsOpensMarksReadAndSendsEventsOnClose() {
		HelloAbe a = startMenu();
		af_NotificationsWall wall = openWall(a, false);
		af_xml_notificationswall v = view(wall);
		// Makes the list build its rows, so getView runs and records SHOWN for both notifications.
		shadowOf(v.lv).populateItems();
		assertEquals(2, v.lv.getChildCount());
		// Row 0 is 102, since the store lists the newest id first.
		v.lv.getChildAt(0).performClick();
		assertEquals(1, v.vs.getDisplayedChild());
		// The link's placeholders are filled with the notification id and the device id.
		assertEquals(url("notification.php?nid=102&did=" + udid()), shadowOf(v.wv).getLastLoadedUrl());
		assertTrue(af_db.getDBSync(a).getNotificationById(a, 102).read);
		assertFalse(af_db.getDBSync(a).getNotificationById(a, 101).read);
		v.tv_back.performClick();
		assertEquals(0, v.vs.getDisplayedChild());
		// Only 101 is still unread after 102 was opened.
		assertEquals("Notifications (1)", v.tv_notifications.getText().toString());
		v.tv_clear.performClick();
		assertTrue(af_db.getDBSync(a).getNotificationById(a, 101).read);
		// Mark all read leaves nothing unread, and the label's count follows.
		assertEquals("Mark all read (0)", v.tv_clear.getText().toString());

		// Taking the count first limits the check to the events that close sends.
		int before = server.events.size();
		v.tv_close.performClick();
		assertFalse(wall.isShowing());
		Set<String> sent = new HashSet<String>();
		for (JSONObject e : server.events.subList(before, server.events.size())) {
			// Keys have the form id:code. Wall events have no id, which gives :4 and :5, and a set
			// ignores their order.
			sent.add(e.optString("id") + ":" + e.optString("e"));
		}
		assertEquals(new HashSet<String>(java.util.Arrays.asList(":4", "101:1", "102:1", "102:2", ":5")), sent);
		// A successful send empties both the stored events and the adapter's printables.
		assertTrue(af_db.getDBSync(a).getEvents().isEmpty());
		assertTrue(af_NotificationsManager.getInstance().getAdapter().getPrintables().isEmpty());
	}

	@Test
	public void feedbackLoadsTheFormAndThePageReachesTheWall() {
		HelloAbe a = startMenu();
		af_NotificationsWall wall = openWall(a, false);
		af_xml_notificationswall v = view(wall);
		v.tv_send.performClick();
		// The form link carries the SDK token and the device id.
		String form = url("feedback/feedbackForm.php?t=YOUR_API_KEY&did=" + udid());
		assertEquals(form, shadowOf(v.wv).getLastLoadedUrl());
		assertEquals("Send feedback", v.tv_notifications.getText().toString());
		// The button strip is hidden while the form shows.
		assertEquals(View.GONE, v.bvs.getVisibility());
		af_NotificationsWall.JavaScriptInterface page = (af_NotificationsWall.JavaScriptInterface) shadowOf(v.wv)
				.getJavascriptInterface("Android");
		// Calls from the page are posted, so idle() runs them before the check.
		page.refresh();
		idle();
		assertEquals(1, shadowOf(v.wv).getReloadInvocations());
		// On a wall opened on its list, the page's close returns to the list and leaves the wall
		// open.
		page.close();
		idle();
		assertEquals(0, v.vs.getDisplayedChild());
		assertTrue(wall.isShowing());

		// On a wall opened straight on the form, the page's close dismisses the whole wall.
		af_NotificationsWall forced = openWall(a, true);
		assertEquals(form, shadowOf(view(forced).wv).getLastLoadedUrl());
		((af_NotificationsWall.JavaScriptInterface) shadowOf(view(forced).wv).getJavascriptInterface("Android")).close();
		idle();
		assertFalse(forced.isShowing());

		// Without the server property, the SDK falls back to its own secure host.
		System.clearProperty("appbooster.server");
		assertTrue(shadowOf(view(openWall(a, true)).wv).getLastLoadedUrl().startsWith("https://"));
		shadowOf(app).checkActivities(true);
		// With activity checks on, the store link still returns true, so the web view client takes
		// it over instead of loading it.
		assertTrue(shadowOf(v.wv).getWebViewClient().shouldOverrideUrlLoading(v.wv, "market://details?id=x"));
	}

	@Test
	public void barShowsTheUnreadCountAndHidesWhileTheWallIsOpen() {
		HelloAbe a = startMenu();
		ViewGroup decor = (ViewGroup) a.getWindow().getDecorView();
		// The bar is the decor view's last child, as start added it.
		TextView bar = (TextView) decor.getChildAt(decor.getChildCount() - 1);
		assertEquals("Notifications: 2 unread", bar.getText().toString());
		assertEquals(View.VISIBLE, bar.getVisibility());
		bar.performClick();
		af_NotificationsWall wall = (af_NotificationsWall) dialog();
		// An open wall hides the bar; closing the wall brings it back.
		assertEquals(View.GONE, bar.getVisibility());
		assertEquals("Notifications (2)", view(wall).tv_notifications.getText().toString());
		assertEquals("Mark all read (2)", view(wall).tv_clear.getText().toString());
		view(wall).tv_close.performClick();
		assertEquals(View.VISIBLE, bar.getVisibility());
	}

	@Test
	public void pushRegistersShowsAMessageAndOpensItOnce() throws Exception {
		PackageInfo gsf = new PackageInfo();
		gsf.packageName = "com.google.android.gsf";
		// Installs the package the push library checks for before it registers.
		shadowOf(app.getPackageManager()).installPackage(gsf);
		PushService service = Robolectric.buildService(PushService.class).create().get();
		af_PushManager.registerDevice("YOUR_API_KEY", app, null, null);
		// Runs the registration intent that registerDevice started.
		service.handle(shadowOf(app).getNextStartedService());
		final String regId = GCMRegistrar.getRegistrationId(app);
		// The token reaches the stub server from another thread, hence the polling.
		waitFor(() -> regId.equals(server.pushTokens.get(udid())));
		final String[] handed = new String[1];
		// With the device already registered, the app's own callback receives the same id. The
		// lambda records it and reports success.
		af_PushManager.registerDevice("YOUR_API_KEY", app, (c, id) -> (handed[0] = id) != null, 60000L);
		assertEquals(regId, handed[0]);
		assertTrue(GCMRegistrar.isRegisteredOnServer(app));

		HelloAbe a = startMenu();
		// A message without ab_notid returns false and posts no notification.
		assertFalse(af_PushManager.onMessage(a, new Intent().putExtra("ab_title", "No id"), HelloAbe.class, null, 0));
		NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
		// 101 is stored locally and 999 is not, so the first opens straight on its page and the
		// second on the list.
		for (String id : new String[] { "101", "999" }) {
			// Title and description arrive URL-encoded; both %20 and + decode to a space.
			service.handle(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("ab_title", "Slig%20news")
					.putExtra("ab_desc", "Hear+them").putExtra("ab_notid", id));
			Notification n = shadowOf(nm).getAllNotifications().get(0);
			assertEquals("Slig news", shadowOf(n).getContentTitle());
			assertEquals("Hear them", shadowOf(n).getContentText());
			Intent open = shadowOf(n.contentIntent).getSavedIntent();
			// Launches the menu screen with the notification's saved intent, as tapping the
			// notification would.
			HelloAbe pushed = Robolectric.buildActivity(HelloAbe.class, open).setup().get();
			// Clearing the shown dialogs makes dialog() return only what onResume opens.
			ShadowDialog.reset();
			af_PushManager.onResume(pushed);
			af_xml_notificationswall v = view((af_NotificationsWall) dialog());
			assertEquals(id.equals("101") ? 1 : 0, v.vs.getDisplayedChild());
			if (id.equals("101")) {
				assertEquals(url("notification.php?nid=101&did=" + udid()), shadowOf(v.wv).getLastLoadedUrl());
			}
			ShadowDialog.reset();
			// A second resume with the same intent opens nothing, so each pushed message opens
			// once.
			af_PushManager.onResume(pushed);
			assertNull(dialog());
		}

		// Unregistering removes the stub server's token for this device once the service runs.
		GCMRegistrar.unregister(app);
		service.handle(shadowOf(app).getNextStartedService());
		waitFor(() -> !server.pushTokens.containsKey(udid()));
		af_PushManager.onDestroy(app);
	}

	@Test
	public void networkCallsReachTheServer() throws Exception {
		// tweakUrl swaps the host for the configured server and fills in the token, the device id,
		// type 3 and id 7.
		assertEquals(serverUrl + "/ws/sdk/x?t=YOUR_API_KEY&did=" + udid() + "&type=3&nid=7", af_Network.tweakUrl(app,
				"http://sdk.norvinex.net/ws/sdk/x?t=[SDKTOKEN]&did=[DID]&type=[TYPE]&nid=[NID]", 7, 3));
		// The stub returns both notifications.
		assertEquals(2, new JSONObject(af_Network.getNotifications(app, "tok", null, true, -1))
				.getJSONArray("notifications").length());
		af_Network.getNotifications("tok", null, false, 1234);
		// The last argument reaches the server as the timestamp parameter.
		assertEquals("1234", server.notificationRequests.get(server.notificationRequests.size() - 1).get("timestamp"));
		// An empty token yields ERROR rather than a list.
		assertEquals("ERROR", af_Network.getNotifications("", "cfg", false, 0));
		assertTrue(af_Network.getRequest(url("notification.php?nid=101")).contains("New: Slig and Scrab screens"));
		// The click call returns the link it was given.
		assertEquals(url("notification.php?nid=102"), af_Network.doGetAppsClick(app, url("notification.php?nid=102")));
		// Sending a push token is acknowledged, and the token is stored under this device id.
		assertEquals("ACK", af_Network.sendPushToken("tok", app, "token-1"));
		assertEquals("token-1", server.pushTokens.get(udid()));
	}

	@Test
	public void unreachableServerKeepsTheListAndTheEvents() {
		HelloAbe a = startMenu();
		AppBoosterServer gone = new AppBoosterServer(new File("stubs/server/notifications.json"));
		// Starting and then stopping a server yields an address nothing listens on.
		String goneUrl = gone.start();
		gone.stop();
		System.setProperty("appbooster.server", goneUrl);
		// A failed download leaves the two stored notifications in the adapter.
		af_NotificationsManager.getInstance().downloadLatestNotifications(a, false);
		assertEquals(2, af_NotificationsManager.getInstance().getAdapter().getCount());
		view(openWall(a, false)).tv_close.performClick();
		// Events that close could not send stay in the store.
		assertFalse(af_db.getDBSync(a).getEvents().isEmpty());
		// getRequest returns null when the server cannot be reached.
		assertNull(af_Network.getRequest(goneUrl + "/ws/sdk/generic/v1/notification.php?nid=101"));
	}
}
