/*
 * Passes a debug message straight to Android's Log.d under the given tag.
 */
package com.pelveno.rp;

import android.util.Log;

public class Debug {
	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}
}
