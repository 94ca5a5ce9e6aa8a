/*
 * Feeds the wall's ListView from the manager's notification list. Each bound row is a white
 * TextView, either new or reused, and stays bold while its notification is unread. Every bind and
 * every tap leaves a printable behind, with duplicates dropped. A tap goes through open, which
 * marks the notification read through the manager singleton, records the opening and switches the
 * parent wall to the notification's web page. The manager swaps the whole list in through
 * setNotifications and reads the printables back to send them.
 */
package com.norvinex.appbooster.jar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norvinex.appbooster.jar.tools.af_Network;
import com.norvinex.appbooster.jar.tools.af_Notification;
import com.norvinex.appbooster.jar.tools.af_Printables;

import java.util.ArrayList;
import java.util.List;

/**
 * The wall's list: one row a notification, unread ones in bold. A tapped row opens its page in
 * the wall and counts as read; what was shown and opened is kept for the events.
 */
public final class af_NotificationAdapter extends BaseAdapter {
	private final Context mContext;
	private final af_Printables mPrintables = new af_Printables();
	/**
	 * Replaced, not copied, by setNotifications, so the adapter holds the caller's list itself.
	 */
	private List<af_Notification> mNotifications = new ArrayList<af_Notification>();
	private af_NotificationsWall mParent;

	af_NotificationAdapter(Context context) {
		mContext = context;
	}

	public void setParent(af_NotificationsWall parent) {
		mParent = parent;
	}

	public af_Printables getPrintables() {
		return mPrintables;
	}

	void setNotifications(List<af_Notification> notifications) {
		mNotifications = notifications;
		notifyDataSetChanged();
	}

	List<af_Notification> getNotifications() {
		return mNotifications;
	}

	public int getCount() {
		return mNotifications.size();
	}

	public af_Notification getItem(int position) {
		return mNotifications.get(position);
	}

	public long getItemId(int position) {
		// The row id is the notification's server id widened to long.
		return getItem(position).id;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		final af_Notification n = getItem(position);
		// A recycled row is fully rebound below, including a new click listener, so nothing from
		// its last item stays.
		TextView row = convertView == null ? new TextView(mContext) : (TextView) convertView;
		row.setText(n.title + "\n" + n.text);
		row.setTextColor(Color.WHITE);
		row.setPadding(16, 16, 16, 16);
		row.setTypeface(null, n.read ? Typeface.NORMAL : Typeface.BOLD);
		row.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				open(n);
			}
		});
		// Runs on every bind, so scrolling a row back into view calls it again; print keeps only
		// the first SHOWN record per id.
		print(n.id, af_Printables.SHOWN);
		return row;
	}

	/** Opens the notification's page in the wall and marks it read. */
	void open(af_Notification n) {
		// Marking read first refreshes the bar and wall counters before the page opens. mParent
		// must have been set through setParent, or the switch throws.
		af_NotificationsManager.getInstance().markRead(n);
		print(n.id, af_Printables.OPENED);
		mParent.swich(af_NotificationsWall.MODE.WEBVIEW, af_Network.tweakUrl(mContext, n.link, n.id, 0), n.title);
	}

	/** Keeps one printable for each notification and event until they are sent. */
	private void print(int id, String event) {
		// Linear scan for the same id and event code. A second bind of notification 101 finds 101
		// with SHOWN and adds nothing, while opening 101 still adds 101 with OPENED.
		for (af_Printables.af_Printable p : mPrintables) {
			if (p.id == id && p.event.equals(event)) {
				return;
			}
		}
		mPrintables.add(new af_Printables.af_Printable(id, event));
	}
}
