/*
 * Sends each message to Android's log at the level of the method called, tagged with the simple
 * class name of the object passed as source.
 */
package com.pelsanex.b4s.android.sdk;

import android.util.Log;

/**
 * Logging of the SDK, tagged by the class of the object that logs.
 */
public class B4SLog {

	private static String tag(Object source) {
		String name = source.getClass().getName();
		// Drops the package: "com.pelsanex.b4s.android.sdk.B4SLog" gives "B4SLog"; a name without
		// a dot is kept whole, since lastIndexOf gives -1.
		return name.substring(name.lastIndexOf('.') + 1);
	}

	public static void v(Object source, String message) {
		Log.v(tag(source), message);
	}

	public static void d(Object source, String message) {
		Log.d(tag(source), message);
	}

	public static void i(Object source, String message) {
		Log.i(tag(source), message);
	}

	public static void w(Object source, String message) {
		Log.w(tag(source), message);
	}

	public static void e(Object source, String message) {
		Log.e(tag(source), message);
	}
}
