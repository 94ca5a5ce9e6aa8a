/*
 * A single AppBoosterServer runs per test class; it starts from a JSON file before the first test
 * and stops after the last. Before each test, its URL goes into the appbooster.server system
 * property, AsyncTask work runs on the calling thread, and LegacyMediaStore is registered under
 * the media authority. After each test, the af_db singleton is closed and its sInstance is
 * cleared, so the next test opens a new one. The helpers give subclasses launching, tapping,
 * settings writes and the app's static SoundPool.
 */
package com.obsabex.oddworld.abe.gamespeak;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import com.norvinex.appbooster.jar.tools.af_db;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import server.AppBoosterServer;

/**
 * Runs the app in Robolectric on a 640x240 window, so a tap's pixels are the screens' grid, with
 * the SDK pointed at the replacement server and background tasks run in place.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h240dp")
public abstract class TestBase {
	protected static AppBoosterServer server;
	protected static String serverUrl;
	protected final Application app = RuntimeEnvironment.getApplication();

	@BeforeClass
	public static void startServer() {
		server = new AppBoosterServer(new File("stubs/server/notifications.json"));
		serverUrl = server.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void setUpHost() {
		System.setProperty("appbooster.server", serverUrl);
		// Running the executor as Runnable::run means an AsyncTask's background work finishes
		// inside execute, so the tests need no waiting.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// This is registered again for each test, so onCreate empties the shared rows list each
		// time.
		Robolectric.setupContentProvider(LegacyMediaStore.class, "media");
	}

	@After
	public void closeStore() {
		af_db.getDBSync(app).close();
		// Clearing the field by reflection means getDBSync cannot hand the closed instance to the
		// next test.
		ReflectionHelpers.setStaticField(af_db.class, "sInstance", null);
	}

	protected static <T extends Activity> T launch(Class<T> cls) {
		// setup runs create, start and resume, and the idle then runs whatever those steps posted
		// to the main looper.
		T a = Robolectric.buildActivity(cls).setup().get();
		idle();
		return a;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void tap(Activity a, float x, float y) {
		// Only ACTION_DOWN is sent, with no matching UP, so screens that act on DOWN respond, and
		// a held action such as the chant stays active until a test sends the UP.
		a.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
	}

	protected static ShadowSoundPool pool() {
		// The pool is a static field of HelloAbe, so every screen shares one pool and one played
		// log.
		return shadowOf((SoundPool) ReflectionHelpers.getStaticField(HelloAbe.class, "soundPool"));
	}

	protected void set(String key, boolean value) {
		// commit writes synchronously, so the next read of the store already sees the value.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, value).commit();
	}

	protected static Dialog dialog() {
		// This returns the latest dialog of the whole test, which may be an old one unless
		// ShadowDialog was reset.
		return ShadowDialog.getLatestDialog();
	}

	/** MediaStore as a device of the app's target has it: it takes the file's path (_data). */
	public static class LegacyMediaStore extends ContentProvider {
		/**
		 * The list is static so that tests can read it without a provider instance. Rows are
		 * appended in insert order.
		 */
		public static final List<ContentValues> rows = new ArrayList<ContentValues>();

		public boolean onCreate() {
			rows.clear();
			return true;
		}

		public Uri insert(Uri uri, ContentValues values) {
			rows.add(values);
			// Ids are 1-based positions: the first insert returns the URI with /1 appended, the
			// second /2.
			return ContentUris.withAppendedId(uri, rows.size());
		}

		public String getType(Uri uri) {
			// Subtracting one turns the id back into a list index; an id outside the stored rows
			// throws.
			return rows.get((int) ContentUris.parseId(uri) - 1).getAsString("mime_type");
		}

		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			return null;
		}

		public int update(Uri uri, ContentValues v, String s, String[] a) {
			return 0;
		}

		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}
	}
}
