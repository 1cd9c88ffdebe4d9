/*
 * Stand-in for the AdMob SDK's rewarded video ad (an ad service cannot be had here). Its network
 * fills every request: loadAd reports loaded on the main thread, or failed for an empty ad unit
 * id. show plays a loaded video through: opened, started, completed, rewarded, closed.
 */
package com.google.android.gms.ads.reward;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd
{
    private final Handler _mainHandler = new Handler(Looper.getMainLooper());
    private RewardedVideoAdListener _listener;
    private boolean _loaded;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener)
    {
        _listener = listener;
    }

    public void loadAd(String adUnitId, AdRequest request)
    {
        final boolean filled = adUnitId != null && !adUnitId.isEmpty();
        _mainHandler.post(new Runnable() {
            @Override
            public void run() {
                _loaded = filled;
                if (_listener == null)
                {
                    return;
                }
                if (filled)
                {
                    _listener.onRewardedVideoAdLoaded();
                }
                else
                {
                    _listener.onRewardedVideoAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                }
            }
        });
    }

    public boolean isLoaded()
    {
        return _loaded;
    }

    public void show()
    {
        if (!_loaded)
        {
            return;
        }
        _loaded = false;
        if (_listener != null)
        {
            // Every callback fires at once, before show returns, whereas AdMob calls them as the
            // video plays.
            _listener.onRewardedVideoAdOpened();
            _listener.onRewardedVideoStarted();
            _listener.onRewardedVideoCompleted();
            _listener.onRewarded(new RewardItem() { });
            _listener.onRewardedVideoAdClosed();
        }
    }
}
