/*
 * Shows Abe over a 640x240 background layout and turns touches on that background into gamespeak
 * phrases. A touch is scaled into background coordinates and matched against fixed rectangles in
 * findAbeClicked. Each hit plays a sound through HelloAbe and, when animations are enabled in
 * Prefs, an AnimationDrawable from the animations table. After each animation a Timer waits about
 * its length, taken from animIdles, and then on the UI thread returns Abe to idle, greets the user
 * once, or keeps the chant looping while the finger is down. A second Timer re-lays out the Abe
 * view after every animation change or touch so it stays aligned with the scaled background.
 */
package com.obsabex.oddworld.abe.gamespeak;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class AbeSpeak extends Activity {

	// sound list
	private static final int GOODBYE = 11;

	public static int app_ver = HelloAbe.app_ver;
	public static String app_ver_name = HelloAbe.app_ver_name;
	private Context mContext = this;
	/**
	 * mTimer drives the one-shot re-layout of abeView and myTimer schedules the return to idle;
	 * each is cancelled and replaced on reuse, so at most one task of each kind is pending.
	 */
	private Timer mTimer;
	private Timer myTimer;
	ImageView abeView;
	AnimationDrawable abeAnimation;
	private int[] soundInts;
	private String[] soundNames;
	/**
	 * Set only by the chant hotspot so that lifting the finger stops the looping sound; isChanting
	 * also needs animations on and makes goIdle loop the chant instead of idling.
	 */
	private boolean stopOnUp = false;
	private boolean isChanting = false;
	/**
	 * Set once the greeting has played, or on focus gain when the enter sound is off, so goIdle
	 * greets at most once per activity instance.
	 */
	private boolean userWelcomed = false;
	private AdView adView;

	/**
	 * Indexed by the numbers passed to doAnimation; animIdles must keep the same order and length,
	 * 15 entries.
	 */
	private int[] animations = { R.anim.abe_idle, R.anim.abe_hello,
			R.anim.abe_follow, R.anim.abe_wait, R.anim.abe_work,
			R.anim.abe_anger, R.anim.abe_allya, R.anim.abe_sorry,
			R.anim.abe_stopit, R.anim.abe_chant_start, R.anim.door_open,
			R.anim.abe_fart, R.anim.abe_no, R.anim.abe_chant_loop,
			R.anim.abe_chant_end };

	/**
	 * Frame counts used to estimate when each animation ends; entry 0 is never read because idle
	 * schedules no return.
	 */
	private int[] animIdles = { 0, 17, 14, 11, 9, 28, 15, 17, 19, 6, 60, 14, 7,
			26, 6 };

	/**
	 * Starts the animation and, with animations enabled and a non-idle index, schedules goIdle
	 * after its estimated length: index 2 has 14 frames, so idleTimer(16) fires after 16*25 = 400
	 * ms. The view is re-laid out after every call because a new background was set.
	 */
	private int doAnimation(int in_anim) {
		int result = Animation.doAnimation(animations[in_anim], abeAnimation, abeView, mContext);

		if (Prefs.getAnim(mContext)) {
			if (in_anim > 0) {
				idleTimer(animIdles[in_anim] + 2); // add extra 2
			}
		}

		resizeTimer();

		return result;
	}

	/**
	 * Delay is frames times 10 ms for a single frame and times 25 ms otherwise, so idleTimer(1)
	 * checks again after 10 ms.
	 */
	private void idleTimer(int frames) {
		int multiplier = 10; // default to fast moving char
		if (frames > 1) {
			multiplier = 25; // slower moving style
		}
		if (myTimer != null) {
			myTimer.cancel(); // a new animation replaces the pending return to idle
		}
		myTimer = new Timer();
		myTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				TimerMethod();
			}

		}, frames * multiplier);
	}

	private void TimerMethod() {
		this.runOnUiThread(Timer_Tick);
	}

	/**
	 * Timer tasks run on a background thread, so the idle change is posted here to the UI thread,
	 * where views may be touched.
	 */
	private Runnable Timer_Tick = new Runnable() {
		public void run() {
			goIdle();
		}
	};

	/**
	 * While the animation still runs this returns without scheduling anything more. Otherwise it
	 * plays the one-time greeting, keeps the chant loop going while stopOnUp and isChanting hold
	 * (doAnimation(13) re-arms itself after 28*25 = 700 ms), or falls back to idle.
	 */
	private void goIdle() {

		if (!abeAnimation.isRunning()) {

			if (Prefs.getAnim(mContext)) {
				if (!userWelcomed && Prefs.getEnterSound(mContext)) {
					myTimer.cancel();
					doSpeak(0);
					userWelcomed = true;
					doAnimation(1);
				} else {
					if (stopOnUp && isChanting) {
						myTimer.cancel();
						doAnimation(13);
					} else {
						myTimer.cancel();
						doAnimation(0);
					}
				}
			} else {
				// If animations were turned off meanwhile, it keeps checking every 10 ms without
				// changing the view.
				idleTimer(1);
			}
		}

	}

	/**
	 * Runs resizeAnim through a 0 ms Timer task posted to the UI thread, cancelling any pending
	 * resize first.
	 */
	private void resizeTimer() {
		if (mTimer != null) {
			mTimer.cancel();
		}
		mTimer = new Timer();
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				resizeMethod();
			}

		}, 0);

	}

	private void resizeMethod() {
		this.runOnUiThread(re_tick);
	}

	private Runnable re_tick = new Runnable() {
		public void run() {
			resizeAnim();
			// Cancelling after the single task has run ends this timer's thread.
			mTimer.cancel();
		}
	};

	private void initSounds() {
		HelloAbe.initSounds("Abe", soundInts, soundNames, mContext);
	}

	private void doSpeak(int sound) {
		HelloAbe.doSpeak(sound, false, mContext);
	}

	private void doLoopSpeak(int sound) {
		HelloAbe.doSpeak(sound, true, mContext);
	}

	private void stopSpeak() {
		HelloAbe.stopSpeak();
	}

	/**
	 * The position comes straight from the notification list, so R.array.AbeGamespeak must list
	 * phrases in soundInts order; registration happens only when the copy returns non-null.
	 */
	private void tryRingtone(int i) {
		if (HelloAbe
				.copyFileToSD(soundInts[i], soundNames[i], "Abe", mContext) != null)
			this.regNotify(soundNames[i], "Abe");
	}

	private void initAbeSounds() {

		// Twelve phrases; slot 11 is GOODBYE and the rest are reached by touch hotspots or the
		// notification menu.
		soundInts = new int[12];
		soundNames = new String[12];

		// int's for sounds
		soundInts[0] = R.raw.hello;
		soundNames[0] = "Hello";
		soundInts[1] = R.raw.followme;
		soundNames[1] = "Follow Me";
		soundInts[2] = R.raw.wait;
		soundNames[2] = "Wait";
		soundInts[3] = R.raw.work;
		soundNames[3] = "Work";
		soundInts[4] = R.raw.anger;
		soundNames[4] = "Anger";
		soundInts[5] = R.raw.allya;
		soundNames[5] = "All'Ya";
		soundInts[6] = R.raw.sympathy;
		soundNames[6] = "Sympathy";
		soundInts[7] = R.raw.stopit;
		soundNames[7] = "Stop It!";
		soundInts[8] = R.raw.chant;
		soundNames[8] = "Chant";
		soundInts[9] = R.raw.fart;
		soundNames[9] = "Fart!";
		soundInts[10] = R.raw.no;
		soundNames[10] = "No!";
		soundInts[11] = R.raw.goodbye;
		soundNames[11] = "Goodbye";

		// HelloAbe.initSounds receives the filled arrays, so this stays last.
		initSounds();

	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Allow volume control from hardwarebuttons
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		setContentView(R.layout.abe);

		// create list button list
		initAbeSounds();

		// bind anmation to view
		abeView = (ImageView) findViewById(R.id.abeView);
		abeView.setBackgroundResource(R.anim.abe_idle);
		abeAnimation = (AnimationDrawable) abeView.getBackground();

		// With the overlay preference on, the background drawable is swapped; the touch hotspots
		// stay the same.
		if (Prefs.getOverlay(mContext)) {
			View csl = findViewById(R.id.relativeLayout1);
			csl.setBackgroundResource(R.drawable.bg_abe_hidden);
		}

		adView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
				.addTestDevice("YOUR_TEST_DEVICE_ID").build();
		adView.loadAd(adRequest);

	}

	/**
	 * Places abeView at x 195 to 445 and y 47.5 to 192.5 in the 640x240 frame, scaled to the
	 * layout's real size; a 1280x480 layout gives rx = ry = 2 and bounds (390, 95, 890, 385).
	 */
	private void resizeAnim() {
		abeView = (ImageView) findViewById(R.id.abeView);

		RelativeLayout img1 = (RelativeLayout) findViewById(R.id.relativeLayout1);

		float rx;
		float ry;
		float l;
		float t;
		float r;
		float b;

		rx = (float) img1.getWidth() / 640;
		ry = (float) img1.getHeight() / 240;
		l = 195 * rx;
		t = (float) (47.5 * ry);
		r = l + (rx * 250);
		b = t + (ry * 145);

		abeView.layout((int) l, (int) t, (int) r, (int) b);

	}

	// if losing and gaining focus (ie: menu etc)
	public void onWindowFocusChanged(boolean hasFocus) {
		// Gaining focus plays the door animation, whose 60 frames bring goIdle after 62*25 = 1550
		// ms to greet or idle; with the enter sound off the user is marked welcomed, so no
		// greeting follows.
		if ((hasFocus)) {
			resizeTimer();

			if (Prefs.getAnim(mContext)) {

				if (Prefs.getEnterSound(mContext)) {
					doAnimation(10);
				} else {
					userWelcomed = true;
					doAnimation(10);
				}

			}
		}
		super.onWindowFocusChanged(hasFocus);
	}

	// on destroy
	public void onDestroy() {
		super.onDestroy();
		// Both timers are cancelled so no pending task touches views after destruction, then the
		// drawables under the root layout are released.
		if (myTimer != null) {
			myTimer.cancel();
		}
		if (mTimer != null) {
			mTimer.cancel();
		}
		Unbinder.unbindDrawables(findViewById(R.id.relativeLayout1));
		System.gc(); // allow java garbage collection to reclaim memory
	}

	// on stop - say goodbye
	protected void onStop() {
		if (Prefs.getExitSound(mContext)) {
			doSpeak(GOODBYE);
		}
		super.onStop();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touch points are scaled into the 640x240 frame: on a 1280x480 layout a touch at (200,
		// 170) becomes (100, 85), inside the Hello hotspot. Every event is consumed, and only down
		// and up act.
		resizeTimer();

		RelativeLayout img1 = (RelativeLayout) findViewById(R.id.relativeLayout1);
		int x = 0;
		int y = 0;
		float rx;
		float ry;
		float nx;
		float ny;

		rx = (float) img1.getWidth() / 640;
		ry = (float) img1.getHeight() / 240;

		x = (int) event.getX();
		y = (int) event.getY();
		ny = y / ry;
		nx = x / rx;

		switch (event.getAction()) {
		// if touching anim
		case MotionEvent.ACTION_DOWN:
			findAbeClicked(nx, ny);
			break;

		case MotionEvent.ACTION_UP:
			// Releasing after a chant stops the looping sound and plays the chant end; isChanting
			// is cleared first so goIdle no longer restarts the loop.
			if (stopOnUp) {
				stopSpeak();
				isChanting = false;
				if (Prefs.getAnim(mContext)) {
					doAnimation(14);
				}

			}
			break;

		}

		return true;

	}

	/**
	 * Comparisons are strict, so a point on an edge misses: nx = 50 is outside the Hello hotspot.
	 */
	private boolean isRect(float nx, int l, int r, float ny, int t, int b) {

		if (nx > l && nx < r) {
			if (ny > t && ny < b) {
				return true;
			}
		}
		return false;

	}

	/**
	 * Hotspots are tested in order and the first match wins. For the eight phrases the animation
	 * index is one above the sound index, since animation 0 is idle. Fart and no use animations 11
	 * and 12 with sounds 9 and 10. Easter-egg hotspots are tried only with that preference on and
	 * no earlier match; other touches do nothing.
	 */
	private void findAbeClicked(float nx, float ny) {
		// Cleared on every press, so only a fresh chant press makes the next release stop the
		// sound.
		stopOnUp = false;

		if (isRect(nx, 50, 175, ny, 70, 100)) {
			if (Prefs.getAnim(mContext)) {
				doAnimation(1);
			}
			doSpeak(0);
		}
		else if (isRect(nx, 50, 180, ny, 105, 140)) {
			if (Prefs.getAnim(mContext)) {
				doAnimation(2);
			}
			doSpeak(1);
		}
		else if (isRect(nx, 50, 150, ny, 140, 165)) {
			if (Prefs.getAnim(mContext)) {
				doAnimation(3);
			}
			doSpeak(2);
		}
		else if (isRect(nx, 65, 185, ny, 170, 200)) {
			if (Prefs.getAnim(mContext)) {
				doAnimation(4);
			}
			doSpeak(3);
		}
		else if (isRect(nx, 450, 580, ny, 75, 100)) {
			if (Prefs.getAnim(mContext)) {
				doAnimation(5);
			}
			doSpeak(4);
		}
		else if (isRect(nx, 450, 580, ny, 105, 135)) {
			if (Prefs.getAnim(mContext)) {
				doAnimation(6);
			}
			doSpeak(5);
		}
		else if (isRect(nx, 455, 595, ny, 135, 160)) {
			if (Prefs.getAnim(mContext)) {
				doAnimation(7);
			}
			doSpeak(6);
		}
		else if (isRect(nx, 430, 570, ny, 165, 195)) {
			if (Prefs.getAnim(mContext)) {
				doAnimation(8);
			}
			doSpeak(7);
		}
		else if (isRect(nx, 280, 360, ny, 40, 90)) {
			// The chant sound loops until ACTION_UP; isChanting is set only with animations on, so
			// without them goIdle keeps no chant state.
			stopOnUp = true;
			if (Prefs.getAnim(mContext)) {
				isChanting = true;
				doAnimation(9);
			}
			doLoopSpeak(8);
		}
		else if (isRect(nx, 290, 350, ny, 200, 225)) {
			// Closing here also plays the goodbye sound from onStop when that preference is on.
			finish();
		}
		else if (Prefs.getEEgg(mContext)) {
			if (isRect(nx, 250, 390, ny, 90, 160)) {
				if (Prefs.getAnim(mContext)) {
					doAnimation(11);
				}
				doSpeak(9);
			}
			else if (isRect(nx, 0, 140, ny, 200, 240)) {
				if (Prefs.getAnim(mContext)) {
					doAnimation(12);
				}
				doSpeak(10);
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}

	// inflate menu
	public boolean onCreateOptionsMenu(Menu menu) {
		android.view.MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.char_menu, menu);
		return true;
	}

	// menu items have been selected
	public boolean onOptionsItemSelected(MenuItem item) {

		// The help dialog is built on every selection but shown only for the help item; every item
		// reports the event as handled.
		final AlertDialog alert;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(
				this.getString(R.string.helpdlg) + "\n\n\n"
						+ this.getString(R.string.changelog))
				.setCancelable(false)
				.setTitle(this.getString(R.string.app_name) + " v" + app_ver_name)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		alert = builder.create();

		switch (item.getItemId()) {
		case R.id.characters:
			// select character
			finish();
			break;
		case R.id.notifySound:
			// notifications
			askNotify();
			break;
		case R.id.help:
			// help
			alert.show();
			break;
		case android.R.id.home:
			finish();
			break;
		}
		return true;

	}

	private void askNotify() {

		new AlertDialog.Builder(mContext).setTitle("Abe Notifications")
				.setItems(R.array.AbeGamespeak, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						tryRingtone(which);
					}
				}).show();

	}

	/**
	 * Announces the file to the media scanner, inserts a MediaStore row flagged as ringtone,
	 * notification and alarm, and makes it the default notification sound. For example, iChar
	 * "Abe" and src "Hello" give AbeHello.ogg titled "Abe - Hello". The file is located only by
	 * this fixed path and name, so it must be where the copy step put it.
	 */
	private boolean regNotify(String src, String iChar){

		String path = "/sdcard/media/audio/ringtones/";
		String filename = iChar + src + ".ogg";
		String notifyName = iChar + " - " + src;
		sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,Uri.parse("file://"+path+filename)));
		
		File file = new File(path, filename);

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, notifyName);
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/ogg");
		values.put(MediaStore.Audio.Media.ARTIST, "Oddworld ");
		values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
		values.put(MediaStore.Audio.Media.IS_ALARM, true);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);
		// Get the Uri of the audio sound that was copied to sdcard
		ContentResolver mCr = this.getContentResolver();

		Uri uri = MediaStore.Audio.Media.getContentUriForPath(file
				.getAbsolutePath());
		Uri newUri = mCr.insert(uri, values);

		AlertDialog alert;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(this.getString(R.string.notifyset1) + notifyName + this.getString(R.string.notifyset2))
				.setCancelable(false)
				.setTitle(R.string.app_name)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						return;
					}
				});
		alert = builder.create();

		// If setting the notification sound throws, the confirmation is not shown and false is
		// returned.
		try {
			RingtoneManager.setActualDefaultRingtoneUri(mContext, RingtoneManager.TYPE_NOTIFICATION, newUri);
			alert.show();
		} catch (Throwable t) {
			return false;
		}
		
		return true;

	}

}
