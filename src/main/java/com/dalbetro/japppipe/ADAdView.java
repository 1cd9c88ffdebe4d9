/*
 * Base for ad banner views that links a Java view to a native handle. Subclasses report set-up,
 * receive and failure through the adView* helpers, each tagged with an adType ordinal. Every
 * helper forwards to its native method only when the deputy handle is non-zero.
 */
package com.dalbetro.japppipe;

public abstract class ADAdView extends  ADView
{
    /**
     * The int values sent to native code are these ordinals: NONE 0, AMAZON 1, ADMOB 2, FACEBOOK
     * 3.
     */
    protected enum adType
    {
        ANDROID_AD_NONE,
        ANDROID_AD_AMAZON,
        ANDROID_AD_ADMOB,
        ANDROID_AD_FACEBOOK
    }

    private long _adViewDeputy = 0;

    public void onResume()
    {
        // Raises the ad view above its siblings whenever the host resumes, unless a subclass
        // overrides this.
        bringToFront();
    }

    public void onPause() {}
    abstract void    refreshAd();
    abstract void    onDestroy();

    public void setAdViewDeputy(long adViewPtr)
    {
        _adViewDeputy = adViewPtr;
    }

    public native void nativeAdViewDidSetUp(long adViewPtr,int adType);
    public native void nativeAdViewDidReceiveAd(long adViewPtr,int adType);
    public native void nativeAdViewDidFailToReceiveAd(long adViewPtr,int adType);
    public native boolean nativeAdViewCanShowPersonalisedAds(long adViewPtr,int adType);
    public native void nativeAdViewPressed(long adViewPtr,int adType);

    public void adViewDidSetUp(int adType)
    {
        ADLog.i(this,"asapppipe","ADDD ADAdView.java adViewDidSetUp called with _adViewDeputy "+_adViewDeputy+"\n");
        if(_adViewDeputy != 0)
        {
            ADLog.i(this,"asapppipe","ADDD ADAdView.java adViewDidSetUp actually calling nativeAdViewDidSetUp\n");
            nativeAdViewDidSetUp(_adViewDeputy,adType);
        }
    }

    public void adViewDidReceiveAd(int adType)
    {
        if(_adViewDeputy != 0)
        {
            nativeAdViewDidReceiveAd(_adViewDeputy,adType);
        }
    }

    public void adViewDidFailToReceiveAd(int adType)
    {
        if(_adViewDeputy != 0)
        {
            nativeAdViewDidFailToReceiveAd(_adViewDeputy,adType);
        }
    }

    public boolean adViewCanShowPersonalisedAds(int adType)
    {
        // Defaults to false, so without a deputy, callers build non-personalised requests.
        boolean retVal = false;

        if(_adViewDeputy != 0)
        {
            retVal = nativeAdViewCanShowPersonalisedAds(_adViewDeputy, adType);
        }

        return retVal;
    }

    public void adViewPressed(int adType)
    {
        if(_adViewDeputy != 0)
        {
            nativeAdViewPressed(_adViewDeputy, adType);
        }
    }
}
