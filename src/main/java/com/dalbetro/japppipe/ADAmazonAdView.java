/*
 * Declares an ad view subclass with the same 90000 and 30000 interval constants as the AdMob
 * banner. Its constructor and its refresh, pause and destroy overrides contain no statements, and
 * removal defers to the base view.
 */
package com.dalbetro.japppipe;

public class ADAmazonAdView extends ADAdView {
    public static final long SuccessRequestTime = 90 * 1000;

    public static final long FailedRequestTime = 30 * 1000;

    private ADView _amazonADView;

    public ADAmazonAdView(final String appKey, final int adSize)
    {
    }

    @Override
    public void removeFromSuperview()
    {
        super.removeFromSuperview();
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void refreshAd() {
    }


}
