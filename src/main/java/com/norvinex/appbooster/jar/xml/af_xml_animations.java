/*
 * Builds fresh Animation objects in code for the wall's transitions. All of them last DURATION,
 * except no_anim, which takes its length from the caller.
 */
package com.norvinex.appbooster.jar.xml;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * The wall's page transitions.
 */
public final class af_xml_animations {
	/**
	 * In milliseconds.
	 */
	private static final long DURATION = 300;

	private af_xml_animations() {
	}

	/** The feedback page comes up from the bottom. */
	public static Animation slide_up_in() {
		// Starts one parent height below (y fraction 1) and ends in place (0).
		return timed(new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0,
				Animation.RELATIVE_TO_PARENT, 1, Animation.RELATIVE_TO_PARENT, 0), DURATION);
	}

	/** The feedback page goes down again. */
	public static Animation slide_down_out() {
		return timed(new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0,
				Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 1), DURATION);
	}

	/**
	 * The caller's listener is told when the fade starts and ends.
	 */
	public static Animation fade_in(Animation.AnimationListener listener) {
		Animation a = timed(new AlphaAnimation(0, 1), DURATION);
		a.setAnimationListener(listener);
		return a;
	}

	public static Animation fade_out(Animation.AnimationListener listener) {
		Animation a = timed(new AlphaAnimation(1, 0), DURATION);
		a.setAnimationListener(listener);
		return a;
	}

	/** Keeps a view as it is for as long as the other view moves. */
	public static Animation no_anim(long duration) {
		// Alpha stays at 1, so the view looks unchanged while an animation of the given length
		// runs on it.
		return timed(new AlphaAnimation(1, 1), duration);
	}

	private static Animation timed(Animation a, long duration) {
		// Returns the same object, so each builder sets it up in one expression.
		a.setDuration(duration);
		return a;
	}
}
