/*
 * Shows a dialog that flips between the notification list and an embedded WebView, which loads
 * either a notification's page or a feedback form. The vs view holds the two pages, with child 0
 * being the list, and bvs (the button row) switches in step with it. swich makes every page change
 * in both directions, and close and the back key use it to return to the list before dismissing.
 * The af_NotificationsManager singleton supplies the adapter and hides its bar while the wall is
 * open. Pages in the WebView can call close and refresh through a JavaScript bridge named
 * "Android".
 */
package com.norvinex.appbooster.jar;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.norvinex.appbooster.jar.tools.af_CustomGradient;
import com.norvinex.appbooster.jar.tools.af_Lang;
import com.norvinex.appbooster.jar.tools.af_Network;
import com.norvinex.appbooster.jar.tools.af_db;
import com.norvinex.appbooster.jar.xml.af_xml_animations;
import com.norvinex.appbooster.jar.xml.af_xml_notificationswall;

/**
 * This is the dialog to show the list of notifications to the user,
 * retrieved from the server.
 */
@SuppressLint({ "SetJavaScriptEnabled" })
public final class af_NotificationsWall extends Dialog
{
	private static final String TAG = "af_NotificationsWall";
	
    // FEEDBACK slides the page in and hides the button row; any other mode fades it in and keeps
    // the buttons.
    public enum MODE {FEEDBACK, WEBVIEW};
	
	private final Context mContext;

	private final af_xml_notificationswall mWallLayout;
	// Read only in the constructor, so setFullScreen affects only walls created after the call;
	// false leaves a 12-pixel padding around the window.
	private static boolean sFullScreen=false;

	// Remembers the mode that opened the current web page, so swich(null, ...) can play the
	// matching exit animation; it is null after a plain show.
	private MODE mPreviousMode;

	// Set by show; while true, close always dismisses the whole dialog instead of stepping back
	// from the web page to the list.
	private boolean mForceFeeback = false;

