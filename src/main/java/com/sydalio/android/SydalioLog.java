/*
 * Logs printf-style messages to logcat under one shared tag, dropping those below a global minimum
 * priority. Each priority method formats with Locale.US, writes to Log, then hands a one-letter
 * tag and the text to appendToCache. Caching starts only once loadSettings reads the
 * SydalioLogCache meta-data flag as true, which also creates the list that appendToCache and
 * dumpCache lock on. A formatting failure is caught and reported as one error line with the raw
 * pattern and arguments.
 */
package com.sydalio.android;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

final class SydalioLog {

	/**
	 * Tag for every logcat line written here; it is non-final and package-visible.
	 */
	static String logTag = "Sydalio";	
	
	/**
	 * Defaults to Log.INFO, so verbose and debug messages are dropped until setLogLevel lowers it.
	 */
	private static int logLevel = Log.INFO;		
	private static boolean printStackTraces = false;
	
	/**
	 * Null until loadSettings runs with caching on; it is also the lock for cache reads and
	 * writes.
	 */
	private static List<String> logCache;
	private static boolean cacheEnabled = false;
	
	private static final int maxCacheEntries = 50;
	
	private static String formatErrorMessage = 
			"Error formatting log message: %s, with params: %s";
		
	
	/**
	 * <p>reads sydalio config from xml, config data must have value from list below<br></P> 
	 * <ul>
	 * <li>SydalioLogCache boolean value</li>
	 * </ul>
	 * 
	 * 
	 * @param context context used to read the application meta-data
	 */
	public static void loadSettings(Context context){
		try{
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if(ai.metaData!=null){				
				
				// Bundle.getBoolean gives false for a missing key, so an absent entry turns
				// caching off.
				Boolean isCacheValueFound = ai.metaData.getBoolean("SydalioLogCache");
				if(isCacheValueFound!= cacheEnabled){
					cacheEnabled = isCacheValueFound;
					// The list is created only below, so on first enabling this message is not
					// cached.
					SydalioLog.info("Sydalio Setting found: %s value: %s", "SydalioLogCache", isCacheValueFound);
				}
			}
		}catch(Exception e){}		
		
		// Each call with caching on replaces the list, discarding earlier entries.
		if(cacheEnabled)
			logCache = new ArrayList<String>(maxCacheEntries);
	}
	
	public static String dumpCache() {
		if(!cacheEnabled) return "SydalioLogCache is not enabled.";
		StringBuilder sb = new StringBuilder();
		synchronized(logCache){
			int line = 0;
			for(String entry : logCache){				
				// Lines are numbered from 0, oldest first, e.g. "0: I; started".
				sb.append(String.format(Locale.getDefault(), "%d: %s\n", line, entry));
				line++;
			}
		}
		return sb.toString();
	}
	
	private static void appendToCache(String tag, String msg){
		if(cacheEnabled && null!=logCache){
			synchronized(logCache){
				String anEntry = String.format(Locale.getDefault(), "%s; %s", tag, msg);
				// At 50 entries the oldest is removed before the add, so the list never exceeds
				// 50.
				if(logCache.size()>=maxCacheEntries)
					logCache.remove(0);							
				
				logCache.add(anEntry);
			}
		}
	}		
	
	/**
	 * Set to true to log Stacktraces if an Exception is logged with
	 * SydalioLog.error()
	 */
	public static void setPrintStackTraces(boolean flag) {
		printStackTraces = flag;
	}

	public static boolean isPrintStackTraces() {
		return printStackTraces;
	}

	public static void setLogLevel(String level) {		
		// Matches a one-letter or full-word name ignoring case, e.g. "Warn" gives Log.WARN;
		// anything else is reported as an error and leaves the level unchanged.
		int logLevel = Log.VERBOSE;		
		if(level.compareToIgnoreCase("v")==0 || level.compareToIgnoreCase("verbose")==0)
			logLevel = Log.VERBOSE;
		else if(level.compareToIgnoreCase("d")==0 || level.compareToIgnoreCase("debug")==0)
			logLevel = Log.DEBUG;
		else if(level.compareToIgnoreCase("i")==0 || level.compareToIgnoreCase("info")==0)
			logLevel = Log.INFO;
		else if(level.compareToIgnoreCase("w")==0 || level.compareToIgnoreCase("warning")==0 || level.compareToIgnoreCase("warn")==0)
			logLevel = Log.WARN;
		else if(level.compareToIgnoreCase("e")==0 || level.compareToIgnoreCase("error")==0)
			logLevel = Log.ERROR;
		else if(level.compareToIgnoreCase("a")==0 || level.compareToIgnoreCase("assert")==0)
			logLevel = Log.ASSERT;
		else{
			SydalioLog.error("Invalid LogLevel [%s] it should be 'V' (verbose), 'D' (debug), 'I' (info),'W' (warn), 'E' (error) or 'A' (assert)", level);
			return;
		}
		setLogLevel(logLevel);
	}

