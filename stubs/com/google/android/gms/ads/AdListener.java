/*
 * Stand-in for the AdMob SDK's AdListener (an ad service cannot be had here): the callbacks
 * that the stand-in AdView and InterstitialAd report.
 */
package com.google.android.gms.ads;

public abstract class AdListener
{
    public void onAdLoaded() { }
    public void onAdFailedToLoad(int errorCode) { }
    public void onAdOpened() { }
    public void onAdClosed() { }
    public void onAdLeftApplication() { }
}
