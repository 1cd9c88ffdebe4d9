/*
 * Drives the SDK rewarded-video ad and reports its lifecycle to native code through a deputy
 * handle. The object listens to its own ad instance. setDeputy and setPublisherID are expected
 * before requestVideo. showAd plays the ad once the SDK reports it loaded. Load, start,
 * completion, close and failure events are forwarded only while the deputy is non-zero.
 */
package com.dalbetro.japppipe;

import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public class ADAdMobRewardedAd
        implements RewardedVideoAdListener
{
    private RewardedVideoAd mRewardedVideoAd;
    /**
     * Zero means no native receiver, so every forwarding callback checks it first.
     */
    protected long _rewardedAdDeputy = 0;
    /**
     * Starts as an empty string, so a load requested before setPublisherID uses an empty unit ID.
     */
    private String _publisherID = "";

    public native void adAdMobRewardedAdDidStartPlaying(long adDeputy);
    public native void adAdMobRewardedAdUserDidWatchAd(long adDeputy);
    public native void adAdMobRewardedAdDidCloseAd(long adDeputy);
    public native void adAdMobRewardedAdDidLeaveApp(long adDeputy);
    public native void adAdMobRewardedAdDidReceiveAd(long adDeputy);
    public native void adAdMobRewardedAdDidFailToReceiveAd(long adDeputy);

    public ADAdMobRewardedAd()
    {
        // The ad comes from the main activity's context, so that activity must exist before
        // construction.
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(ADMainActivity.getMainActivity());
        mRewardedVideoAd.setRewardedVideoAdListener(this);
    }

    public void setDeputy(long adDeputy)
    {
        _rewardedAdDeputy = adDeputy;
    }

    public void setPublisherID(String publisherID)
    {
        // A null argument is ignored, and the previously set ID, or the empty default, stays in
        // use.
        if(publisherID != null)
        {
            _publisherID = publisherID;
        }
    }

    public void requestVideo(final boolean requestPersonalisedAds)
    {
        ADMainActivity.getMainActivity().runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                AdRequest.Builder requestBuilder = new AdRequest.Builder();
                if(!requestPersonalisedAds)
                {
                    Bundle nonPersonalisedAdExtras = new Bundle();
                    nonPersonalisedAdExtras.putString("npa", "1");
                    requestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, nonPersonalisedAdExtras);
                }

                // The unit ID is read when the runnable runs on the UI thread, not when
                // requestVideo is called.
                mRewardedVideoAd.loadAd(_publisherID, requestBuilder.build());
            }
        });
    }

    public boolean canShowAd()
    {
        // Reads the loaded state on the calling thread, without posting to the UI thread.
        return mRewardedVideoAd.isLoaded();
    }

    public void showAd()
    {
        ADMainActivity.getMainActivity().runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                // Checked again on the UI thread, so a show request made before loading finishes
                // is dropped silently rather than queued.
                if(mRewardedVideoAd.isLoaded())
                {
                    mRewardedVideoAd.show();
                }
            }
        });
    }

    @Override
    public void onRewarded(RewardItem item)
    {
        // do nothing, nothing required
    }

    @Override
    public void onRewardedVideoAdLoaded()
    {
        if(_rewardedAdDeputy != 0)
        {
            // A successful load is reported as "did receive ad".
            adAdMobRewardedAdDidReceiveAd(_rewardedAdDeputy);
        }
    }

    @Override
    public void onRewardedVideoAdOpened()
    {
        // dont care
    }

    @Override
    public void onRewardedVideoStarted()
    {
        if(_rewardedAdDeputy != 0)
        {
            adAdMobRewardedAdDidStartPlaying(_rewardedAdDeputy);
        }
    }

    @Override
    public void onRewardedVideoAdClosed()
    {
        if(_rewardedAdDeputy != 0)
        {
            adAdMobRewardedAdDidCloseAd(_rewardedAdDeputy);
        }
    }

    @Override
    public void onRewardedVideoAdLeftApplication()
    {
        // Leaving the app only sets a flag on the main activity. The deputy is not notified.
        ADMainActivity.getMainActivity()._rewardAdPressed = true;
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int i)
    {
        if(_rewardedAdDeputy != 0)
        {
            // The SDK error code is not passed on, so native code only learns that the load
            // failed.
            adAdMobRewardedAdDidFailToReceiveAd(_rewardedAdDeputy);
        }
    }

    @Override
    public void onRewardedVideoCompleted()
    {
        if(_rewardedAdDeputy != 0)
        {
            // Finishing the video is reported as "user did watch ad". The onRewarded callback
            // sends nothing, so completion is the only reward signal native code receives.
            adAdMobRewardedAdUserDidWatchAd(_rewardedAdDeputy);
        }
    }
}