	/**
	 * Creates a new wall.
	 * @param context
	 */
	@SuppressLint({ "SetJavaScriptEnabled" })
	public af_NotificationsWall(Context context) {
		// Dialog init
		super(context, android.R.style.Theme_Dialog);
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		View decorView = getWindow().getDecorView();
		if (sFullScreen == true) {
			decorView.setPadding(0, 0, 0, 0);
		}
		else {
			decorView.setPadding(12, 12, 12, 12);
		}
		// Fully transparent white
		decorView.setBackgroundColor(0x00FFFFFF);

		mContext = context;

		mWallLayout = new af_xml_notificationswall(context);

		setContentView(mWallLayout);
		
		setCancelable(true);

		// Registers the title and read-button views with the manager singleton; swich calls
		// setNotificationsWallTitle again when returning, to restore the list title.
		af_NotificationsManager.getInstance().setNotificationsWallTitle(mWallLayout.tv_notifications);
		af_NotificationsManager.getInstance().setNotificationsWallReadButton(mWallLayout.tv_clear);
		
		//Fill up the notifications list
		af_NotificationAdapter adapter = af_NotificationsManager.getInstance().getAdapter();
		// Without an adapter the list stays empty; setParent links the adapter back to this wall.
		if (adapter != null) {
			adapter.setParent(this);
			mWallLayout.lv.setAdapter(adapter);
		}

		// Add listeners
		View.OnClickListener oclclose = new View.OnClickListener() {
			// Close and back share one listener. Only the view with this id passes forcelist true,
			// so the other one, pressed on a web page, just returns to the list.
			public void onClick(View v) {
				// A click on the view with this layout id forces the wall to close
				close(v.getId() == 0xAF000008);
			}
		};
		mWallLayout.tv_close.setOnClickListener(oclclose);
		mWallLayout.tv_back.setOnClickListener(oclclose);

		mWallLayout.tv_clear.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The list is redrawn only when allRead reports true.
				if (af_NotificationsManager.getInstance().allRead()) {
					af_NotificationAdapter adapter = af_NotificationsManager.getInstance().getAdapter();
					adapter.notifyDataSetChanged();
				}
			}
		});

		mWallLayout.tv_send.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new af_db.SetEventTask().execute(mContext, null, "8", false);
				String feedbackurl = af_Network.tweakUrl(mContext, "https://sdk.feedback.example/ws/sdk/generic/v1/feedback/feedbackForm.php?t=[SDKTOKEN]&did=[DID]", null, 0);
				
				af_CustomGradient customGradient = af_CustomGradient.getInstance();
				customGradient.isUsingCustomGradients();
				
				swich(MODE.FEEDBACK, feedbackurl, af_Lang.getInstance(mContext).getLocalizedString("SENDFEEDBACK"));
			}
		});

		// Configure the webview
        mWallLayout.wv.clearCache(true);
        WebSettings ws = mWallLayout.wv.getSettings();
		// The handler field passed to the bridge is already set at this point, because field
		// initializers run after super returns and before the rest of the constructor body.
		ws.setJavaScriptEnabled(true);
		mWallLayout.wv.setVerticalScrollbarOverlay(true);
		
		//Hide the loading bar when the webview is ready
		mWallLayout.wv.addJavascriptInterface(new JavaScriptInterface(handler), "Android");
		mWallLayout.wv.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				// pb is made visible whenever a load starts (in initBeforeDisplay and swich) and
				// is hidden only when progress reaches 100.
				if (progress == 100) {
					mWallLayout.pb.setVisibility(View.GONE);
				}
			}
		});

		mWallLayout.wv.setWebViewClient(new WebViewClient() {
			/**
			 * Shows an error Toast
			 */
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Toast.makeText(mContext, "error: "+description, Toast.LENGTH_SHORT).show();
			}

			/**
			 * Opens market:// URLs in the Market app
			 */
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url != null && url.startsWith("market://")) {
					try {
						view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					} catch (ActivityNotFoundException e) {
						Log.e(TAG, "", e);
					}
					return true;
				} else {
					return false;
				}
			}
		});
	}

	/**
	 * Shows the notification wall
	 */
	public void show (boolean forceFeedback) {
		mForceFeeback = forceFeedback;
		
		// The event type is "4" for a normal open and "13" when the wall opens directly on the
		// feedback form.
		String eventType = "4";
		if (forceFeedback) {
			eventType = "13";
		}
		
		try
		{
			// A missing class at run time is only logged, so the wall still opens.
			new af_db.SetEventTask().execute(mContext, null, eventType, false);
		}
		catch (NoClassDefFoundError e)
		{
			Log.e(TAG, "", e);
		}
		
		// Hide the notifications bar
		af_NotificationsManager.getInstance().HideBar();

		// Update the counter
		af_NotificationsManager.getInstance().updateUICount(true);
		
		// Resets the page before super.show, so a reused dialog never reopens on the last web
		// page.
		initBeforeDisplay(forceFeedback);

		super.show(); 
	}


	/**
	 * Prepares the content
	 */
	private void initBeforeDisplay(boolean forceFeedback) {
		if (forceFeedback) {
			mWallLayout.pb.setVisibility(View.VISIBLE);
			mWallLayout.wv.loadUrl(af_Network.tweakUrl(mContext, "https://sdk.feedback.example/ws/sdk/generic/v1/feedback/feedbackForm.php?t=[SDKTOKEN]&did=[DID]", null, 0));
			mWallLayout.wv.requestFocus(View.FOCUS_DOWN);
			mWallLayout.bvs.setVisibility(View.GONE);

			// Jumps to the web page without animation. Setting mPreviousMode to FEEDBACK makes a
			// later swich(null, ...) slide the form down and bring the button row back.
			mWallLayout.vs.setDisplayedChild(1);
			mWallLayout.tv_notifications.setText(af_Lang.getInstance(mContext).getLocalizedString("SENDFEEDBACK")); 

			mPreviousMode = MODE.FEEDBACK;
		}
		else {
			mWallLayout.bvs.setVisibility(View.VISIBLE);
			mWallLayout.vs.setDisplayedChild(0);
			// With null, a later swich(null, ...) out of a web page uses the fade animations.
			mPreviousMode = null;
		}
	}


	/**
	 * Changes the wall page
	 * to the specified one
	 * @param mode Which mode 
	 * @param data The URL to load
	 * @param title_str The title to display
	 */
	public void swich (MODE mode, String data, String title_str) {
		// Detect previous mode when none specified in the parameters.
		if (mode == null) {
			// Closing callers pass only nulls. For example, backing out of the feedback form gives
			// FEEDBACK here, so the slide-down exit runs and bvs becomes visible again.
			mode = mPreviousMode;
		}

		// NOTIFICATIONS to WEBVIEW
		if (mWallLayout.vs.getDisplayedChild() == 0) {
			//Start loading and show its progress bar
			mWallLayout.pb.setVisibility(View.VISIBLE);
			// data and title_str are used only when leaving the list; on the way back they are
			// ignored.
			mWallLayout.wv.loadUrl(data);
			mWallLayout.wv.requestFocus(View.FOCUS_DOWN);
			
			if(mode == MODE.FEEDBACK){
				mWallLayout.vs.setInAnimation(af_xml_animations.slide_up_in());
				//if we go to feedback, hide the buttons. if we go to webview (ie: we clicked a notif), keep them
				mWallLayout.bvs.setVisibility(View.GONE);
			}
			else {
				mWallLayout.vs.setInAnimation(af_xml_animations.fade_in(null));
			}
			
			// The outgoing page gets a no-op animation as long as the incoming one, so it stays
			// visible until it is covered.
			mWallLayout.vs.setOutAnimation(af_xml_animations.no_anim(mWallLayout.vs.getInAnimation().getDuration()));
			mWallLayout.vs.showNext();
			// bvs advances together with vs, so the button set matches the page.
			mWallLayout.bvs.showNext();

			//update screen title
			mWallLayout.tv_notifications.setText(title_str);

			mPreviousMode = mode;
		}
		// WEBVIEW to NOTIFICATIONS
		else {
			//Stop loading and refresh the list
			mWallLayout.wv.stopLoading();

			// Redraws the list with any data that changed while the page was open.
			af_NotificationAdapter adapter = af_NotificationsManager.getInstance().getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}

			if (mode == MODE.FEEDBACK) {
				mWallLayout.vs.setOutAnimation(af_xml_animations.slide_down_out());
				mWallLayout.bvs.setVisibility(View.VISIBLE);
			}
			else {
				mWallLayout.vs.setOutAnimation(af_xml_animations.fade_out(null));
			}
			
			mWallLayout.vs.setInAnimation(af_xml_animations.no_anim(mWallLayout.vs.getOutAnimation().getDuration()));

			//update screen title
			af_NotificationsManager.getInstance().setNotificationsWallTitle(mWallLayout.tv_notifications);

			// showPrevious on both views returns them to the list and its buttons.
			mWallLayout.vs.showPrevious();
			mWallLayout.bvs.showPrevious();
		}
	}

	void close(boolean forcelist) {
		// Example: back pressed on a notification's page after show(false) means mForceFeeback is
		// false, forcelist is false and the child is 1, so only the list comes back and the dialog
		// stays open. From the list, or after show(true), the else branch runs.
		if (!mForceFeeback && !forcelist && mWallLayout.vs.getDisplayedChild() != 0) {
			swich(null, null, null);
		} else {
			//go back to the list
			if (mWallLayout.vs.getDisplayedChild() != 0) {
				// Returning to the list first leaves the dialog on child 0 with bvs visible for
				// its next show.
				swich(null, null, null);
			}

			af_NotificationAdapter adapter = af_NotificationsManager.getInstance().getAdapter();
			if (adapter != null) {
				// Sends adapter.getPrintables with the manager's sdktoken on an async task before
				// dismissing.
				new af_Network.sendEventsAsyncTask(mContext).execute(adapter.getPrintables(), af_NotificationsManager.getInstance().sdktoken);
			}

			// Close the dialog
			this.dismiss();

			// Show the notifications bar
			af_NotificationsManager.getInstance().ShowBar();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			close(false);
			// Back is consumed and routed through close. Other keys return false without calling
			// super.
			return true;
		}

		return false;
	}

	// The WebView calls these @JavascriptInterface methods on a background thread, so each one
	// only posts a message carrying an "action" string to the handler.
	public final class JavaScriptInterface {
		private Handler mHandler;

		JavaScriptInterface(Handler h){
			mHandler = h;
		}

		@JavascriptInterface
		public void close() {
			Message msg = mHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putString("action", "close");
			msg.setData(b);
			mHandler.sendMessage(msg);
		}

		@JavascriptInterface
		public void refresh() {
			Message msg = mHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putString("action", "refresh");
			msg.setData(b);
			mHandler.sendMessage(msg);	
		}
	}

	// Built during construction with the constructing thread's looper, so close and refresh run on
	// that thread; missing or unknown actions are ignored.
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String action = msg.getData().getString("action");
			if(action!=null && action.equals("close"))
				close(false);
			else if(action!=null && action.equals("refresh"))
				af_NotificationsManager.refresh(mWallLayout.wv);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stretches the dialog window to the full screen once the dialog is created.
		getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
	}

	/**
	 * Enables or disables the full screen
	 * mode on its launch;
	 */
	static void setFullScreen (boolean full) {
		sFullScreen = full;
	}
}
