/*
 * Plays Paramite sounds from touches, as the Mudokon screen does, and adds an entry sound, an exit
 * sound and an optional background, each switched by Prefs. onCreate passes the six sounds to
 * HelloAbe, plays index 0 if the entry pref is on, and requests an ad. onStop plays index GOODBYE
 * if the exit pref is on and then always finishes, so leaving the screen ends it. Touch-downs are
 * scaled to the 640x240 reference layout and matched against hit boxes whose indexes follow
 * initParamiteSounds, and the notification path works the same way as the Mudokon one.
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.Timer;

public class ParamiteSpeak extends Activity {
	public static int app_ver = HelloAbe.app_ver;
	public static String app_ver_name = HelloAbe.app_ver_name;
	/**
	 * Index 4 is the fifth sound registered in initParamiteSounds, the same one the upper right
	 * box plays.
	 */
	final private static int GOODBYE = 4;

	private AdView adView;
	AnimationDrawable drawAnimation;
	ImageView animView;

	private int idleAnimation;
	private int curAnimation;

	private Context mContext = this;
	/**
	 * While curIntChar is nonzero, onTouchEvent swallows touches without playing anything. It
	 * starts at 0.
	 */
	public int curIntChar = 0;
	public String curStChar = "Menu";

	private Timer myTimer = null;

	private int[] soundInts;
	private String[] soundNames;

	// ** GAMESPEAK DELEGATE METHODS **//
	private void initSounds() {
		HelloAbe.initSounds("Paramite", soundInts, soundNames, mContext);
	}

	private void doSpeak(int sound) {
		HelloAbe.doSpeak(sound, false, mContext);
	}

	/**
	 * Index i is a position in the ParamiteGamespeak list, so that array must follow the order of
	 * initParamiteSounds with at most six entries, or the array access throws.
	 */
	private void tryRingtone(int i) {
		if (HelloAbe.copyFileToSD(soundInts[i], soundNames[i], "Paramite", mContext) != null)
			regNotify(soundNames[i], "Paramite");
	}

	private void initParamiteSounds() {
		// Six entries, filled as m runs from 0 to 5, so this count must match the assignments
		// below.
		int paramiteSounds = 6;
		int m = 0;

		soundInts = new int[paramiteSounds];
		soundNames = new String[paramiteSounds];

		soundInts[m] = R.raw.howdy;
		soundNames[m] = "Howdy";
		m += 1;
		soundInts[m] = R.raw.cmon;
		soundNames[m] = "C'Mon";
		m += 1;
		soundInts[m] = R.raw.stay;
		soundNames[m] = "Stay";
		m += 1;
		soundInts[m] = R.raw.paramitedoit;
		soundNames[m] = "Do It";
		m += 1;
		soundInts[m] = R.raw.attack;
		soundNames[m] = "Attack";
		m += 1;
		soundInts[m] = R.raw.allaya;
		soundNames[m] = "All A Ya!";
		initSounds();
	}

	// ** END DELEGATE METHODS **//

	@Override
	public void onDestroy() {
		super.onDestroy();
		Unbinder.unbindDrawables(findViewById(R.id.relativeLayout1));
		System.gc();
	}

	@Override
	protected void onStop() {
		// The exit sound is requested before finish and super.onStop, so it starts as the screen
		// goes away, whether it was left by the exit box, the menu or another app.
		if (Prefs.getExitSound(mContext) == true)
			doSpeak(GOODBYE);
		this.finish();
		super.onStop();
	}

	// Called when the activity is first created.
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		setContentView(R.layout.paramite);
		// The sounds are passed to HelloAbe before the entry sound, index 0 ("Howdy"), is
		// requested.
		initParamiteSounds();
		if (Prefs.getEnterSound(mContext) == true)
			doSpeak(0);

		// When the overlay pref (key "hiddenkey") is on, the background becomes
		// bg_paramite_hidden. Otherwise the layout's own background stays.
		if (Prefs.getOverlay(mContext) == true) {
			final View paramiteBackground = findViewById(R.id.paramiteBackground);
			paramiteBackground
					.setBackgroundResource(R.drawable.bg_paramite_hidden);

		}

		// Load an ad into the adView
		adView = (AdView) findViewById(R.id.adView);

		AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
				.addTestDevice("96593D7A5169E3F056160F67B7ECB25F").build();

		adView.loadAd(adRequest);

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float rx1, ry1, tx, ty;

		int x, y;

		// On a 960x360 layout both factors are 1.5, so a touch at (150, 150) maps to (100, 100),
		// which lies within the first box, x 65 to 200 and y 70 to 105.
		RelativeLayout img1 = (RelativeLayout) findViewById(R.id.relativeLayout1);

		// Get scaled coordinates
		rx1 = (float) img1.getWidth() / 640;
		ry1 = (float) img1.getHeight() / 240;

		x = (int) event.getX();
		y = (int) event.getY();

		// convert coordinates
		ty = y / ry1;
		tx = x / rx1;

		// This check comes after scaling but before the action test, so every event, not only
		// ACTION_DOWN, is consumed while curIntChar is nonzero.
		if (curIntChar != 0)
			return true;

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			findParamiteClicked(tx, ty);
		}
		return true;
	}

	/**
	 * Passes the arguments to HelloAbe.isRect in the same order, so that method decides how the
	 * box ranges below are read.
	 */
	private boolean isRect(float tx, int x1, int x2, float ty, int y1, int y2) {
		return HelloAbe.isRect(tx, x1, x2, ty, y1, y2);
	}

	private void findParamiteClicked(float tx, float ty) {
		// The first box that matches wins. The left column holds sounds 0 to 3 and the right pair
		// holds 4 and 5. The bottom centre box calls finish, which also leads to onStop and its
		// exit sound.
		if (isRect(tx, 65, 200, ty, 70, 105)) {
			doSpeak(0);
		} else if (isRect(tx, 65, 190, ty, 105, 130)) {
			doSpeak(1);
		} else if (isRect(tx, 70, 180, ty, 140, 160)) {
			doSpeak(2);
		} else if (isRect(tx, 85, 210, ty, 165, 190)) {
			doSpeak(3);
		} else if (isRect(tx, 440, 580, ty, 70, 105)) {
			doSpeak(4);
		} else if (isRect(tx, 450, 595, ty, 105, 140)) {
			doSpeak(5);
		} else if (isRect(tx, 290, 350, ty, 200, 225)) {
			this.finish();
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.char_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Built on every call but only shown for the help item. Its message joins the help text
		// and the changelog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder
				.setMessage(
						getString(R.string.helpdlg) + "\n\n\n"
								+ getString(R.string.changelog))
				.setCancelable(false).setTitle(getString(R.string.app_name)
						+ " v" + app_ver_name)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});

		AlertDialog alert = builder.create();
		switch (item.getItemId()) {
		case R.id.help:
			alert.show();
			break;
		case R.id.notifySound:
			askNotify();
			break;
		// The characters item and the Up button both close this screen, and every item is reported
		// as handled.
		case R.id.characters:
			this.finish();
			break;
		case android.R.id.home:
			this.finish();
			break;

		default:
			break;
		}
		return true;
	}

	private void askNotify() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("Paramite Notifications").setItems(
				R.array.ParamiteGamespeak,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int i) {
						tryRingtone(i);
					}
				});

		builder.show();
	}

	/**
	 * Registers the file copied by tryRingtone as a ringtone, notification and alarm sound, then
	 * sets it as the default notification sound. For example, "ParamiteDo It.ogg" gets the title
	 * "Paramite - Do It".
	 */
	private boolean regNotify(String soundName, String soundType) {
		String filePath = "/sdcard/media/audio/ringtones/";
		String fileName = soundType + soundName + ".ogg";
		// This title is also placed between the notifyset1 and notifyset2 strings in the
		// confirmation text.
		String notificationName = soundType + " - " + soundName;
		// A media scan of the file is requested before the MediaStore row is inserted.
		sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
				.parse("file://" + filePath + fileName)));
		File file = new File(filePath, fileName);

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, notificationName);
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/ogg");
		values.put(MediaStore.Audio.Media.ARTIST, "Oddworld ");
		values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
		values.put(MediaStore.Audio.Media.IS_ALARM, true);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);

		// Insert it into the database
		ContentResolver mCr = getContentResolver();

		// The URI of the inserted row becomes the default notification sound. tryRingtone does not
		// read this method's boolean result.
		Uri ringUri = MediaStore.Audio.Media.getContentUriForPath(file
				.getAbsolutePath());
		Uri newUri = mCr.insert(ringUri, values);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(
				getString(R.string.notifyset1) + notificationName
						+ getString(R.string.notifyset2)).setCancelable(false)
				.setTitle(R.string.app_name).setPositiveButton(
						"Ok",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
		AlertDialog alert = builder.create();

		// Any failure while setting the notification sound returns false, and the confirmation
		// dialog is then not shown.
		try {
			RingtoneManager.setActualDefaultRingtoneUri(this,
					RingtoneManager.TYPE_NOTIFICATION, newUri);
			alert.show();
		} catch (Throwable t) {
			return false;
		}
		return true;
	}

}
