/*
 * Stand-in for the Chartboost SDK, which no registry serves here. It takes the activity
 * lifecycle calls and never shows an ad, so it never claims the back press.
 */
package com.chartboost.sdk;

import android.app.Activity;

public class Chartboost
{
    public static void onStart(Activity activity) { }
    public static void onResume(Activity activity) { }
    public static void onPause(Activity activity) { }
    public static void onStop(Activity activity) { }
    public static void onDestroy(Activity activity) { }

    public static boolean onBackPressed()
    {
        return false;
    }
}
