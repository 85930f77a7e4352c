/*
 * Stand-in for the push registration library, which is not served. There is no push service here:
 * the checks pass and register asks nothing, so the registration id stays empty.
 */
package com.google.android.gcm;

import android.content.Context;

public final class GCMRegistrar {
	public static void checkDevice(Context context) {
	}

	public static void checkManifest(Context context) {
	}

	public static String getRegistrationId(Context context) {
		return "";
	}

	public static void register(Context context, String... senderIds) {
	}
}
