/*
 * Wraps one SQLite file through a process-wide helper. It holds a notifications table keyed by
 * server id and an unkeyed events table whose rowid gives arrival order. Every public method is
 * synchronized on the single instance, so no two of those calls run at once across the download
 * thread, the UI thread and SetEventTask's worker. Events follow a read, send, delete cycle:
 * getEvents returns them oldest first and clearEvents removes that many from the front.
 */
package com.norvinex.appbooster.jar.tools;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's local store: the notifications last downloaded, with their read state, and the
 * events waiting to be sent.
 */
public final class af_db extends SQLiteOpenHelper {
	/**
	 * Created on first use with the application context and reused afterwards.
	 */
	private static af_db sInstance;

	private af_db(Context context) {
		super(context, "af_db", null, 1);
	}

	public static synchronized af_db getDBSync(Context context) {
		if (sInstance == null) {
			sInstance = new af_db(context.getApplicationContext());
		}
		return sInstance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// read defaults to 0, so a row inserted by putNotification, which never sets read, starts
		// unread.
		db.execSQL("CREATE TABLE notifications (id INTEGER PRIMARY KEY, title TEXT, text TEXT, link TEXT, read INTEGER NOT NULL DEFAULT 0)");
		// Has no primary key; the implicit rowid orders the events.
		db.execSQL("CREATE TABLE events (id TEXT, event INTEGER, timestamp INTEGER, ta TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** Stores a downloaded notification; one already stored keeps its read state. */
	public synchronized void putNotification(af_Notification n) {
		ContentValues values = new ContentValues();
		values.put("id", n.id);
		values.put("title", n.title);
		values.put("text", n.text);
		values.put("link", n.link);
		SQLiteDatabase db = getWritableDatabase();
		// insertWithOnConflict returns -1 when the id already exists. The update then rewrites
		// title, text and link but not read, so notification 101, once read and downloaded again,
		// stays read.
		if (db.insertWithOnConflict("notifications", null, values, SQLiteDatabase.CONFLICT_IGNORE) == -1) {
			db.update("notifications", values, "id = ?", new String[] { Integer.toString(n.id) });
		}
	}

	public synchronized List<af_Notification> getNotifications() {
		return readNotifications(null, null);
	}

	/** The stored notification with this id, or null. */
	public synchronized af_Notification getNotificationById(Context context, int id) {
		List<af_Notification> list = readNotifications("id = ?", new String[] { Integer.toString(id) });
		return list.isEmpty() ? null : list.get(0);
	}

	private List<af_Notification> readNotifications(String selection, String[] args) {
		List<af_Notification> list = new ArrayList<af_Notification>();
		Cursor c = getReadableDatabase().query("notifications", new String[] { "id", "title", "text", "link", "read" },
				selection, args, null, null, "id DESC");
		while (c.moveToNext()) {
			list.add(new af_Notification(c.getInt(0), c.getString(1), c.getString(2), c.getString(3), c.getInt(4) != 0));
		}
		c.close();
		return list;
	}

	public synchronized void setRead(int id) {
		ContentValues values = new ContentValues();
		values.put("read", 1);
		// An id with no row updates nothing.
		getWritableDatabase().update("notifications", values, "id = ?", new String[] { Integer.toString(id) });
	}

	/**
	 * The id may be null for events about the wall itself. The ta column is never set here, and
	 * the timestamp is in seconds.
	 */
	synchronized void addEvent(String id, int event) {
		ContentValues values = new ContentValues();
		values.put("id", id);
		values.put("event", event);
		values.put("timestamp", System.currentTimeMillis() / 1000);
		getWritableDatabase().insert("events", null, values);
	}

	public synchronized List<af_Event> getEvents() {
		List<af_Event> list = new ArrayList<af_Event>();
		Cursor c = getReadableDatabase().query("events", new String[] { "id", "event", "timestamp", "ta" },
				null, null, null, null, "rowid");
		while (c.moveToNext()) {
			list.add(new af_Event(c.getString(0), c.getInt(1), c.getLong(2), c.getString(3)));
		}
		c.close();
		return list;
	}

	/** Deletes the count oldest events: those that getEvents returned before they were sent. */
	public synchronized void clearEvents(int count) {
		// Deletes by rowid, so events added after the getEvents call have higher rowids and
		// survive. If five were read, one more added and then clearEvents(5) runs, only the new
		// one is left.
		getWritableDatabase().delete("events", "rowid IN (SELECT rowid FROM events ORDER BY rowid LIMIT ?)",
				new String[] { Integer.toString(count) });
	}

	/**
	 * Records an event off the UI thread. Run as execute(context, notification id or null,
	 * event code, unique); with unique, an event already waiting under the same id and code is
	 * not recorded again.
	 */
	public static class SetEventTask extends AsyncTask<Object, Void, Void> {
		@Override
		protected Void doInBackground(Object... params) {
			// The parameters are positional; a wrong type, or a code that is not numeric, throws
			// in the worker.
			af_db db = getDBSync((Context) params[0]);
			String id = (String) params[1];
			int event = Integer.parseInt((String) params[2]);
			if ((Boolean) params[3]) {
				// Compares against every waiting event, with the code compared as an int.
				for (af_Event e : db.getEvents()) {
					// A null id matches only events stored with a null id, such as the wall's own.
					if (e.getEvent() == event && (id == null ? e.getId() == null : id.equals(e.getId()))) {
						return null;
					}
				}
			}
			db.addEvent(id, event);
			return null;
		}
	}
}
