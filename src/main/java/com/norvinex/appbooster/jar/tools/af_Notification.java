/*
 * Plain holder shared by the store, the adapter and the manager; only read changes after
 * construction.
 */
package com.norvinex.appbooster.jar.tools;

/**
 * One notification from the server, as the wall lists it.
 */
public final class af_Notification {
	/**
	 * Primary key in the store and the adapter's row id.
	 */
	public final int id;
	public final String title;
	public final String text;
	/** The page the wall opens for it; may hold [NID], [DID] and [SDKTOKEN]. */
	public final String link;
	/**
	 * Changing this alone does not persist anything; markRead also writes the store.
	 */
	public boolean read;

	public af_Notification(int id, String title, String text, String link, boolean read) {
		this.id = id;
		this.title = title;
		this.text = text;
		this.link = link;
		this.read = read;
	}
}
