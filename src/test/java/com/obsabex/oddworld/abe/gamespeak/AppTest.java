/*
 * Drives HelloAbe, Prefs and the six character screens through the TestBase helpers, and each test
 * follows the same path: launch, then taps on the 640x240 grid or menu clicks, then checks on
 * Robolectric's shadows for started intents, shown dialogs, toasts and the shared sound pool.
 * Settings are written straight into the default SharedPreferences with set, sometimes between two
 * taps on one live activity, so the easter egg test proves that HelloAbe reads the setting at tap
 * time. ShadowDialog keeps its list across launches within a test, so it is reset before any check
 * that expects a fresh dialog or none.
 */
package com.obsabex.oddworld.abe.gamespeak;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Typeface;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvinex.appbooster.jar.af_NotificationsManager;
import com.norvinex.appbooster.jar.af_NotificationsWall;

import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The app from the menu screen: start, menu taps, options, settings, leaving. */
public class AppTest extends TestBase {

	@Test
	public void startShowsMenuAndOpensWallOnFirstRunAndAfterVersionRise() {
		// This runs before any activity is launched, so the token is already in the manager
		// singleton before HelloAbe starts.
		assertEquals("YOUR_API_KEY", af_NotificationsManager.getInstance().sdktoken);
		HelloAbe a = launch(HelloAbe.class);
		assertEquals(21, HelloAbe.app_ver);
		assertEquals("2.1", HelloAbe.app_ver_name);
		assertEquals("Ad", ((TextView) a.findViewById(R.id.adView)).getText().toString());
		// On a first run with no Google Play services package installed, two dialogs show in
		// order: the notifications wall at index 0, then the Play services alert at index 1.
		List<android.app.Dialog> shown = ShadowDialog.getShownDialogs();
		assertTrue(shown.get(0) instanceof af_NotificationsWall);
		assertTrue(shadowOf((AlertDialog) shown.get(1)).getMessage().toString().contains("Google Play services"));

		// The reset clears the dialog list. With com.google.android.gms installed and the version
		// already recorded by the first launch, a second launch shows nothing at all.
		ShadowDialog.reset();
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		shadowOf(app.getPackageManager()).installPackage(gms);
		launch(HelloAbe.class);
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());

