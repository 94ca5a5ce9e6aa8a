/*
 * A dialog without a window title, built in code. A vertical column shows the title and message as
 * two text views in the given typeface, followed by an Ok button that dismisses the dialog.
 */
package com.obsabex.oddworld.abe.gamespeak;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A title and a message in the given font, closed by its Ok button.
 */
public class TwitterDialog extends Dialog {

	public TwitterDialog(Context context, String title, String message, Typeface tf) {
		super(context);
		// Window features must be requested before content is added, so this comes ahead of
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(20, 20, 20, 20);
		// Title first, message beneath it; both use tf.
		for (String text : new String[] { title, message }) {
			TextView tv = new TextView(context);
			tv.setText(text);
			tv.setTypeface(tf);
			layout.addView(tv);
		}
		Button ok = new Button(context);
		ok.setText("Ok");
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
		layout.addView(ok);
		setContentView(layout);
	}

}
