/*
 * Forwards a tag and message to android.util.Log, with each private static method fixing one
 * priority, one passing a caller-given priority through Log.println, and one doing nothing.
 */
package com.sydalio.android;

import android.util.Log;

final class LogWriter {
	
	private static void verbose(String logTag, String message) {
		Log.v(logTag, message);
	}	

	private static void info(String logTag, String message) {
		Log.i(logTag, message);
	}
	
	private static void warn(String logTag, String message) {
		Log.w(logTag, message);
	}
	
	private static void error(String logTag, String message) {
		Log.e(logTag, message);
	}
	
	private static void logAssert(String logTag, String message) {
		// Assert goes through Log.println with Log.ASSERT, the same path logWithPriority uses.
		Log.println(Log.ASSERT, logTag, message);
	}
	
	private static void logWithPriority(int priority, String logTag, String message) {
		Log.println(priority, logTag, message);		
	}
	
	private static void empty() {
		// intentionally empty
	}
	
}