		// Storing 20 as the last used version, below app_ver 21, counts as a version rise, so the
		// next launch opens the wall again.
		app.getSharedPreferences("AbeSettings", Context.MODE_PRIVATE).edit().putInt("lastUsedVersion", 20).commit();
		launch(HelloAbe.class);
		assertTrue(dialog() instanceof af_NotificationsWall);
	}

	@Test
	public void menuBoxesOpenEachScreenAndExitCloses() {
		HelloAbe a = launch(HelloAbe.class);
		// Each {x, y} point pairs by index with the screen in the list below, so {80, 120} must
		// start MudSpeak.
		float[][] boxes = { { 280, 90 }, { 280, 110 }, { 300, 130 }, { 300, 150 }, { 300, 170 }, { 80, 120 } };
		List<Class<?>> screens = Arrays.asList(AbeSpeak.class, SligSpeak.class, GlukkonSpeak.class,
				ScrabSpeak.class, ParamiteSpeak.class, MudSpeak.class);
		for (int i = 0; i < boxes.length; i++) {
			tap(a, boxes[i][0], boxes[i][1]);
			// getNextStartedActivity takes the intent off the queue, so each pass sees only the
			// intent from its own tap.
			assertEquals(screens.get(i).getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		}
		// The box at (550, 215) exits and finishes the menu activity.
		tap(a, 550, 215);
		assertTrue(a.isFinishing());
	}

	@Test
	public void easterEggPlaysOnlyWithItsSettingAndStrayTapsDoNothing() {
		set("easteregg", false);
		HelloAbe a = launch(HelloAbe.class);
		// With the setting off, the egg box at (130, 210) and a point at (600, 40) that hits no
		// box start nothing and play nothing.
		tap(a, 130, 210);
		tap(a, 600, 40);
		assertNull(shadowOf(a).getNextStartedActivity());
		assertFalse(pool().wasResourcePlayed(R.raw.uhuh));
		set("easteregg", true);
		// The same activity plays the sound once the stored setting flips, with no relaunch.
		tap(a, 130, 210);
		assertTrue(pool().wasResourcePlayed(R.raw.uhuh));
	}

	@Test
	public void mainOptions() {
		HelloAbe a = launch(HelloAbe.class);
		shadowOf(a).clickMenuItem(R.id.help);
		AlertDialog help = (AlertDialog) dialog();
		// The title is built from app_ver_name, 2.1 here.
		assertEquals("Gamespeak v2.1", shadowOf(help).getTitle().toString());
		assertTrue(shadowOf(help).getMessage().toString().endsWith(a.getString(R.string.changelog)));

		// Without this reset, dialog() would still return the help dialog, so the wall check below
		// would not prove that the feedback item opened anything.
		ShadowDialog.reset();
		shadowOf(a).clickMenuItem(R.id.mnuFeedback);
		assertTrue(dialog() instanceof af_NotificationsWall);

		shadowOf(a).clickMenuItem(R.id.settings);
		assertEquals(Prefs.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		shadowOf(a).clickMenuItem(R.id.mnuMusic);
		assertEquals(a.getString(R.string.music), ShadowToast.getTextOfLatestToast());

		shadowOf(a).clickMenuItem(R.id.twitter);
		TwitterDialog twitter = (TwitterDialog) dialog();
		// The dialog's own layout is the first child of android.R.id.content. Its child 0 is the
		// title, and child 2 is the button that dismisses the dialog.
		ViewGroup content = (ViewGroup) ((ViewGroup) twitter.findViewById(android.R.id.content)).getChildAt(0);
		TextView title = (TextView) content.getChildAt(0);
		assertEquals(a.getString(R.string.twitfol), title.getText().toString());
		assertEquals(Typeface.createFromAsset(a.getAssets(), "fonts/oddfont.ttf"), title.getTypeface());
		content.getChildAt(2).performClick();
		assertFalse(twitter.isShowing());
	}

	@Test
	public void settingsShowSevenKeysAndGettersFollowTheStore() {
		Prefs p = launch(Prefs.class);
		// Exactly seven preferences are on the screen, and the next three arrays pair with each
		// other by index.
		assertEquals(7, p.getPreferenceScreen().getPreferenceCount());
		String[] keys = { "animation", "framerate", "idleanimation", "entersound", "exitsound", "easteregg", "hiddenkey" };
		// The Prefs getters are static boolean methods of a Context, so they fit
		// Predicate<Context> as method references.
		List<Predicate<Context>> getters = Arrays.asList(Prefs::getAnim, Prefs::getFrameRate, Prefs::getIdleAnim,
				Prefs::getEnterSound, Prefs::getExitSound, Prefs::getEEgg, Prefs::getOverlay);
		boolean[] defaults = { false, false, false, true, true, true, false };
		for (int i = 0; i < keys.length; i++) {
			// The key is the assertion message, so a failure names its setting. The getter and the
			// checkbox must both show the default before the store changes.
			assertEquals(keys[i], defaults[i], getters.get(i).test(app));
			assertEquals(keys[i], defaults[i], ((android.preference.CheckBoxPreference) p.findPreference(keys[i])).isChecked());
			set(keys[i], !defaults[i]);
			// After set flips the value, the getter must return the new one right away, so the
			// getters read the store on each call rather than a cached copy.
			assertEquals(keys[i], !defaults[i], getters.get(i).test(app));
		}
	}

	@Test
	public void characterMenuHelpAndBackToMenu() {
		for (Class<? extends Activity> cls : Arrays.asList(AbeSpeak.class, GlukkonSpeak.class, MudSpeak.class,
				ParamiteSpeak.class, SligSpeak.class, ScrabSpeak.class)) {
			Activity a = launch(cls);
			shadowOf(a).clickMenuItem(R.id.help);
			assertTrue(cls.getName(), shadowOf((AlertDialog) dialog()).getMessage().toString()
					.startsWith(a.getString(R.string.helpdlg)));
			shadowOf(a).clickMenuItem(R.id.characters);
			assertTrue(a.isFinishing());
			// A fresh instance is needed because the characters item has already finished the
			// first one.
			Activity b = launch(cls);
			// Calling onOptionsItemSelected directly with the home id tests the action bar's up
			// button without a real menu.
			b.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
			assertTrue(b.isFinishing());
		}
	}

	@Test
	public void leavingTheMenuSaysGoodbyeOnlyWithExitSound() {
		// An ActivityController is kept so the test can walk the rest of the lifecycle by hand.
		ActivityController<HelloAbe> c = Robolectric.buildActivity(HelloAbe.class).setup();
		c.pause().stop().destroy();
		assertTrue(pool().wasResourcePlayed(R.raw.goodbye));
		set("exitsound", false);
		c = Robolectric.buildActivity(HelloAbe.class).setup();
		pool().clearPlayed();
		c.pause().stop().destroy();
		assertFalse(pool().wasResourcePlayed(R.raw.goodbye));
	}
}
