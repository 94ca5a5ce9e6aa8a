/*
 * Maps label keys to fixed English strings through one lazily created instance that ignores the
 * context it is given.
 */
package com.norvinex.appbooster.jar.tools;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * The wall's labels.
 */
public final class af_Lang {
	private static af_Lang sInstance;
	private final Map<String, String> mStrings = new HashMap<String, String>();

	private af_Lang() {
		mStrings.put("NOTIFICATIONS", "Notifications");
		mStrings.put("MARKALLREAD", "Mark all read");
		mStrings.put("SENDFEEDBACK", "Send feedback");
		mStrings.put("CLOSE", "Close");
		mStrings.put("BACK", "Back");
		mStrings.put("UNREAD", "unread");
	}

	/**
	 * Synchronized, so concurrent first calls still create only one instance.
	 */
	public static synchronized af_Lang getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new af_Lang();
		}
		return sInstance;
	}

	/** The label for key, or the key itself when there is none. */
	public String getLocalizedString(String key) {
		String s = mStrings.get(key);
		// An unknown key such as "FEEDBACK" comes back unchanged, so a missing label shows its
		// key.
		return s == null ? key : s;
	}
}
