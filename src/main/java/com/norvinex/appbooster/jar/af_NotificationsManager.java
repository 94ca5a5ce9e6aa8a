/*
 * Holds one process-wide manager, created by init, that owns the notification adapter, a bar
 * TextView laid over an activity, and the wall's title and mark-all-read labels.
 * downloadLatestNotifications fetches from the network off the UI thread and writes each item to
 * the local store. It then posts the reloaded list and a counter refresh to the main looper. Every
 * read-state change goes through markRead, which writes the store and calls updateUICount, so the
 * bar and wall labels always come from a fresh unread count. init must run before start, show or
 * any getInstance caller.
 */
package com.norvinex.appbooster.jar;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.norvinex.appbooster.jar.tools.af_Lang;
import com.norvinex.appbooster.jar.tools.af_Network;
import com.norvinex.appbooster.jar.tools.af_Notification;
import com.norvinex.appbooster.jar.tools.af_db;

import org.OpenUDID.OpenUDID_manager;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * The SDK's entry point: keeps the notifications, their unread count on the notifications bar
 * and on the wall, and opens the wall.
 */
public final class af_NotificationsManager {
	private static final String TAG = "af_NotificationsManager";

	/**
	 * Null until init runs; start dereferences it without a check.
	 */
	private static af_NotificationsManager sInstance;

	public final String sdktoken;
	private final Context mContext;
	private final af_NotificationAdapter mAdapter;
	/**
	 * Bound to the main looper, so runnables posted from the download thread touch views on the UI
	 * thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/** The activity the bar is on; a pushed notification's wall opens over it. */
	private Activity mActivity;
	/**
	 * Null until start runs; updateUICount skips the bar while it is null.
	 */
	private TextView mBar;
	private boolean mBarHidden;
	/**
	 * Set through the wall's setters and rewritten on every count change; stays null until a wall
	 * registers it.
	 */
	private TextView mWallTitle;
	private TextView mWallReadButton;

	private af_NotificationsManager(Context context, String sdkToken) {
		mContext = context;
		sdktoken = sdkToken;
		mAdapter = new af_NotificationAdapter(context);
		// Loads the stored list synchronously, so the counts are right before the first download
		// finishes.
		mAdapter.setNotifications(af_db.getDBSync(context).getNotifications());
	}

	/** Runs once, from the application's onCreate. */
	public static void init(Context context, String sdkToken) {
		OpenUDID_manager.sync(context);
		// Keeps the application context rather than the caller's, since the singleton outlives any
		// activity.
		sInstance = new af_NotificationsManager(context.getApplicationContext(), sdkToken);
	}

	public static af_NotificationsManager getInstance() {
		return sInstance;
	}

	public static boolean isLoggingEnabled() {
		return Log.isLoggable(TAG, Log.INFO);
	}

	/** The page's "refresh". */
	public static void refresh(WebView wv) {
		wv.reload();
	}

