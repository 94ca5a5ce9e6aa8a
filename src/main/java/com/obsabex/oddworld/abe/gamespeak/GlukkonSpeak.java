/*
 * Runs the Glukkon speech screen. A touch is scaled into a 640 by 240 reference space and matched
 * against fixed rectangles. Each hit plays a clip through the shared HelloAbe sound pool and, when
 * animation is on, swaps the character's frame animation. After a non-idle animation starts, a
 * Timer waits about its length and then, on the UI thread, returns the view to the idle loop once
 * the animation has stopped. A second one-shot Timer re-lays the character view to scaled bounds
 * on first focus and after each animation change, and the options menu can copy a clip to storage
 * and make it the default notification sound.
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
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class GlukkonSpeak extends Activity {
	/**
	 * Key for the goodbye clip: HelloAbe.initSounds stores it right after the character clips, at
	 * soundInts.length, which is 11 here.
	 */
	private static final int GOODBYE = 11;
	public static int app_ver = HelloAbe.app_ver;
	public static String app_ver_name = HelloAbe.app_ver_name;

	private AdView adView;
	private Context mContext = this;
	ImageView glukkonView;
	AnimationDrawable glukkonAnimation;
	private int idleAnimation, curAnimation;
	private boolean isResized = false;
	private int [] soundInts;
	private String [] soundNames;
	/**
	 * Indexed by animation ID: 0 is the idle loop, and ID n+1 goes with sound n in the touch
	 * handler, so "Hey" (sound 0) pairs with glukkon_hey (ID 1).
	 */
	private int [] animations = {
			R.anim.glukkon_idle, R.anim.glukkon_hey, R.anim.glukkon_commere, R.anim.glukkon_stayhere, R.anim.glukkon_doit,
			R.anim.glukkon_killem, R.anim.glukkon_alloya, R.anim.glukkon_help, R.anim.glukkon_laugh, R.anim.glukkon_what, R.anim.glukkon_huh}; 
	
	/**
	 * Parallel to animations: doAnimation passes animIdles[ID]+2 to idleTimer as the frame count,
	 * and entry 0 is never read there because ID 0 schedules no idle return.
	 */
	private int [] animIdles = {
		0, 13, 13, 17, 14 , 20, 30, 19, 22, 9, 15
	};	

	private Timer mTimer;
	private Timer myTimer;
	
	/**
	 * Swaps in the animation for animID through Animation.doAnimation, then rereads the view's
	 * background so glukkonAnimation tracks the drawable goIdle checks. For ID 1 with animation
	 * on, idleTimer gets 13+2 = 15 frames, which is a 15*25 = 375 ms delay.
	 */
	private int doAnimation(int animID) {
			int animResource = Animation.doAnimation(animations[animID], glukkonAnimation, glukkonView,  mContext);
			glukkonAnimation = (AnimationDrawable) glukkonView.getBackground();
			if (Prefs.getAnim(mContext) && animID > 0) {
				idleTimer(animIdles[animID]+2);
			}
			resizeTimer();
			return animResource;		
	}
	
	/**
	 * Replaces any pending idle check with one after frames*multiplier ms. A count of 1 uses 10 ms
	 * per frame and larger counts use 25 ms, so frames=1 gives a 10 ms recheck and frames=15 gives
	 * 375 ms.
	 */
	private void idleTimer(int frames) {
		int multiplier = 10;
		if (frames > 1) { multiplier = 25; }
		if (myTimer != null) { myTimer.cancel(); }
	    this.myTimer = new Timer();
	    this.myTimer.schedule(new TimerTask() {
	        @Override
	        public void run() {
	        	TimerMethod();
	        }

	    }, frames*multiplier);
	}

	/**
	 * TimerTask runs on the Timer's own thread, so the work is posted to the UI thread, where the
	 * animation and views may be touched.
	 */
	private void TimerMethod()
	{
	    this.runOnUiThread(Timer_Tick);
	}
	
	private Runnable Timer_Tick = new Runnable() {
		public void run() {
			goIdle();
		}
	};
	/**
	 * While the current animation still runs, polls again every 10 ms through idleTimer(1). Once
	 * it has stopped, it starts the idle loop if animation is on and cancels the Timer so its
	 * thread ends.
	 */
	private void goIdle(){
		if (!glukkonAnimation.isRunning()) {
			if (Prefs.getAnim(mContext)) {
				curAnimation = doAnimation(0);
			} 
			myTimer.cancel();
		} else {
			idleTimer(1);
		}
	}
	
	/**
	 * A zero-delay Timer hands the work to the UI thread by posting, so resizeAnim runs after the
	 * current UI callback returns rather than inside it.
	 */
	private void resizeTimer() {
		if (mTimer != null) { mTimer.cancel(); }
	    this.mTimer = new Timer();
	    this.mTimer.schedule(new TimerTask() {
	        @Override
	        public void run() {
	        	resizeMethod();
	        }

	    }, 0);
	}

	private void resizeMethod()
	{
	    this.runOnUiThread(re_tick);
	}	

	private Runnable re_tick = new Runnable() {
		public void run() {
			resizeAnim();
			isResized = true;
			// Each resizeTimer call cancels the Timer before it, and this one is cancelled here to
			// end its thread.
			mTimer.cancel();
		}
	};
	
	/**
	 * Maps the character's box in the 640x240 reference space (left 254, top 45, 150 wide, 117
	 * tall) onto the layout's actual size. For a 1280x480 layout rx=ry=2, giving bounds 508, 90,
	 * 808, 324. The layout must already be measured; at zero size the view collapses to an empty
	 * box.
	 */
	private void resizeAnim() {
		glukkonView = (ImageView) findViewById(R.id.glukkonView);
		RelativeLayout img1 = (RelativeLayout) findViewById(R.id.relativeLayout1);
		float rx = img1.getWidth()/640.0f;
		float ry = img1.getHeight()/240.0f;
        float l=254*rx;
        float t=45*ry;
        float r=l+150*rx;
        float b=t+117*ry;
		glukkonView.layout((int)l,(int)t,(int)r,(int)b);
	}
	
	private void initSounds() {
		HelloAbe.initSounds("Glukkon", soundInts, soundNames, mContext);
	}

	private void doSpeak(int whatSound) {
		HelloAbe.doSpeak(whatSound, false, mContext);
	}
	
	/**
	 * Registers only when copyFileToSD returns non-null, meaning the file was written.
	 */
	private void tryRingtone(int whatSound) {
		if (HelloAbe.copyFileToSD(soundInts[whatSound], soundNames[whatSound],"Glukkon", mContext) != null)
			regNotify(soundNames[whatSound],"Glukkon");
	}
	
	/**
	 * Index i is the sound key for doSpeak, and the same index picks the file name in tryRingtone.
	 * initSounds then appends goodbye at key 11 and one more clip at 12.
	 */
	private void initGlukkonSounds() {
		soundInts = new int[11];
		soundNames = new String[11];
		soundInts[0]=R.raw.hey;
		soundNames[0] = "Hey";
		soundInts[1]=R.raw.commere;
		soundNames[1] = "Commere";
		soundInts[2]=R.raw.stayhere;
		soundNames[2] = "Stay Here";
		soundInts[3]=R.raw.doit;
		soundNames[3] = "Do It!";
		soundInts[4]=R.raw.killem;
		soundNames[4] = "Kill'Em";
		soundInts[5]=R.raw.alloya;
		soundNames[5] = "All O'Ya";
		soundInts[6]=R.raw.help;
		soundNames[6] = "Help!";
		soundInts[7]=R.raw.gluklaugh;
		soundNames[7] = "Laugh";
		soundInts[8]=R.raw.help;
		soundNames[8] = "Help!";
		soundInts[9]=R.raw.what;
		soundNames[9] = "What?!";
		soundInts[10]=R.raw.huh;
		soundNames[10] = "Huh!";
		initSounds();
	}
	
	/**
	 * Cancels both Timers so no pending tick reaches goIdle or resizeAnim after
	 * Unbinder.unbindDrawables runs.
	 */
	@Override
	 public void onDestroy() {
		super.onDestroy();
		if (myTimer != null) { myTimer.cancel(); }
		if (mTimer != null) { mTimer.cancel(); }
		Unbinder.unbindDrawables(findViewById(R.id.relativeLayout1));
        System.gc();
	}

	/**
	 * Plays goodbye if enabled, then finishes. Leaving this screen therefore always ends the
	 * activity, and the next visit starts again in onCreate.
	 */
	@Override
	protected void onStop() {
		if (Prefs.getExitSound(mContext)) { doSpeak(GOODBYE); }
		finish();
		super.onStop();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setContentView(R.layout.glukkon);
		// Sounds are loaded before any touch can reach doSpeak, because initSounds replaces
		// HelloAbe's shared pool with this screen's clips.
		initGlukkonSounds();

		glukkonView = (ImageView) findViewById(R.id.glukkonView);
		glukkonView.setBackgroundResource( R.anim.glukkon_idle);
		glukkonAnimation = (AnimationDrawable) glukkonView.getBackground();
		
		if (Prefs.getOverlay(mContext)) {
			findViewById(R.id.glukkonBackground).setBackgroundResource(R.drawable.bg_glukkon_hidden);
		}
		if (!Prefs.getFrameRate(mContext)) {
			animations[0]=R.anim.glukkon_idle; animations[1]=R.anim.glukkon_hey;
			animations[2]=R.anim.glukkon_commere; animations[3]=R.anim.glukkon_stayhere;
			animations[4]=R.anim.glukkon_doit; animations[5]=R.anim.glukkon_killem;
			animations[6]=R.anim.glukkon_alloya; animations[7]=R.anim.glukkon_help;
			animations[8]=R.anim.glukkon_laugh; animations[9]=R.anim.glukkon_what;
			animations[10]=R.anim.glukkon_huh; 
		}
	    adView = (AdView)this.findViewById(R.id.adView);
	    AdRequest adRequest = new AdRequest.Builder()
	    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
	    .addTestDevice("96593D7A5169E3F056160F67B7ECB25F")
	    .build();
	    adView.loadAd(adRequest);
	}
	
	/**
	 * Runs on each focus gain, but only the first schedules the resize. With the enter sound on,
	 * the "Hey" clip plays with animation 1; without it, the idle loop set in onCreate is simply
	 * started.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {	
			if (!isResized) {resizeTimer();}
			if (Prefs.getAnim(mContext)) {
				if (Prefs.getEnterSound(mContext)) {
					doAnimation(1);
				} else {
					glukkonAnimation.start();
				}
			}
			if (Prefs.getEnterSound(mContext)) { doSpeak(0); }
		} 
		super.onWindowFocusChanged(hasFocus);
	}	
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Scales the touch into the 640x240 space used by the hit rectangles. On a 1280x480
		// layout, a touch at (200, 180) becomes (100, 90), which hits the first region.
		RelativeLayout img1 = (RelativeLayout) findViewById(R.id.relativeLayout1);
		float rx = img1.getWidth()/640.0f;
		float ry = img1.getHeight()/240.0f;
		float nx;
		float ny;
		int x = (int) event.getX();
		int y = (int) event.getY();
		ny=y/ry;
		nx=x/rx;
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				findGlukkonClicked(nx, ny);
				break;
			}
		return true;
	}			

	private boolean isRect(float nx, int x1, int x2, float ny, int y1, int y2) {
		return HelloAbe.isRect(nx, x1, x2, ny, y1, y2);
	}
	
	/**
	 * Checks regions in order and acts on the first match. isRect excludes edges, so a point such
	 * as nx=100, ny=135 on the shared border of the second and third regions matches neither.
	 * Sound n pairs with animation n+1.
	 */
	private void findGlukkonClicked(float nx, float ny) {
	    if (isRect(nx,50,135,ny,70,95)) {
			if (Prefs.getAnim(mContext)) { curAnimation = doAnimation(1); }
			doSpeak(0);
	    } else if (isRect(nx,50,165,ny,100,135)) {
			doSpeak(1);
			if (Prefs.getAnim(mContext)) { curAnimation = doAnimation(2); }
	    } else if (isRect(nx,40,175,ny,135,165)) {
			doSpeak(2);
			if (Prefs.getAnim(mContext)) { curAnimation = doAnimation(3); }
	    } else if (isRect(nx,45,180,ny,165,190)) {
			doSpeak(3);
			if (Prefs.getAnim(mContext)) { curAnimation = doAnimation(4); }
	    } else if (isRect(nx,450,595,ny,70,95)) {
			doSpeak(4);
			if (Prefs.getAnim(mContext)) { curAnimation = doAnimation(5); }
	    } else if (isRect(nx,480,570,ny,100,125)) {
			doSpeak(5);
			if (Prefs.getAnim(mContext)) { curAnimation = doAnimation(6); }
	    } else if (isRect(nx,480,580,ny,125,155)) {
			doSpeak(6);
			if (Prefs.getAnim(mContext)) { curAnimation = doAnimation(7); }
	    } else if (isRect(nx,465,595,ny,165,190)) {
			doSpeak(7);
			if (Prefs.getAnim(mContext)) { curAnimation = doAnimation(8); }
	    } else if (isRect(nx,290,350,ny,200,225)) {
			finish();
	    } else if (Prefs.getEEgg(mContext)) {
		    if (isRect(nx,250,390,ny,90,160)) {	// what
				if (Prefs.getAnim(mContext)) { curAnimation = doAnimation(9); }
				doSpeak(9);
		    } else if (isRect(nx,0,140,ny,200,240)) {	// huh
				if (Prefs.getAnim(mContext)) { curAnimation = doAnimation(10); }
				doSpeak(10);
		    }
	    }
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.char_menu, menu);
        return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		AlertDialog.Builder builder;
	    AlertDialog alert;

	    // The help dialog is built on every selection but shown only for the help item; home and
	    // characters both just finish this screen.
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
	        case android.R.id.home:
	        	finish();
	        	break;
	        case R.id.notifySound:
	        	askNotify();
	        	break;
	        case R.id.characters:
	        	finish();
	        	break;
	        case R.id.help:
        		alert.show();
	        	break;
	    }
	    return true;
	}
	
	/**
	 * The chosen position is used directly as an index into soundInts and soundNames, so the
	 * GlukkonGamespeak list must keep their order and have at most 11 entries.
	 */
	private void askNotify() {
		new AlertDialog.Builder(mContext)
		.setTitle("Glukkon Notifications")
		.setItems(R.array.GlukkonGamespeak, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
	        	tryRingtone(which);
			}
		})
		.show();
	}

	/**
	 * Registers the copied clip as ringtone, notification and alarm, then makes it the default
	 * notification sound. Its file name must match copyFileToSD: "Glukkon" + "Stay Here" gives
	 * "GlukkonStay Here.ogg", titled "Glukkon - Stay Here".
	 */
	private boolean regNotify(String src, String iChar) {
		String path = "/sdcard/media/audio/ringtones/";
		String filename = iChar+src+".ogg";
		String notifyName = iChar+" - "+src;
		// The scan broadcast asks the media scanner to index the file, and the row inserted below
		// sets its ringtone, notification and alarm flags.
		sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + path + filename))); 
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
		
		ContentResolver mCr = getContentResolver();
		// getContentUriForPath picks the internal or external audio table from the file's path, so
		// the row goes into the table that matches /sdcard.
		Uri newUri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
		newUri = mCr.insert(newUri, values);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.notifyset1)+notifyName+getString(R.string.notifyset2))
	           .setCancelable(false)
	           .setTitle(R.string.app_name)
	           .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	                    dialog.dismiss();
	               }
	           });
		
	    AlertDialog alert = builder.create();
	    // The confirmation appears only if setting the default notification sound did not throw;
	    // a failure returns false.
	    try {
			RingtoneManager.setActualDefaultRingtoneUri(mContext, RingtoneManager.TYPE_NOTIFICATION, newUri);
	    	alert.show();	    	
	    } catch (Throwable e) { return false; } 
	    return true;
	}	
	
}
