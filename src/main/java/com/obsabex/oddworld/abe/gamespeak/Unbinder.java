/*
 * Recursively strips a view tree once its screen is destroyed. Backgrounds drop their callback,
 * children are visited depth first, and each group is emptied only after all its children are
 * done.
 */
package com.obsabex.oddworld.abe.gamespeak;

import android.view.View;
import android.view.ViewGroup;

public class Unbinder {

	/**
	 * Frees a screen's view tree on destroy: each background lets go of its view, and each view
	 * group of its children, so the drawables can be collected.
	 */
	public static void unbindDrawables(View view) {
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				unbindDrawables(group.getChildAt(i));
			}
			group.removeAllViews();
		}
	}

}
