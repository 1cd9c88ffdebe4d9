/*
 * Shows an AdMob banner inside the shared ad view hierarchy and reports its lifecycle to native
 * code through the base class helpers. Construction records the deputy handle, then posts the
 * setup to the UI thread. That setup attaches this view to the root view, builds the SDK view,
 * picks its size, registers it with the main activity, signals set-up, and requests the first ad.
 * Later refreshes, frame changes, pause, resume and destroy all act on the SDK view from the UI
 * thread. Every report to native code carries the AdMob type ordinal.
 */
package com.dalbetro.japppipe;

import android.graphics.Color;
import android.os.Bundle;
import android.view.ViewGroup.LayoutParams;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.unity3d.ads.metadata.MetaData;

public class ADAdMobView extends ADAdView
{
    /**
     * 90 * 1000 = 90000, three times FailedRequestTime's 30 * 1000 = 30000.
     */
    public static final long SuccessRequestTime = 90 * 1000;
    public static final long FailedRequestTime = 30 * 1000;
    private ADView _adMobADView;
    private AdView _adMobNativeView;

    public static void initAdMobSDK(String appKey)
    {
    }

    private class ADAdListener extends AdListener
    {
        @Override
        public void onAdLoaded()
        {
                ADLog.i(this, "asapppipe", "ADDD onReceiveAd");
                // The loaded banner is raised above its siblings before native code is told it
                // arrived. The type passed is the AdMob ordinal, 2 in enum order.
                _adMobNativeView.bringToFront();
                adViewDidReceiveAd(adType.ANDROID_AD_ADMOB.ordinal());
        }

        @Override
        public void onAdFailedToLoad(int errorCode)
        {
                ADLog.i(this,"asapppipe","ADDD onFailedToReceiveAd with error "+errorCode);
                adViewDidFailToReceiveAd(adType.ANDROID_AD_ADMOB.ordinal());
        }

        @Override
        public void onAdOpened()
        {
            ADLog.i(this,"asapppipe","ADDD onAdOpened");
        }

        @Override
        public void onAdClosed()
        {
                ADLog.i(this,"asapppipe","ADDD onAdClosed");
        }
        @Override
        public void onAdLeftApplication()
        {
            // A tap that leaves the app sets a flag on the main activity rather than calling
            // adViewPressed.
            ADMainActivity.getMainActivity()._bannerPressed = true;
        }
    }

    public ADAdMobView(final String publisherID, final int adSize, long adViewPtr)
    {
        ADLog.i(this,"asapppipe","ADDD ADAdMobView.java constructing\n");
        // The deputy is stored before any UI work, so the set-up and refresh callbacks posted
        // below can reach native code.
        setAdViewDeputy(adViewPtr);

        final ADAdView adViewToSet = this;

        _mainActivity.runOnUiThread(new Runnable() {

            @Override
            public void run()
            {
                _mainActivity.getADRootView().addSubview(adViewToSet);

                ADMainActivity mainActivity = ADMainActivity.getMainActivity();
                // The SDK view is only assigned inside this runnable. Until the runnable runs,
                // refreshAd returns early and the pause, resume and destroy handlers do nothing.
                _adMobNativeView = new AdView(mainActivity);
                _adMobADView = new ADView(_adMobNativeView);
                _adMobNativeView.setAdUnitId(publisherID);

                // Size codes: 0 is BANNER, 1 is FULL_BANNER, and 2 is LEADERBOARD, each as wide as
                // its content. Any other value, for example 3 or -1, selects SMART_BANNER, which
                // stretches to the parent's width.
                if(adSize == 0)
                {
                    _adMobNativeView.setAdSize(AdSize.BANNER);
                    _adMobADView._layoutParams.width = LayoutParams.WRAP_CONTENT;
                }
                else if(adSize == 2)
                {
                    _adMobNativeView.setAdSize(AdSize.LEADERBOARD);
                    _adMobADView._layoutParams.width = LayoutParams.WRAP_CONTENT;
                }
                else if(adSize == 1)
                {
                    _adMobNativeView.setAdSize(AdSize.FULL_BANNER);
                    _adMobADView._layoutParams.width = LayoutParams.WRAP_CONTENT;
                }
                else
                {
                    _adMobNativeView.setAdSize(AdSize.SMART_BANNER);
                    _adMobADView._layoutParams.width = LayoutParams.MATCH_PARENT; // AdSize represents a responsive ad...
                }

                _adMobADView._layoutParams.height = LayoutParams.WRAP_CONTENT;

                _adMobNativeView.setLayoutParams(_adMobADView._layoutParams);
                _adMobNativeView.setBackgroundColor(Color.TRANSPARENT);

                ADAdListener adMobListener = new ADAdMobView.ADAdListener();
                _adMobNativeView.setAdListener(adMobListener);

                // The SDK view is added through its ADView wrapper, so it uses the layout params
                // that setFrame later changes.
                addSubview(_adMobADView);

                _mainActivity.setAdView(adViewToSet);

                ADLog.i(this,"asapppipe","ADDD ADAdMobView constructor on UI thread calling adViewDidSetUp");
                adViewDidSetUp(adType.ANDROID_AD_ADMOB.ordinal());

                ADLog.i(this,"asapppipe","ADDD ADAdMobView constructor on UI thread calling refreshAd");
                // The first ad request happens here, right after native code is told set-up
                // finished.
                refreshAd();
            }
        });
    }