	/**
	 * Sets the log level to SydaLio defined levels (Debug, Error ...).
	 */
	public static void setLogLevel(int logLevel) {
		// Only Log.VERBOSE (2) through Log.ASSERT (7) are accepted; the error for a bad value is
		// itself filtered by the current level.
		if (logLevel < Log.VERBOSE || logLevel > Log.ASSERT) {
			SydalioLog.error(
							"Invalid LogLevel [%d] it should be Log.VERBOSE, Log.DEBUG, Log.INFO, Log.WARN, Log.ERROR or Log.ASSERT",
							logLevel);
		} else {
			SydalioLog.logLevel = logLevel;
		}
	}
	
	/**
	 * Returns the current log level
	 */
	public static int getLogLevel() {
		return SydalioLog.logLevel;
	}
	
	/** Send a VERBOSE log message. */
    public static void verbose(String message, Object... obj){
    	// A message passes only when the current level is at or below its priority; at the default
    	// INFO (4), VERBOSE (2) is dropped.
    	if(logLevel<=Log.VERBOSE){
	    	try {
					// Formatting runs once for logcat and once for the cache; a bad pattern throws
					// before either write.
					Log.v(logTag, String.format(Locale.US, message, obj));		    	
		    	appendToCache("V", String.format(Locale.US, message, obj));
	    	} 
	    	catch (Exception e) {
	    		// The fallback line skips the cache and shows the unformatted pattern with the
	    		// arguments via Arrays.toString.
	    		Log.e(logTag, String.format(Locale.US, formatErrorMessage, message, Arrays.toString(obj)));
	    		e.toString();
			}
    	}
    }    
    
    /** Send a DEBUG log message. */
	public static void debug(String message, Object... obj) {
		if (logLevel <= Log.DEBUG) {
			try {
				Log.d(logTag, String.format(Locale.US, message, obj));
				appendToCache("D", String.format(Locale.US, message, obj));
			} catch (Exception e) {
				Log.e(logTag, String.format(Locale.US, formatErrorMessage, message, Arrays.toString(obj)));
				e.toString();
			}
		}
	}
    
	/** Send an INFO log message. */
	public static void info(String message, Object... obj) {
		if (logLevel <= Log.INFO) {
			try {
				Log.i(logTag, String.format(Locale.US, message, obj));
				appendToCache("I", String.format(Locale.US, message, obj));
			} catch (Exception e) {
				Log.e(logTag, String.format(Locale.US, formatErrorMessage, message, Arrays.toString(obj)));
				e.toString();
			}
		}
	}
	
	/** Send a WARN log message. */
	public static void warn(String message, Object... obj) {
		if (logLevel <= Log.WARN) {
			try {
				Log.w(logTag, String.format(Locale.US, message, obj));
				appendToCache("W", String.format(Locale.US, message, obj));
			} 
			catch (Exception e) {
				Log.e(logTag, String.format(Locale.US, formatErrorMessage, message, Arrays.toString(obj)));
				e.toString();
			}
		}
	}	
	

	/** Send an ERROR log message. */
	public static void error(String message, Object... obj) {
		if (logLevel <= Log.ERROR) {
			try {
				Log.e(logTag, String.format(Locale.US, message, obj));
				appendToCache("E", String.format(Locale.US, message, obj));
			} 
			catch (Exception e) {
				Log.e(logTag, String.format(Locale.US, formatErrorMessage, message, Arrays.toString(obj)));
				e.toString();
			} 
			finally {
				// Runs even when formatting failed; each Exception argument gets its stack trace
				// as a separate, uncached error line.
				if (printStackTraces) {
					for (Object ob : obj) {
						if (ob instanceof Exception) {
							StringWriter exceptionDetails = new StringWriter();
							PrintWriter pw = new PrintWriter(exceptionDetails);
							((Exception) ob).printStackTrace(pw);
							Log.e(logTag, exceptionDetails.toString());
						}
					}
				}
			}
		}
	}
	
	/** Send an ASSERT log message. */
	public static void logAssert(String message, Object... obj) {
		// No level check here, so assert messages are written whenever formatting succeeds.
		try {
			Log.println(Log.ASSERT, logTag, String.format(Locale.US, message, obj));
			appendToCache("A", String.format(Locale.US, message, obj));
		}
		catch (Exception e) {
			Log.e(logTag, String.format(Locale.US, formatErrorMessage, message, Arrays.toString(obj)));
			e.toString();
		}		
	}
}
