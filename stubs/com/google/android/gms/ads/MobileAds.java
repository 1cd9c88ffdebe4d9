/*
 * Stand-in for the AdMob SDK's entry point (an ad service cannot be had here): one rewarded
 * video ad per context.
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;

import java.util.WeakHashMap;

public class MobileAds
{
    private static final WeakHashMap<Context, RewardedVideoAd> _rewardedVideoAds = new WeakHashMap<Context, RewardedVideoAd>();

    public static synchronized RewardedVideoAd getRewardedVideoAdInstance(Context context)
    {
        RewardedVideoAd ad = _rewardedVideoAds.get(context);
        if (ad == null)
        {
            ad = new RewardedVideoAd();
            _rewardedVideoAds.put(context, ad);
        }
        return ad;
    }
}
