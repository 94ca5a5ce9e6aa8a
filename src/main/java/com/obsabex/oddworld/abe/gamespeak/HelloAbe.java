/*
 * Runs the main Gamespeak menu and holds, in static members, the sound state that every character
 * screen shares. initSounds builds a fresh SoundPool and maps key i to clip i, then adds goodbye
 * at key soundInts.length and one more clip at soundInts.length+1. doSpeak, stopSpeak and
 * playSound act on whichever pool was built last. Menu touches are scaled to a 640x240 reference
 * space and matched to rectangles that open a character screen, finish, or play the extra clip,
 * and the menu releases its pool before opening a character screen.
 */
package com.obsabex.oddworld.abe.gamespeak;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.norvinex.appbooster.jar.af_NotificationsManager;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class HelloAbe extends Activity {
	public static int app_ver = 0;
	public static String app_ver_name = "1.0";

    private AdView adView;
    public final Context mContext=this;	
	/**
	 * Shared by all activities: the last initSounds call replaces it. curSoundStream holds the ID
	 * of the stream doSpeak started last, so the next call can stop it.
	 */
	private static SoundPool soundPool;
    private static HashMap<Integer, Integer> soundPoolMap;	
	public static final String TAG = "AbeGamespeak";
	public static int [] soundInts;
	public static String[] soundNames;
	public static String soundNameNotify;
	private static int curSoundStream; 

	/**
	 * charName is not read, and the pool plays up to 4 streams at once. With an empty array, as
	 * the menu passes, goodbye lands at key 0 and the extra clip at key 1; with the 11 Glukkon
	 * clips they land at 11 and 12.
	 */
	public static void initSounds(String charName, int[] soundInts, String[] soundNames, Context context) {
		HelloAbe.soundInts = soundInts;
		HelloAbe.soundNames = soundNames;
		soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
        soundPoolMap = new HashMap<Integer, Integer>();
       	for (int i=0; i<soundInts.length; i++) {
       		soundPoolMap.put(i, soundPool.load(context, soundInts[i], 1));
      	}
       	soundPoolMap.put(soundInts.length, soundPool.load(context, R.raw.goodbye, 1));
       	soundPoolMap.put(soundInts.length+1, soundPool.load(context, R.raw.uhuh, 1));
	}
	/**
	 * Plays at the music stream's current share of its maximum, so 5 of 15 gives 0.33 on both
	 * channels, and returns the stream ID, or 0 if play fails. sound must be a key put by
	 * initSounds; any other key gets null from the map, and unboxing it throws
	 * NullPointerException.
	 */
	private static int playSound(int sound, int loops, Context context) { 
	    AudioManager mgr = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
	    float streamVolumeCurrent = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
	    float streamVolumeMax = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	    float volume = streamVolumeCurrent / streamVolumeMax;
	    return soundPool.play(soundPoolMap.get(sound), volume, volume, 1, loops, 1f); 
	}
	/**
	 * Stops the previous stream first, so two clips started through doSpeak never overlap.
	 * Stopping a stream that has already ended has no effect.
	 */
	public static void doSpeak(int whatSound, boolean loop, Context context) {
		soundPool.stop(curSoundStream);
		if (loop) {
			// -1 loops until stopSpeak.
			curSoundStream = playSound(whatSound, -1, context);
		} else {
			curSoundStream = playSound(whatSound, 0, context);
		}
	}
	public static void stopSpeak() {
		soundPool.stop(curSoundStream);
	}
	public static void releasePool() {
		soundPool.release();
	}
	
	@Override
	public void onDestroy() {
		// soundInts.length is the goodbye key of the most recent initSounds, whichever screen ran
		// it; for the menu's empty arrays it is 0.
		if (Prefs.getExitSound(mContext)) { playSound(soundInts.length, 0, mContext); }
		Unbinder.unbindDrawables(findViewById(R.id.relativeLayout1));
        System.gc();
        super.onDestroy();
        adView.destroy();        
	}
	
	@Override 
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
		adView.pause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		adView.resume();
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        af_NotificationsManager.start(this);
        super.onCreate(savedInstanceState);
        SharedPreferences settings = getSharedPreferences("AbeSettings", Context.MODE_PRIVATE);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // If the lookup fails, app_ver and app_ver_name keep their current values. GlukkonSpeak
        // copies both when its class is first loaded, so it sees the values set here only if this
        // runs first.
        try {
			app_ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			app_ver_name = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e1) {
			Log.v(TAG, e1.getMessage());
		}

        showGamespeakMenu();
        
        // Shows the notifications manager on first launch or after an update. With 3 stored and
        // versionCode 4, it shows the manager and stores 4; a later launch with 4 skips it.
        int lastUsedVersion = settings.getInt("lastUsedVersion", 0);
		if (lastUsedVersion < HelloAbe.app_ver || !settings.getBoolean("everUsed", false)) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("lastUsedVersion", HelloAbe.app_ver);
			editor.putBoolean("everUsed", true);
			editor.commit();
			af_NotificationsManager.getInstance().show(this, false);
		}
		
		// Any result other than SUCCESS offers the platform's error dialog, with request code 1.
		int servicesConnection = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
		if (servicesConnection != ConnectionResult.SUCCESS) {
			Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(servicesConnection, (Activity) mContext, 1);
			// There is no dialog for an error that the user cannot resolve.
			if (errorDialog != null) {
				errorDialog.show();
			}
		}

	    adView = (AdView)this.findViewById(R.id.adView);
	    AdRequest adRequest = new AdRequest.Builder()
	    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
	    .addTestDevice("96593D7A5169E3F056160F67B7ECB25F")
	    .build();
	    adView.loadAd(adRequest);
    }
	
	private void showGamespeakMenu() {
        setContentView(R.layout.main);
		// The menu has no clips of its own, so the pool holds only goodbye at key 0 and the extra
		// clip at key 1.
		soundInts = new int[0];
		soundNames = new String[0];
		initSounds("Gamespeak", soundInts, soundNames, mContext);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		RelativeLayout img1 = (RelativeLayout) findViewById(R.id.relativeLayout1);
		// Same scaling as the character screens: on a 960x360 layout rx=ry=1.5, so a touch at
		// (420, 135) becomes (280, 90), which opens the Abe screen.
		float rx = img1.getWidth()/640.0f;
		float ry = img1.getHeight()/240.0f;
		float nx;
		float ny;
		int x = (int) event.getX();
		int y = (int) event.getY();
		nx=x/rx;
		ny=y/ry;
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				findGamespeakClicked(nx, ny);
				break;
			}
		return true;
	}			
	
	public static boolean isRect(float nx, int x1, int x2, float ny, int y1, int y2) {
		// Bounds are exclusive on every side, so nx equal to x1 or x2 counts as outside.
		return (nx>x1 && nx<x2 && ny>y1 && ny<y2); 
	}
	
	/**
	 * First match wins. The rows share edges at 100, 120, 140 and 160, and a touch exactly on one
	 * of them matches neither row. The extra clip is key soundInts.length+1, the last clip of the
	 * most recent initSounds.
	 */
	private void findGamespeakClicked(float nx, float ny) {
		if (isRect(nx,230,330,ny,75,100)) {
			showAbe();
		} else if (isRect(nx,230,330,ny,100,120)) {
			showSlig();
		} else if (isRect(nx,240,400,ny,120,140)) {
			showGlukkon();
		} else if (isRect(nx,240,380,ny,140,160)) {
			showScrab();
		} else if (isRect(nx,240,400,ny,160,180)) {
			showParamite();
		} else if (isRect(nx,500,600,ny,200,230)) {
			finish();  
		} else if (isRect(nx,50,110,ny,80,160)) {
			showMud();
		} else if (Prefs.getEEgg(mContext)) {	
		    if (isRect(nx,90,170,ny,195,220)) {
		    	doSpeak(soundInts.length+1, false, mContext);
		    }
		}
	}

	/**
	 * Releases the shared pool before the character screen builds its own in initSounds.
	 */
	private void showAbe() {
		soundPool.release();
		Intent i = new Intent(this, AbeSpeak.class); 
		startActivity(i);
	}

	private void showSlig() {
		soundPool.release();
		Intent i = new Intent(this, SligSpeak.class); 
		startActivity(i);
	}
	
	private void showGlukkon() {
		soundPool.release();
		Intent i = new Intent(this, GlukkonSpeak.class); 
		startActivity(i);
	}
	
	private void showScrab() {
		soundPool.release();
		Intent i = new Intent(this, ScrabSpeak.class); 
		startActivity(i);
	}
	
	private void showParamite() {
		soundPool.release();
		Intent i = new Intent(this, ParamiteSpeak.class); 
		startActivity(i);
	}
	
	private void showMud() {
		soundPool.release();
		Intent i = new Intent(this, MudSpeak.class); 
		startActivity(i);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu, menu);
        return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		AlertDialog.Builder builder;
	    AlertDialog alert;

	    // The dialog is built on every selection but shown only for help.
	    builder = new AlertDialog.Builder(this);
	    builder.setMessage(getString(R.string.helpdlg)+"\n\n\n"+getString(R.string.changelog))
	           .setCancelable(false)
	           .setTitle(getString(R.string.app_name)+" v"+app_ver_name)
	           .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	                    dialog.dismiss();
	               }
	           });
	    alert = builder.create();
	    
	    switch (item.getItemId()) {
	        case R.id.help:
	        	alert.show();
	        	break;
	        case R.id.mnuFeedback:
	        	af_NotificationsManager.getInstance().show(this, false);
	        	break;
	        case R.id.settings:
	        	startActivity(new Intent(this, Prefs.class));
	        	break;	        	
	        case R.id.mnuMusic:
		    	Toast ToastMusic = Toast.makeText(mContext, R.string.music, Toast.LENGTH_SHORT);
		    	ToastMusic.setGravity(Gravity.BOTTOM, 0, 0);
		    	ToastMusic.show();
			break;
	        case R.id.twitter:
	        	// The font is loaded from assets each time this item is chosen.
	        	Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/oddfont.ttf");
	        	TwitterDialog twitt = new TwitterDialog(this,  getString(R.string.twitfol), getString(R.string.twitdlg), tf);
	        	twitt.show();
			break;
	    }
	    return true;
	}

	/**
	 * Reads the whole raw resource in one read sized by available(), creates the ringtones folder
	 * if it is missing, and writes the clip as iChar+src+".ogg". For example, "Glukkon" and "Hey"
	 * give "GlukkonHey.ogg", the name regNotify expects.
	 */
	public static String copyFileToSD(int resource, String src, String iChar, Context context) {
		byte[] buffer = null;
	    InputStream fIn = context.getResources().openRawResource(resource);
	    try {
			int size = fIn.available();
			buffer = new byte[size];
			fIn.read(buffer);
			fIn.close();
		} catch (IOException e) {
			try { fIn.close(); } catch (IOException e2) { }
		}				
		String path = "/sdcard/media/audio/ringtones/";
		String filename = iChar+src+".ogg";
		
		boolean exists = (new File(path)).exists();
		if (!exists){new File(path).mkdirs();}
		FileOutputStream save = null;
		try {
			save = new FileOutputStream(path+filename);
			save.write(buffer);
			save.flush();
			save.close();
		} catch (FileNotFoundException e) {
			return null;
		} catch (IOException e) {
			try { save.close(); } catch (IOException e2) { }
			return null;
		}
		// src is returned once the file is written, and null when it could not be written. Read
		// errors are ignored.
		return src;
	}	
	
}
