/*
 * Reuses the Slig screen wholesale; the constructor swaps in the Scrab's tables after the
 * superclass field initializers run and before onCreate reads them.
 */
package com.obsabex.oddworld.abe.gamespeak;

/**
 * Scrab screen: the Slig screen's taps, menu and notification sounds, with the Scrab's layout
 * and sounds.
 */
public class ScrabSpeak extends SligSpeak {

	public ScrabSpeak() {
		charName = "Scrab";
		layout = R.layout.scrab;
		namesArray = R.array.ScrabGamespeak;
		soundInts = new int[] { R.raw.howl, R.raw.shriek };
		soundNames = new String[] { "Howl", "Shriek" };
		// Two slots, placed at the boxes of the Slig's first and fourth sounds.
		boxes = new int[][] { { 50, 175, 70, 100 }, { 450, 580, 70, 100 } };
	}

}
