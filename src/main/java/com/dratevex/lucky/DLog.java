/*
 * Thin wrappers over android.util.Log. The overloads without a tag log under a fixed tag, and only
 * when Log.isLoggable allows that level for it. The overloads that take their own tag, and test,
 * log only when BuildConfig.DEBUG is true; in the generated BuildConfig it is false, so they emit
 * nothing.
 */
package com.dratevex.lucky;

import android.util.Log;

public class DLog {

    private static final String TAG = "com.my";

    public static void i(String msg) {
        // Only log INFO messages if specifically enabled
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, msg);
        }
    }

    public static void d(String msg) {
        // Only log DEBUG messages if specifically enabled
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, msg);
        }
    }
    
    /**
     * The level check uses the fixed tag, while the message goes out under the caller's tag.
     */
    public static void d(String tag,String msg) {
        // Only log DEBUG messages if specifically enabled
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.e(tag, msg);
        }
    }

    public static void e(String msg) {
        // Only log ERROR messages if specifically enabled
        if (Log.isLoggable(TAG, Log.ERROR)) {
            Log.e(TAG, msg);
        }
    }

    public static void e(String msg, Throwable e) {
        // Only log ERROR messages if specifically enabled
    	if (Log.isLoggable(TAG, Log.ERROR)) {
    		Log.e(TAG, msg, e);
    	}
    }
   
    /**
     * The parameter shadows the TAG field, so the caller's tag is the one used.
     */
    public static void e(String TAG,String msg) {
    	if(BuildConfig.DEBUG){
    		Log.e(TAG, msg);
    	}
    }
    
    public static void v(String TAG,String msg) {
    	if(BuildConfig.DEBUG){
    		Log.v(TAG, msg);
    	}
    }
    
    public static void test(String msg){
    	if(BuildConfig.DEBUG)
    		Log.v("test", msg);
    }

}
