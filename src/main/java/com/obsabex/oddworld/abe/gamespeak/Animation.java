/*
 * Swaps an ImageView's background to an animation resource and restarts it, returning the resource
 * id it was given.
 */
package com.obsabex.oddworld.abe.gamespeak;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.widget.ImageView;

public class Animation {

	public static int doAnimation(int in_anim, AnimationDrawable animAnimation,
			ImageView animView, Context context) {
		animAnimation.stop();
		animView.setBackgroundResource(in_anim);
		animAnimation = (AnimationDrawable) animView.getBackground();
		// Restart set to true resets the drawable so playback begins at its first frame.
		animAnimation.setVisible(false, true);
		animAnimation.start();
		return in_anim;
	}

}
