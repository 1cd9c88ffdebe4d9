/*
 * Stand-in for the AdMob SDK's banner view (an ad service cannot be had here). It is a real
 * view of its AdSize whose network fills every request with a plain "Ad" banner: loadAd reports
 * onAdLoaded on the main thread, or onAdFailedToLoad for an empty ad unit id, and throws when the
 * size or the ad unit id was never set. A click on a loaded banner reports onAdOpened and
 * onAdLeftApplication. While paused, a result waits for resume; after destroy none is reported.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout
{
    private final Handler _mainHandler = new Handler(Looper.getMainLooper());
    private String _adUnitId;
    private AdSize _adSize;
    private AdListener _adListener;
    private AdRequest _request;
    private Runnable _pending;
    private boolean _paused;
    private boolean _destroyed;
    private TextView _banner;

    public AdView(Context context)
    {
        super(context);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_banner != null && _adListener != null)
                {
                    _adListener.onAdOpened();
                    _adListener.onAdLeftApplication();
                }
            }
        });
    }

    /**
     * A second call just replaces the id, where the SDK's AdView throws IllegalStateException once
     * an ad unit id is set.
     */
    public void setAdUnitId(String adUnitId)
    {
        _adUnitId = adUnitId;
    }

    /**
     * A second call replaces the size, where the SDK's AdView throws IllegalStateException.
     */
    public void setAdSize(AdSize adSize)
    {
        _adSize = adSize;
    }

    public AdSize getAdSize()
    {
        return _adSize;
    }

    public void setAdListener(AdListener adListener)
    {
        _adListener = adListener;
    }

    public void loadAd(AdRequest request)
    {
        if (_adSize == null || _adUnitId == null)
        {
            throw new IllegalStateException("The ad size and ad unit ID must be set before loadAd is called.");
        }
        _request = request;
        final boolean filled = !_adUnitId.isEmpty();
        deliver(new Runnable() {
            @Override
            public void run() {
                if (filled && _banner == null)
                {
                    _banner = new TextView(getContext());
                    _banner.setText("Ad");
                    _banner.setTextColor(Color.WHITE);
                    _banner.setBackgroundColor(Color.rgb(0x1E, 0x5A, 0x96));
                    _banner.setGravity(Gravity.CENTER);
                    addView(_banner, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                }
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

    private void deliver(Runnable result)
    {
        if (_destroyed)
        {
            return;
        }
        if (_paused)
        {
            _pending = result;
        }
        else
        {
            _mainHandler.post(result);
        }
    }

    public void pause()
    {
        _paused = true;
    }

    public void resume()
    {
        _paused = false;
        if (_pending != null)
        {
            Runnable pending = _pending;
            _pending = null;
            deliver(pending);
        }
    }

    public void destroy()
    {
        _destroyed = true;
        _pending = null;
        _mainHandler.removeCallbacksAndMessages(null);
        _adListener = null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int width = (_adSize != null) ? _adSize.getWidthInPixels(getContext()) : 0;
        int height = (_adSize != null) ? _adSize.getHeightInPixels(getContext()) : 0;
        super.onMeasure(MeasureSpec.makeMeasureSpec(resolveSize(width, widthMeasureSpec), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(resolveSize(height, heightMeasureSpec), MeasureSpec.EXACTLY));
    }
}
