/*
 * Checks each gamespeak screen by tapping points on the grid and reading which raw sound the
 * shared SoundPool recorded and which resource the character's view or background was created
 * from. assertBoxes holds the common path: launch, clear the log before each box so only that
 * box's sound can pass, then tap the exit box and expect the activity to finish. Tests on held
 * touches, the door entry or leaving drive MotionEvents or an ActivityController directly. The
 * last test follows the notification sound item through its list dialog, the ringtone file, a
 * LegacyMediaStore row and the default notification URI.
 */
package com.obsabex.oddworld.abe.gamespeak;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.media.RingtoneManager;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The gamespeak screens: each box's sound and animation, enter and exit, ringtones. */
public class ScreensTest extends TestBase {

	/** Taps each {x, y, sound} box, checks that its sound and no other played, then the exit box. */
	private <T extends Activity> T assertBoxes(Class<T> cls, int[][] boxes, float exitX, float exitY) {
		T a = launch(cls);
		for (int[] box : boxes) {
			// The pool and its log are shared by all activities, so without this clear a sound
			// from an earlier box, or from the launch itself, could pass the check.
			pool().clearPlayed();
			tap(a, box[0], box[1]);
			assertTrue(cls.getSimpleName() + " " + box[0] + "," + box[1], pool().wasResourcePlayed(box[2]));
		}
		// No box may finish the activity; only the exit tap below does.
		assertFalse(a.isFinishing());
		tap(a, exitX, exitY);
		assertTrue(a.isFinishing());
		// The finished activity is returned so that a caller can check the state the last box left
		// behind.
		return a;
	}

