/*
 * A list of show and open records that can be used across threads, each stamped when made; the
 * adapter fills it and keeps one per id and code.
 */
package com.norvinex.appbooster.jar.tools;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What the wall printed (showed or opened) since the events were last sent.
 */
public final class af_Printables extends CopyOnWriteArrayList<af_Printables.af_Printable> {

	/** Event code of a notification shown in the list. */
	public static final String SHOWN = "1";
	/** Event code of a notification opened from the list. */
	public static final String OPENED = "2";

	/**
	 * One record holding a notification id, an event code and its creation time.
	 */
	public static final class af_Printable {
		public final int id;
		public final String event;
		/** In seconds since the epoch. */
		public final long timestamp;

		public af_Printable(int id, String event) {
			this.id = id;
			this.event = event;
			// Milliseconds divided by 1000, with the remainder dropped.
			this.timestamp = System.currentTimeMillis() / 1000;
		}
	}
}
