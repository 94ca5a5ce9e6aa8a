/*
 * Forwards GCM registration and unregistration for one sdk token to af_PushManager; subclasses
 * pass the token and sender ids to the constructor and still implement onMessage.
 */
package com.norvinex.appbooster.jar.push;

import android.content.Context;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

/**
 * Norvinex push notifications main intent service receiver.
 * <br/><br/>
 * Forwards GCM registration and unregistration events to {@link af_PushManager}.
 */
public abstract class af_GCMBaseIntentService extends GCMBaseIntentService
{
	/**
	 * Passed along unchanged with every registration event.
	 */
	private String mSdkToken;
	
    public af_GCMBaseIntentService(String sdkToken, String... senderIds)
    {
    	super(senderIds);
    	mSdkToken = sdkToken;
    }

    @Override
    protected void onError(Context context, String errorId)
    {
    }

    @Override
    protected void onRegistered(Context context, String registrationId)
    {
    	af_PushManager.onRegistered(mSdkToken, context, registrationId);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId)
    {
    	// Unregistration is reported only while GCMRegistrar still marks the device as registered
    	// on the server.
    	if(GCMRegistrar.isRegisteredOnServer(context))
            af_PushManager.onUnregistered(mSdkToken, context, registrationId);
    }
}
