/*
 * Immutable row of the events table as af_db.getEvents reads it, in column order id, event,
 * timestamp, ta.
 */
package com.norvinex.appbooster.jar.tools;

/**
 * One event recorded in the local store, waiting to be sent to the server.
 */
public final class af_Event {
	private final String mId;
	private final int mEvent;
	private final long mTimestamp;
	private final String mTargetAppId;

	/**
	 * Package-private, so only code in the tools package builds events.
	 */
	af_Event(String id, int event, long timestamp, String targetAppId) {
		mId = id;
		mEvent = event;
		mTimestamp = timestamp;
		mTargetAppId = targetAppId;
	}

	/** The notification the event is about, or null for the wall itself. */
	public String getId() {
		return mId;
	}

	public int getEvent() {
		return mEvent;
	}

	/** When it happened, in seconds since the epoch. */
	public long getTimestamp() {
		return mTimestamp;
	}

	/**
	 * Read from the ta column, which addEvent leaves unset, so events recorded by addEvent return
	 * null here.
	 */
	public String getTargetAppId() {
		return mTargetAppId;
	}
}
