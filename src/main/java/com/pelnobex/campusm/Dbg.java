package com.pelnobex.campusm;

import android.util.Log;

/**
 * Logging: debug and verbose lines only when cmApp.DEBUG is on, errors always.
 */
public class Dbg {
	public static void d(String tag, String msg) {
		if (cmApp.DEBUG) Log.d(tag, msg);
	}

	public static void v(String tag, String msg) {
		if (cmApp.DEBUG) Log.v(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
