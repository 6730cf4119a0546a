/*
 * Logs errors and warnings under one fixed tag, so all the app's messages can be filtered
 * together.
 */
package com.velbedex.android.usbhostviewer.util;

import android.util.Log;

public class ELog {
	private static final String TAG = "UsbHostViewer";

	public static void e(String msg) {
		Log.e(TAG, msg);
	}

	public static void w(String msg) {
		Log.w(TAG, msg);
	}
}
