/*
 * Writes to the Android log under one tag. error logs the stack trace and passes a null message as
 * the text "null".
 */
package com.cyvevex.digipass.mobile.android.core;

import android.util.Log;

/**
 * Log output of the app's UI layer.
 */
public final class Logger {
	private static final String TAG = "DPMobile";

	private Logger() {
	}

	public static void error(Throwable t) {
		Log.e(TAG, String.valueOf(t.getMessage()), t);
	}

	public static void debug(String message) {
		Log.d(TAG, message);
	}
}
