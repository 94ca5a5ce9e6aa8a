/*
 * Reports, through one shared instance created when the class loads, that no custom gradients are
 * in use.
 */
package com.norvinex.appbooster.jar.tools;

/**
 * The wall's colours: the SDK's own, as no custom gradients are set.
 */
public final class af_CustomGradient {
	private static final af_CustomGradient sInstance = new af_CustomGradient();

	public static af_CustomGradient getInstance() {
		return sInstance;
	}

	public boolean isUsingCustomGradients() {
		return false;
	}
}
