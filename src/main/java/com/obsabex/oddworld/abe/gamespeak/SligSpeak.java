/*
 * An activity that lays out a character screen, loads its sounds through HelloAbe and shows a
 * banner ad. Taps are scaled from the layout's pixels to a 640x240 grid and matched against the
 * boxes table. The slot index found also indexes soundInts and soundNames. The options menu shows
 * help, picks a sound to copy out and register as the notification sound, or closes the screen.
 * Subclasses replace the five tables in their constructor, since onCreate and the handlers read
 * them only after construction.
 */
package com.obsabex.oddworld.abe.gamespeak;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;

/**
 * Slig screen: taps on the 640x240 reference layout play one of its sounds, and the menu can set
 * any of them as the notification sound. ScrabSpeak is the same screen with its own tables.
 */
public class SligSpeak extends Activity {
	/**
	 * Set at construction to the activity itself and used as the context for HelloAbe calls.
	 */
	private Context mContext = this;
	private AdView adView;

	/**
	 * Handed to HelloAbe with the sounds, and used as the prefix of the exported file name and
	 * title.
	 */
	String charName = "Slig";
	int layout = R.layout.slig;
	/** Lists the sounds in slot order: askNotify passes the list position as the slot. */
	int namesArray = R.array.SligGamespeak;
	/**
	 * Parallel to soundNames and boxes: index i in each belongs to the same slot.
	 */
	int[] soundInts = { R.raw.slighi, R.raw.hereboy, R.raw.freeze, R.raw.getim, R.raw.lookout,
			R.raw.sliglaugh };
	String[] soundNames = { "Hi", "Here Boy", "Freeze", "Get 'Im", "Look Out", "Laugh" };
	/** The touch box of each slot on the 640x240 grid: x1, x2, y1, y2. */
	int[][] boxes = { { 50, 175, 70, 100 }, { 50, 180, 105, 135 }, { 50, 170, 140, 170 },
			{ 450, 580, 70, 100 }, { 450, 590, 105, 135 }, { 450, 570, 140, 170 } };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setContentView(layout);
		// Registers this screen's sounds under charName before any tap can play one.
		HelloAbe.initSounds(charName, soundInts, soundNames, mContext);

		adView = (AdView) findViewById(R.id.adView);
		adView.loadAd(new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
				.addTestDevice("96593D7A5169E3F056160F67B7ECB25F").build());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Unbinder.unbindDrawables(findViewById(R.id.relativeLayout1));
		System.gc();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		RelativeLayout img1 = (RelativeLayout) findViewById(R.id.relativeLayout1);
		// Scales x to the grid: a 1280-wide layout gives 1280/640 = 2, so a tap at x 200 maps to
		// 100. The int cast drops the pixel fraction before the division.
		float nx = (int) event.getX() / (img1.getWidth() / 640.0f);
		// Scales y the same way: a layout 480 high with a tap at y 170 gives 85. The tap at (100,
		// 85) then falls in slot 0, whose box is x 50 to 175 and y 70 to 100.
		float ny = (int) event.getY() / (img1.getHeight() / 240.0f);
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// The first matching box wins and the event is consumed.
			for (int i = 0; i < boxes.length; i++) {
				if (HelloAbe.isRect(nx, boxes[i][0], boxes[i][1], ny, boxes[i][2], boxes[i][3])) {
					HelloAbe.doSpeak(i, false, mContext);
					return true;
				}
			}
			// The back area near the bottom centre of the grid, checked only when no sound box
			// matched.
			if (HelloAbe.isRect(nx, 290, 350, ny, 200, 225)) {
				finish();
			}
		}
		// Every event is reported as handled, even taps outside all boxes.
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.char_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.help:
			// Help text followed by the changelog, with the version name in the title.
			new AlertDialog.Builder(this)
					.setMessage(getString(R.string.helpdlg) + "\n\n\n" + getString(R.string.changelog))
					.setCancelable(false)
					.setTitle(getString(R.string.app_name) + " v" + HelloAbe.app_ver_name)
					.setPositiveButton("Ok", null).show();
			break;
		case R.id.notifySound:
			// Registration follows only when copyFileToSD returns non-null.
			new AlertDialog.Builder(mContext).setTitle(charName + " Notifications")
					.setItems(namesArray, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int i) {
							if (HelloAbe.copyFileToSD(soundInts[i], soundNames[i], charName, mContext) != null)
								regNotify(soundNames[i], charName);
						}
					}).show();
			break;
		case R.id.characters:
		// The action bar's home button closes the screen, like the characters item.
		case android.R.id.home:
			finish();
			break;
		}
		return true;
	}

	/**
	 * Registers the clip that copyFileToSD wrote as ringtone, notification and alarm sound, makes
	 * it the default notification sound and confirms. A failure is swallowed and nothing is
	 * confirmed.
	 */
	private void regNotify(String soundName, String soundType) {
		String filePath = "/sdcard/media/audio/ringtones/";
		// For Slig and Hi this gives SligHi.ogg, titled "Slig - Hi".
		String fileName = soundType + soundName + ".ogg";
		String notificationName = soundType + " - " + soundName;
		// Asks the media scanner to index the file at that path.
		sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
				Uri.parse("file://" + filePath + fileName)));
		File file = new File(filePath, fileName);

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, notificationName);
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/ogg");
		values.put(MediaStore.Audio.Media.ARTIST, "Oddworld ");
		// Flags the entry as ringtone, notification and alarm but not music, so it is offered for
		// those three uses.
		values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
		values.put(MediaStore.Audio.Media.IS_ALARM, true);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);
		Uri newUri = getContentResolver().insert(
				MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);

		// Built before the try but shown only after the default has been set.
		AlertDialog alert = new AlertDialog.Builder(this)
				.setMessage(getString(R.string.notifyset1) + notificationName + getString(R.string.notifyset2))
				.setCancelable(false).setTitle(R.string.app_name).setPositiveButton("Ok", null).create();
		try {
			// newUri is the row inserted above; the default notification sound now points to it.
			RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION, newUri);
			alert.show();
		} catch (Throwable t) {
		}
	}
}
