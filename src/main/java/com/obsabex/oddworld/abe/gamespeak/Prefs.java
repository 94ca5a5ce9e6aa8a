/*
 * Shows the settings screen from R.xml.settings and offers static getters that other screens call,
 * such as ParamiteSpeak for its entry sound, exit sound and background. Each getter reads the
 * app's default SharedPreferences on every call, so a change saved on the settings screen is seen
 * the next time it is read. A key with no stored value yields its matching default.
 */
package com.obsabex.oddworld.abe.gamespeak;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class Prefs extends PreferenceActivity {
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The volume keys control the music stream here, as they do on the sound screens.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// For the getters to see the values, the preference XML must store booleans under the same
		// key strings as the constants below.
		addPreferencesFromResource(R.xml.settings);
	}

	/** KEY CONSTANTS */
	private static final String OPT_ANIM = "animation";
	/**
	 * The key strings, not the constant names, are what is stored. OPT_OVERLAY, for example, is
	 * saved as "hiddenkey".
	 */
	private static final String OPT_FRAMERATE = "framerate";
	private static final String OPT_IDLE_ANIM = "idleanimation";
	private static final String OPT_ENTER_SOUND = "entersound";
	private static final String OPT_EXIT_SOUND = "exitsound";
	private static final String OPT_EEGG = "easteregg";
	private static final String OPT_OVERLAY = "hiddenkey";
	/** PREF CONSTANTS */
	private static final boolean OPT_ANIM_DEF = false;
	/**
	 * These defaults apply until the user saves a value: the entry, exit and easter egg options
	 * start on, and the rest start off.
	 */
	private static final boolean OPT_FRAMERATE_DEF = false;
	private static final boolean OPT_IDLE_ANIM_DEF = false;
	private static final boolean OPT_ENTER_SOUND_DEF = true;
	private static final boolean OPT_EXIT_SOUND_DEF = true;
	private static final boolean OPT_EEGG_DEF = true;
	private static final boolean OPT_OVERLAY_DEF = false;

	// ** CONFIG PREF GETTERS **//
	public static boolean getAnim(final Context xContext) {
		// getBoolean throws ClassCastException if a non-boolean value is stored under the key, and
		// the same holds for every getter below.
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(xContext);
		return prefs.getBoolean(OPT_ANIM, OPT_ANIM_DEF);
	}

	public static boolean getFrameRate(final Context xContext) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(xContext);
		return prefs.getBoolean(OPT_FRAMERATE, OPT_FRAMERATE_DEF);
	}

	public static boolean getIdleAnim(final Context xContext) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(xContext);
		return prefs.getBoolean(OPT_IDLE_ANIM, OPT_IDLE_ANIM_DEF);
	}

	public static boolean getExitSound(final Context xContext) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(xContext);
		return prefs.getBoolean(OPT_EXIT_SOUND, OPT_EXIT_SOUND_DEF);
	}

	public static boolean getEnterSound(final Context xContext) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(xContext);
		return prefs.getBoolean(OPT_ENTER_SOUND, OPT_ENTER_SOUND_DEF);
	}

	public static boolean getEEgg(final Context xContext) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(xContext);
		return prefs.getBoolean(OPT_EEGG, OPT_EEGG_DEF);
	}

	/**
	 * ParamiteSpeak.onCreate reads this to choose the hidden background. It is false until set.
	 */
	public static boolean getOverlay(final Context xContext) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(xContext);
		return prefs.getBoolean(OPT_OVERLAY, OPT_OVERLAY_DEF);
	}	
}