	/**
	 * Puts the notifications bar on the activity and downloads the latest notifications in the
	 * background.
	 */
	public static void start(final Activity activity) {
		final af_NotificationsManager m = getInstance();
		m.mActivity = activity;
		m.mBar = new TextView(activity);
		m.mBar.setBackgroundColor(0xCC222831);
		m.mBar.setTextColor(Color.WHITE);
		m.mBar.setGravity(Gravity.CENTER);
		m.mBar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				m.show(activity, false);
			}
		});
		((ViewGroup) activity.getWindow().getDecorView()).addView(m.mBar, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
		m.mBarHidden = false;
		// Called directly, since start runs on the UI thread; sets the bar's text and visibility
		// from the stored list before any download.
		m.updateUICount(true);
		m.downloadLatestNotifications(activity, true);
	}

	/** Opens the wall on its list, or on the feedback form. */
	public void show(Activity activity, boolean forceFeedback) {
		mActivity = activity;
		new af_NotificationsWall(activity).show(forceFeedback);
	}

	/** Opens the wall on this notification's page. */
	public void show(af_Notification notification) {
		// Uses the activity saved by start or by the last show, so one of them must have run. The
		// wall is shown before the adapter opens the page in it.
		new af_NotificationsWall(mActivity).show(false);
		mAdapter.open(notification);
	}

	public af_NotificationAdapter getAdapter() {
		return mAdapter;
	}

	public void setNotificationsWallTitle(TextView tv) {
		mWallTitle = tv;
		// Two unread notifications give "Notifications (2)".
		tv.setText(af_Lang.getInstance(mContext).getLocalizedString("NOTIFICATIONS") + " (" + unread() + ")");
	}

	public void setNotificationsWallReadButton(TextView tv) {
		mWallReadButton = tv;
		tv.setText(af_Lang.getInstance(mContext).getLocalizedString("MARKALLREAD") + " (" + unread() + ")");
	}

	/** Marks every notification read; true when one was unread. */
	public boolean allRead() {
		boolean changed = false;
		for (af_Notification n : mAdapter.getNotifications()) {
			if (!n.read) {
				// Each markRead writes the store and refreshes the counters, so two unread
				// notifications mean two writes and two refreshes.
				markRead(n);
				changed = true;
			}
		}
		return changed;
	}

	void markRead(af_Notification n) {
		// Updates memory first, then the store, then the labels. Must run on the UI thread, since
		// updateUICount(true) touches views.
		n.read = true;
		af_db.getDBSync(mContext).setRead(n.id);
		updateUICount(true);
	}

	public void HideBar() {
		mBarHidden = true;
		updateUICount(true);
	}

	public void ShowBar() {
		mBarHidden = false;
		updateUICount(true);
	}

	private int unread() {
		int count = 0;
		for (af_Notification n : mAdapter.getNotifications()) {
			if (!n.read) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Shows the unread count on the bar (hidden while the wall is open or when none is unread)
	 * and on the wall; onUiThread false posts the update to the UI thread.
	 */
	public void updateUICount(boolean onUiThread) {
		if (!onUiThread) {
			// Re-enters with true on the main looper, so callers off the UI thread pass false.
			mHandler.post(new Runnable() {
				public void run() {
					updateUICount(true);
				}
			});
			return;
		}
		int count = unread();
		if (mBar != null) {
			mBar.setText(af_Lang.getInstance(mContext).getLocalizedString("NOTIFICATIONS") + ": " + count + " "
					+ af_Lang.getInstance(mContext).getLocalizedString("UNREAD"));
			// Visible only when the bar is not hidden and something is unread. Two unread and not
			// hidden shows "Notifications: 2 unread"; zero unread hides the bar even after
			// ShowBar.
			mBar.setVisibility(mBarHidden || count == 0 ? View.GONE : View.VISIBLE);
		}
		if (mWallTitle != null) {
			// Calling the setters again re-counts unread and rewrites both labels.
			setNotificationsWallTitle(mWallTitle);
		}
		if (mWallReadButton != null) {
			setNotificationsWallReadButton(mWallReadButton);
		}
	}

	/**
	 * Fetches the notifications, stores them and updates the list and the counters; with
	 * inBackground it returns at once and does so off the UI thread.
	 */
	public void downloadLatestNotifications(final Context context, boolean inBackground) {
		if (inBackground) {
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					// Re-enters with false on the AsyncTask's worker thread.
					downloadLatestNotifications(context, false);
					return null;
				}
			}.execute();
			return;
		}
		String res = af_Network.getNotifications(context.getApplicationContext(), sdktoken, null, false, -1);
		// No response leaves the store, the list and the counters as they were.
		if (res == null) {
			return;
		}
		final af_db db = af_db.getDBSync(context);
		try {
			// Each item needs an id and a title, or a JSONException ends the loop. A missing text
			// or link becomes an empty string through optString.
			JSONArray list = new JSONObject(res).getJSONArray("notifications");
			for (int i = 0; i < list.length(); i++) {
				JSONObject o = list.getJSONObject(i);
				db.putNotification(new af_Notification(o.getInt("id"), o.getString("title"), o.optString("text"),
						o.optString("link"), false));
			}
		} catch (JSONException e) {
			Log.e(TAG, "Unreadable notifications: " + res, e);
			// Items stored before the unreadable one stay in the store, but the adapter is not
			// updated.
			return;
		}
		// Re-read from the store, so the list also holds older notifications with their read
		// flags, newest id first.
		final List<af_Notification> notifications = db.getNotifications();
		// setNotifications calls notifyDataSetChanged, which has to happen on the UI thread.
		mHandler.post(new Runnable() {
			public void run() {
				mAdapter.setNotifications(notifications);
				updateUICount(true);
			}
		});
	}
}