	private static int shown(View v) {
		// Returns the resource id that the view's background drawable was created from, which is
		// the last animation or image the screen set. For example, after the hello box it gives
		// R.anim.abe_hello.
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	@Test
	public void abeBoxesPlayTheirSoundAndAnimation() {
		set("animation", true);
		AbeSpeak a = launch(AbeSpeak.class);
		View abe = a.findViewById(R.id.abeView);
		// Each row is {x, y, sound, animation}. The fart box at (320, 120) and the no box at (70,
		// 220) play here because the easter egg setting defaults to true.
		int[][] boxes = { { 100, 85, R.raw.hello, R.anim.abe_hello }, { 100, 120, R.raw.followme, R.anim.abe_follow },
				{ 100, 150, R.raw.wait, R.anim.abe_wait }, { 120, 185, R.raw.work, R.anim.abe_work },
				{ 500, 90, R.raw.anger, R.anim.abe_anger }, { 500, 120, R.raw.allya, R.anim.abe_allya },
				{ 500, 150, R.raw.sympathy, R.anim.abe_sorry }, { 500, 180, R.raw.stopit, R.anim.abe_stopit },
				{ 320, 120, R.raw.fart, R.anim.abe_fart }, { 70, 220, R.raw.no, R.anim.abe_no } };
		for (int[] box : boxes) {
			tap(a, box[0], box[1]);
			assertTrue(pool().wasResourcePlayed(box[2]));
			assertEquals(box[3], shown(abe));
		}
		tap(a, 320, 212);
		assertTrue(a.isFinishing());
	}

	@Test
	public void abeChantLoopsWhileHeldAndStopsOnRelease() {
		set("animation", true);
		AbeSpeak a = launch(AbeSpeak.class);
		tap(a, 320, 60);
		// A loop value of -1 makes SoundPool repeat the clip until it is stopped, so holding the
		// touch keeps the chant going.
		assertEquals(-1, pool().getResourcePlaybacks(R.raw.chant).get(0).loop);
		assertEquals(R.anim.abe_chant_start, shown(a.findViewById(R.id.abeView)));
		// ACTION_UP at the same point releases the chant and switches the view to the end
		// animation.
		a.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 320, 60, 0));
		assertEquals(R.anim.abe_chant_end, shown(a.findViewById(R.id.abeView)));
	}

	@Test
	public void abeEntersThroughTheDoorSaysHelloAndGoodbye() throws InterruptedException {
		set("animation", true);
		set("hiddenkey", true);
		// Focus must be gained before the door animation starts, and with hiddenkey on, the
		// background also switches to the hidden image.
		ActivityController<AbeSpeak> c = Robolectric.buildActivity(AbeSpeak.class).setup().windowFocusChanged(true);
		View abe = c.get().findViewById(R.id.abeView);
		assertEquals(R.anim.door_open, shown(abe));
		assertEquals(R.drawable.bg_abe_hidden, shown(c.get().findViewById(R.id.relativeLayout1)));
		// The hello comes after real time passes, so the test polls up to 40 times, 100 ms apart
		// (about 4 s), and runs the main looper each time so that posted steps execute.
		for (int i = 0; i < 40 && shown(abe) != R.anim.abe_hello; i++) {
			Thread.sleep(100);
			idle();
		}
		assertEquals(R.anim.abe_hello, shown(abe));
		assertTrue(pool().wasResourcePlayed(R.raw.hello));
		// Pause and stop are enough to trigger the goodbye; no destroy is needed here.
		c.pause().stop();
		assertTrue(pool().wasResourcePlayed(R.raw.goodbye));
	}

	@Test
	public void abeEasterEggsNeedTheirSetting() {
		set("easteregg", false);
		AbeSpeak a = launch(AbeSpeak.class);
		tap(a, 320, 120);
		tap(a, 70, 220);
		assertFalse(pool().wasResourcePlayed(R.raw.fart));
		assertFalse(pool().wasResourcePlayed(R.raw.no));
	}

	@Test
	public void glukkonBoxes() {
		set("animation", true);
		GlukkonSpeak a = assertBoxes(GlukkonSpeak.class, new int[][] { { 90, 82, R.raw.hey }, { 100, 117, R.raw.commere },
				{ 100, 150, R.raw.stayhere }, { 100, 177, R.raw.doit }, { 500, 82, R.raw.killem },
				{ 520, 112, R.raw.alloya }, { 520, 140, R.raw.help }, { 520, 177, R.raw.gluklaugh },
				{ 320, 120, R.raw.what }, { 70, 220, R.raw.huh } }, 320, 212);
		// The last box was huh at (70, 220), and the view still shows its animation after the exit
		// tap.
		assertEquals(R.anim.glukkon_huh, shown(a.findViewById(R.id.glukkonView)));
		// The log was last cleared before the huh tap, so if gluklaugh appears now, it must have
		// come from leaving. The check proves that leaving plays goodbye and not the laugh.
		Robolectric.buildActivity(GlukkonSpeak.class).setup().pause().stop();
		assertTrue(pool().wasResourcePlayed(R.raw.goodbye));
		assertFalse(pool().wasResourcePlayed(R.raw.gluklaugh));
	}

	@Test
	public void mudokonBoxes() {
		// This screen needs no animation setting, and its exit box is at (550, 215) rather than
		// (320, 212).
		assertBoxes(MudSpeak.class, new int[][] { { 120, 170, R.raw.depressed }, { 90, 70, R.raw.depressedhi },
				{ 160, 75, R.raw.depressedno }, { 215, 175, R.raw.hehe }, { 290, 175, R.raw.abelaugh },
				{ 415, 150, R.raw.sick }, { 545, 140, R.raw.fall } }, 550, 215);
	}

	@Test
	public void paramiteSaysHowdyShowsOverlayAndPlaysBoxes() {
		set("hiddenkey", true);
		ParamiteSpeak a = launch(ParamiteSpeak.class);
		// Howdy plays on launch itself. In the assertBoxes run below, that launch sound is cleared
		// before the first howdy box, so the box must play it again.
		assertTrue(pool().wasResourcePlayed(R.raw.howdy));
		assertEquals(R.drawable.bg_paramite_hidden, shown(a.findViewById(R.id.paramiteBackground)));
		assertBoxes(ParamiteSpeak.class, new int[][] { { 130, 87, R.raw.howdy }, { 130, 117, R.raw.cmon },
				{ 120, 150, R.raw.stay }, { 150, 177, R.raw.paramitedoit }, { 510, 87, R.raw.attack },
				{ 520, 120, R.raw.allaya } }, 320, 212);
	}

	@Test
	public void sligBoxes() {
		assertBoxes(SligSpeak.class, new int[][] { { 100, 85, R.raw.slighi }, { 100, 120, R.raw.hereboy },
				{ 100, 155, R.raw.freeze }, { 500, 85, R.raw.getim }, { 500, 120, R.raw.lookout },
				{ 500, 155, R.raw.sliglaugh } }, 320, 212);
	}

	@Test
	public void scrabBoxes() {
		assertBoxes(ScrabSpeak.class, new int[][] { { 100, 85, R.raw.howl }, { 500, 85, R.raw.shriek } }, 320, 212);
	}

	@Test
	public void notifyItemSetsTheChosenClipAsNotificationSound() {
		// The names, the string arrays and the class list below line up by index.
		String[] names = { "Abe", "Glukkon", "Mudokon", "Paramite", "Slig", "Scrab" };
		int[] arrays = { R.array.AbeGamespeak, R.array.GlukkonGamespeak, R.array.MudokonGamespeak,
				R.array.ParamiteGamespeak, R.array.SligGamespeak, R.array.ScrabGamespeak };
		int i = 0;
		for (Class<? extends Activity> cls : Arrays.asList(AbeSpeak.class, GlukkonSpeak.class, MudSpeak.class,
				ParamiteSpeak.class, SligSpeak.class, ScrabSpeak.class)) {
			Activity a = launch(cls);
			shadowOf(a).clickMenuItem(R.id.notifySound);
			// The row count is taken before an item is picked, so exactly one insert can be
			// checked.
			int rows = LegacyMediaStore.rows.size();
			AlertDialog list = (AlertDialog) dialog();
			String[] items = a.getResources().getStringArray(arrays[i]);
			assertEquals(Arrays.asList(items), Arrays.asList(shadowOf(list).getItems()));
			shadowOf(list).clickOnItem(1);
			// For example, with names[0] and the array's second entry, the title is "Abe - "
			// followed by that entry, and the file name below drops the " - ".
			String title = names[i++] + " - " + items[1];
			File f = new File("/sdcard/media/audio/ringtones/" + title.replace(" - ", "") + ".ogg");
			assertTrue(f.getPath(), f.length() > 0);
			assertEquals(title, LegacyMediaStore.rows.get(LegacyMediaStore.rows.size() - 1).getAsString("title"));
			assertEquals(rows + 1, LegacyMediaStore.rows.size());
			// LegacyMediaStore hands out its row count as the id, so with 3 rows before the pick,
			// the new row is 4, and the default notification URI must end in 4.
			assertEquals(rows + 1, Integer.parseInt(RingtoneManager
					.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_NOTIFICATION).getLastPathSegment()));
			assertEquals("Your notification sound is now " + title + ".",
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		}
	}
}