    @Override
    public void refreshAd()
    {
        if(_adMobNativeView ==null)
        {
                return;
        }

        ADLog.i(this,"asapppipe","actually refreshing ad");

        // Consent is asked of native code on the calling thread, before posting. The request built
        // on the UI thread uses that answer, and it is false when no deputy is set.
        final boolean canShowPersonalised = adViewCanShowPersonalisedAds(adType.ANDROID_AD_ADMOB.ordinal());

        ADMainActivity.getMainActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AdRequest.Builder requestBuilder = new AdRequest.Builder();
                // Test devices are only registered when the main activity's debug flag is on.
                if(ADMainActivity.AD_DEBUG)
                {
                    requestBuilder.addTestDevice("C5E4A15EAEDBDB34BF339DA3E8600189")
                            .addTestDevice("B43983CD68C0117CC2ABDDBA1B1CF199")
                            .addTestDevice("070763A91F42C4C0ED408262B7D3E4DE")
                            .addTestDevice("E685F5DE9D5DCE33F0C4FC08B6D98825")
                            .addTestDevice("B6BB3AFC659049C916403720A8725BA2")
                            .addTestDevice("21584C8A745481A377A18E727EE8FC1D")
                            .addTestDevice("E3020EAF015F7A63C77D498565CA7707")
                            .addTestDevice("E8283A9386B457C2C3C57DFC4E5A4B9F")
                            .addTestDevice("B0B94230CBABAEE6EB61A0C4E3E68E0F")
                            .addTestDevice("8634F7080D3C28060C56FA6A46EEC503")
                            .addTestDevice("8B71181F322243A9A3665664F83849E4")
                            .addTestDevice("F1592AAD39A06B61780CEB0D5C2CE50C")
                            .addTestDevice("D7E06F52BCEB403D4C528CBB596997BF")
                            .addTestDevice("440DC905FB244D4B5A930AFD02304EB5")
                            .addTestDevice("A53611B944BBC6A1480EB9AFF6FD927A")
                    ;
                }

                if(!canShowPersonalised)
                {
                    Bundle nonPersonalisedAdExtras = new Bundle();
                    nonPersonalisedAdExtras.putString("npa", "1");
                    requestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, nonPersonalisedAdExtras);
                }

                AdRequest adRequest = requestBuilder.build();

                try
                {
                    _adMobNativeView.loadAd(adRequest);
                }
                catch(Exception e)
                {
                    // A synchronous throw is reported as a failed receive, the same way as the
                    // listener's asynchronous failure.
                    adViewDidFailToReceiveAd(adType.ANDROID_AD_ADMOB.ordinal());
                }
            }
        });

    }

    /**
     * Writes the consent value under "gdpr.consent" into Unity Ads metadata and commits it. The
     * AdMob request is not changed by this.
     */
    public void refreshConsentMetaData(boolean consent)
    {
        MetaData gdprMetaData = new MetaData(ADMainActivity.getMainActivity());
        gdprMetaData.set("gdpr.consent", consent);
        gdprMetaData.commit();
    }

    @Override
    public void removeFromSuperview()
    {
        if(_adMobNativeView !=null)
        {
            _mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The listener is cleared before destroy so that no further events reach this
                    // view or native code.
                    _adMobNativeView.setAdListener(null);
                    _adMobNativeView.destroy();
                }
            });
        }

        // The base removal runs straight away on the calling thread, while the SDK view is
        // destroyed later on the UI thread.
        super.removeFromSuperview();
    }

    @Override
    public void setFrame(int left, int top, final int width, final int height)
    {
        super.setFrame(left,top,width,height);
        ADLog.i(this,"asapppipe","AAA adFrame x: "+left+" y: "+top+" w: "+width+" h:"+height);

        _mainActivity.runOnUiThread(new Runnable() {
            @Override
            public  void run()
            {
                // Uses the SDK view from the UI thread, so the constructor's runnable must already
                // have run.
                int adWidth = _adMobNativeView.getAdSize().getWidthInPixels(ADMainActivity.getMainActivity());

                // Centres the banner horizontally. For example, a width of 1080 and an ad width of
                // 960 give a margin of (1080 - 960) / 2 = 60. If the ad is wider than the frame,
                // the margin goes negative.
                int x = (width - adWidth) / 2;
                _adMobADView._layoutParams.leftMargin = x;
                _adMobNativeView.setLayoutParams(_adMobADView._layoutParams);
            }
        });
    }

    @Override
    public void onPause() {
        _mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if( _adMobNativeView !=null)
                {
                    _adMobNativeView.pause();
                }
            }
        });
    }

    @Override
    public void onResume() {
        // Replaces the base bringToFront behaviour with resuming the SDK view.
        _mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                if( _adMobNativeView !=null)
                {
                    _adMobNativeView.resume();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // Like removeFromSuperview, but it leaves the view in the hierarchy.
        _mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if( _adMobNativeView !=null)
                {
                    _adMobNativeView.setAdListener(null);
                    _adMobNativeView.destroy();
                }
            }
        });
    }

}
