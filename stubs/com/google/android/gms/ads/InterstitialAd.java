/*
 * Stand-in for the AdMob SDK's full-screen ad (an ad service cannot be had here). Its network
 * fills every request: loadAd makes it loaded and reports onAdLoaded on the main thread, or
 * onAdFailedToLoad for an empty ad unit id, and throws when no ad unit id was set. show on a
 * loaded ad reports onAdOpened, then onAdClosed when the ad is closed, and the ad is used up.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd
{
    private final Handler _mainHandler = new Handler(Looper.getMainLooper());
    private String _adUnitId;
    private AdListener _adListener;
    private boolean _loaded;

    public InterstitialAd(Context context)
    {
    }

    public void setAdUnitId(String adUnitId)
    {
        _adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener)
    {
        _adListener = adListener;
    }

    public void loadAd(AdRequest request)
    {
        if (_adUnitId == null)
        {
            throw new IllegalStateException("The ad unit ID must be set on InterstitialAd before loadAd is called.");
        }
        final boolean filled = !_adUnitId.isEmpty();
        _mainHandler.post(new Runnable() {
            @Override
            public void run() {
                _loaded = filled;
                if (_adListener == null)
                {
                    return;
                }
                if (filled)
                {
                    _adListener.onAdLoaded();
                }
                else
                {
                    _adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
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
        if (_adListener != null)
        {
            _adListener.onAdOpened();
            // Closed within the same call, where the SDK reports onAdClosed only once the user
            // dismisses the ad.
            _adListener.onAdClosed();
        }
    }
}
