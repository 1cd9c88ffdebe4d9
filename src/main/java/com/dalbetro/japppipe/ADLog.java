/*
 * Wraps android.util.Log with a flag per level and prefixes each message with the caller's string
 * form followed by " | ". Verbose and debug are off, info and warning follow
 * ADMainActivity.AD_DEBUG, and error follows Log.isLoggable.
 */
package com.dalbetro.japppipe;

import android.util.Log;

public class ADLog 
{
	public static final boolean LOG_V = false;
	public static final boolean LOG_D = false;
	public static final boolean LOG_I = ADMainActivity.AD_DEBUG;
	public static final boolean LOG_W = ADMainActivity.AD_DEBUG;
	/**
	 * Evaluated once, when the class loads.
	 */
	public static final boolean LOG_E = Log.isLoggable("OO", Log.ERROR);
	 
	public static void v(Object p, String tag, String msg) 
	{
		if (LOG_V)
			Log.v(tag, p + " | " + msg);
	}
	 
	public static void d(Object p, String tag, String msg) 
	{
		if (LOG_D)
			Log.d(tag, p + " | " + msg);
	}
	 
	public static void i(Object p, String tag, String msg) 
	{
		if (LOG_I)
			Log.i(tag, p + " | " + msg);
	}
	 
	public static void w(Object p, String tag, String msg) 
	{
		if (LOG_W)
			Log.w(tag, p + " | " + msg);
	}
	 
	public static void e(Object p, String tag, String msg) 
	{
		if (LOG_E)
			Log.e(tag, p + " | " + msg);
	}

}
