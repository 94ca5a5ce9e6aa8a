/*
 * Builds the Mudokon sound table when the screen is created and passes it to HelloAbe. Each
 * touch-down is then scaled onto the reference layout and tested against hit boxes in order. The
 * soundInts and soundNames arrays share one index everywhere: the hit boxes, the notification
 * picker list and tryRingtone. Choosing a notification sound copies the file through
 * HelloAbe.copyFileToSD, and if that returns non-null, regNotify registers it and sets it as the
 * default.
 */
package com.obsabex.oddworld.abe.gamespeak;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;

/**
 * Mudokon screen: taps on a 640x240 reference layout play one of seven sounds, and the menu can
 * set any of them as the notification sound.
 */
public class MudSpeak extends Activity {
    /**
     * Copied from HelloAbe once, when this class is initialized, and shown in the help dialog
     * title.
     */
    public static int app_ver = HelloAbe.app_ver;
    public static String app_ver_name = HelloAbe.app_ver_name;

	private Context mContext = this;
	/**
	 * Parallel arrays filled by initMudSounds: entry i of soundInts is a raw resource and entry i
	 * of soundNames is its display name, which also goes into the copied file name.
	 */
	private int[] soundInts;
	private String[] soundNames;

	private AdView adView;

	private void initSounds() {
		HelloAbe.initSounds("Mudokon", soundInts, soundNames, mContext);
	}

	private void doSpeak(int sound) {
		HelloAbe.doSpeak(sound, false, mContext);
	}

	/**
	 * Index i is a position in the picker list, so the MudokonGamespeak array must list sounds in
	 * the same order with at most seven entries, or the array access throws. The result of
	 * regNotify is ignored.
	 */
	private void tryRingtone(int i) {
		if (HelloAbe.copyFileToSD(soundInts[i], soundNames[i], "Mudokon", mContext) != null)
			regNotify(soundNames[i], "Mudokon");
	}

	private void initMudSounds() {
		// m runs from 0 to 6, so this count must equal the number of entries assigned below.
		// initSounds is called last so HelloAbe gets filled arrays.
		int mudSounds = 7;
		int m = 0;

		soundInts = new int[mudSounds];
		soundNames = new String[mudSounds];

		soundInts[m] = R.raw.depressed;
		soundNames[m] = "Depressed";
		m += 1;
		soundInts[m] = R.raw.depressedhi;
		soundNames[m] = "Depressed Hi";
		m += 1;
		soundInts[m] = R.raw.depressedno;
		soundNames[m] = "Depressed No";
		m += 1;
		soundInts[m] = R.raw.hehe;
		soundNames[m] = "Hehe";
		m += 1;
		soundInts[m] = R.raw.abelaugh;
		soundNames[m] = "Laugh";
		m += 1;
		soundInts[m] = R.raw.sick;
		soundNames[m] = "Sick";
		m += 1;
		soundInts[m] = R.raw.fall;
		soundNames[m] = "Fall";
		initSounds();
	}

	// Called when the activity is first created.
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		setContentView(R.layout.mud);

		initMudSounds();

		// Load an ad into the adView
		adView = (AdView) findViewById(R.id.adView);

		AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
				.addTestDevice("96593D7A5169E3F056160F67B7ECB25F")
				.build();

		adView.loadAd(adRequest);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Passes the root layout to Unbinder.unbindDrawables after super.onDestroy, then asks the
		// VM for a collection, which is only a hint.
		Unbinder.unbindDrawables(findViewById(R.id.relativeLayout1));
		System.gc();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float rx1, ry1, tx, ty;

		int x, y;

		// The factors map real pixels to the 640x240 reference. On a 1280x480 layout both are 2,
		// so a touch at (200, 300) becomes (100, 150), which is inside the first box and plays
		// sound 0.
		RelativeLayout img1 = (RelativeLayout) findViewById(R.id.relativeLayout1);

		// Get scaled coordinates
		rx1 = (float) img1.getWidth() / 640;
		ry1 = (float) img1.getHeight() / 240;

		// Positions are cut to whole pixels before scaling. If the layout has not been measured
		// yet its size is 0, the divisions give infinity or NaN, and no box matches.
		x = (int) event.getX();
		y = (int) event.getY();

		// convert coordinates
		ty = y / ry1;
		tx = x / rx1;

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			findMudClicked(tx, ty);
			break;
		}

		// Every event is reported as handled, including those that are not ACTION_DOWN.
		return true;
	}

	/**
	 * All four bounds are exclusive, so a point exactly on an edge, such as tx = 75 for the first
	 * box, is a miss.
	 */
	private boolean isRect(float tx, int x1, int x2, float ty, int y1, int y2) {
		if (tx > x1 && tx < x2) {
			if (ty > y1 && ty < y2) {
				return true;
			}
			return false;
		}
		return false;
	}

	private void findMudClicked(float tx, float ty) {
		// The first box that matches wins. Indexes 0 to 6 follow initMudSounds, and the last box,
		// below sound 6's box, closes the screen.
		if (isRect(tx, 75, 165, ty, 110, 235)) {
			doSpeak(0);
		} else if (isRect(tx, 65, 115, ty, 35, 110)) {
			doSpeak(1);
		} else if (isRect(tx, 135, 185, ty, 40, 110)) {
			doSpeak(2);
		} else if (isRect(tx, 180, 255, ty, 115, 235)) {
			doSpeak(3);
		} else if (isRect(tx, 255, 330, ty, 115, 235)) {
			doSpeak(4);
		} else if (isRect(tx, 370, 460, ty, 80, 235)) {
			doSpeak(5);
		} else if (isRect(tx, 485, 605, ty, 80, 195)) {
			doSpeak(6);
		} else if (isRect(tx, 500, 600, ty, 200, 230)) {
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
		// The help dialog is built on every call but only shown for the help item. Its message
		// joins the help text and the changelog with blank lines.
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
		// The characters item and the Up button both close this screen, and every item, known or
		// not, is reported as handled.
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
		builder.setTitle("Mudokon Notifications").setItems(
				R.array.MudokonGamespeak,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int i) {
						tryRingtone(i);
					}
				});

		builder.show();
	}

	/**
	 * Announces the copied file to the media scanner, adds a MediaStore row flagged as ringtone,
	 * notification and alarm, then makes it the default notification sound. The file name joins the
	 * type and sound name with no separator, for example "MudokonDepressed Hi.ogg". This is the
	 * same pair tryRingtone passed to copyFileToSD.
	 */
	private boolean regNotify(String soundName, String soundType) {
		String filePath = "/sdcard/media/audio/ringtones/";
		String fileName = soundType + soundName + ".ogg";
		// A title such as "Mudokon - Laugh" is stored in MediaStore and placed between the
		// notifyset1 and notifyset2 strings in the confirmation.
		String notificationName = soundType + " - " + soundName;
		// A media scan of the file is requested before the row is inserted.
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

		// The content URI is chosen from the file path, and the URI of the new row is what becomes
		// the notification sound.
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

		// If setting the notification sound throws, the confirmation dialog is skipped and the
		// method returns false.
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
