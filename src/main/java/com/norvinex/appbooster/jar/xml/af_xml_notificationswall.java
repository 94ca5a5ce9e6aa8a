/*
 * Builds the whole wall layout in code on a dark background. A top row holds the title and close
 * labels. Below it, the ViewAnimator vs takes all the height left over, and a second ViewAnimator,
 * bvs, holds the button strip. In vs, child 0 is the list and child 1 is the web page with a
 * centred progress bar. In bvs, child 0 holds the list's two buttons and child 1 the back button.
 */
package com.norvinex.appbooster.jar.xml;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.norvinex.appbooster.jar.tools.af_Lang;

/**
 * The wall's view: a title line with the close button, the list and the web page (vs), and the
 * list's buttons and the page's buttons (bvs).
 */
public final class af_xml_notificationswall extends LinearLayout {
	public final TextView tv_notifications;
	public final TextView tv_clear;
	public final TextView tv_close;
	public final TextView tv_back;
	public final TextView tv_send;
	public final ListView lv;
	public final WebView wv;
	public final ProgressBar pb;
	public final ViewAnimator vs;
	public final ViewAnimator bvs;

	public af_xml_notificationswall(Context context) {
		super(context);
		af_Lang lang = af_Lang.getInstance(context);
		setOrientation(VERTICAL);
		setBackgroundColor(0xFF222831);

		LinearLayout top = new LinearLayout(context);
		// Left empty here; setNotificationsWallTitle writes the title with its unread count.
		tv_notifications = label(context, "");
		tv_close = label(context, lang.getLocalizedString("CLOSE"));
		tv_close.setId(0xAF000008);
		// Zero width with weight 1 takes the row's free space, which pushes close to the right.
		top.addView(tv_notifications, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		top.addView(tv_close);
		addView(top);

		vs = new ViewAnimator(context);
		lv = new ListView(context);
		vs.addView(lv);
		FrameLayout page = new FrameLayout(context);
		wv = new WebView(context);
		page.addView(wv);
		pb = new ProgressBar(context);
		// Centred over the web view in the same frame.
		page.addView(pb, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		vs.addView(page);
		// Zero height with weight 1 gives vs whatever height the top row and the buttons leave.
		addView(vs, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

		bvs = new ViewAnimator(context);
		LinearLayout listButtons = new LinearLayout(context);
		// Filled later by setNotificationsWallReadButton with the mark-all-read text and its
		// count.
		tv_clear = label(context, "");
		tv_send = label(context, lang.getLocalizedString("SENDFEEDBACK"));
		listButtons.addView(tv_clear, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		// Equal weights split the row in half between the two buttons.
		listButtons.addView(tv_send, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		bvs.addView(listButtons);
		tv_back = label(context, lang.getLocalizedString("BACK"));
		bvs.addView(tv_back);
		addView(bvs);
	}

	/**
	 * Shared style for every label: white centred text with 16 px padding on each side.
	 */
	private static TextView label(Context context, String text) {
		TextView tv = new TextView(context);
		tv.setText(text);
		tv.setTextColor(Color.WHITE);
		tv.setGravity(Gravity.CENTER);
		tv.setPadding(16, 16, 16, 16);
		return tv;
	}
}
