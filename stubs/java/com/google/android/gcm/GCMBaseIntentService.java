// Stand-in for the GCM client's GCMBaseIntentService: dispatches the push service's intents to the callbacks.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {
	public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	protected final String[] senderIds;

	public GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService");
		this.senderIds = senderIds;
	}

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		String action = intent.getAction();
		if (ACTION_REGISTRATION.equals(action)) {
			String id = intent.getStringExtra("registration_id");
			String unreg = intent.getStringExtra("unregistered");
			String err = intent.getStringExtra("error");
			if (id != null) onRegistered(this, id);
			else if (unreg != null) onUnregistered(this, unreg);
			else if (err != null) onError(this, err);
		} else if (ACTION_RECEIVE.equals(action)) {
			// Every RECEIVE intent goes to onMessage here, including deleted-messages notices,
			// which the GCM client library routes to onDeletedMessages instead.
			onMessage(this, intent);
		}
	}
}
