package com.norvinex.appbooster.jar.push;

import android.content.Context;

/**
 * The app's own registration of a push device, handed to
 * {@link af_PushManager#registerDevice} beside the SDK's one.
 */
public interface af_PushDeviceRegistration
{
	/**
	 * Registers the device's push id; runs off the UI thread.
	 * @return true when the registration succeeded
	 */
	boolean onRegisterDevice(Context context, String regId);
}
