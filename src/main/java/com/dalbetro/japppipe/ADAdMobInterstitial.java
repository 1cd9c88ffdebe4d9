/*
 * Wraps an AdMob interstitial and forwards its load, failure and close events to native code
 * through a handle. A single shared instance lives in a nested holder class. get_AdMobInterstitial
 * hands out that instance and binds the ad unit ID on first use. recycleAdMobInterstial swaps in a
 * fresh one. Callers set the deputy handle, call requestAd, and later call showAd. Every SDK call
 * is posted to the main activity's UI thread, and results come back through the inner listener.
 */
package com.dalbetro.japppipe;

import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class ADAdMobInterstitial {

    /**
     * Native handle passed back with every callback. Zero means no native receiver, and the
     * listener skips forwarding while it is zero.
     */
    private long _adDeputy = 0;
    /**
     * Null until get_AdMobInterstitial binds an ad unit ID. After that it is never changed on this
     * instance.
     */
    private String _publisherId = null;
    /**
     * Built in the field initializer from the main activity, so that activity must already exist
     * when the holder creates an instance.
     */
    public InterstitialAd _adMobInterstitial = new InterstitialAd(ADMainActivity.getMainActivity());

    public native void nativeAdMobInterstitialDidLoad(long adPointer);
    public native void nativeAdMobInterstitialDidFailToLoad(long adPointer);
    public native void nativeAdMobInterstitialDidDismiss(long adPointer);

    public ADAdMobInterstitial()
    {
        // The listener is an inner class that reads _adDeputy when each event fires. A deputy set
        // after requestAd still receives the result.
        _adMobInterstitial.setAdListener(new ADAdListener());
    }

    /**
     * The holder's static field is initialised when the holder class is first used, which is the
     * first call to get_AdMobInterstitial or recycleAdMobInterstial.
     */
    private static class ADAdMobInterstitialHolder
    {
        public static ADAdMobInterstitial _adMobIntSingleton = new ADAdMobInterstitial();

        public static void recycleAdMobInterstitial()
        {
            // The replacement starts with a null publisher ID and a zero deputy. The caller must
            // bind the ID again and call setAdDeputy again before callbacks reach native code.
            _adMobIntSingleton = new ADAdMobInterstitial();
        }
    }

    public static ADAdMobInterstitial get_AdMobInterstitial(String publisherID)
    {
        ADAdMobInterstitial retVal = ADAdMobInterstitialHolder._adMobIntSingleton;
        // Only the first ID bound to an instance takes effect. For example, get("A") then get("B")
        // keeps unit "A" until a recycle.
        if(retVal._publisherId == null) {
            retVal._publisherId = publisherID;
            retVal._adMobInterstitial.setAdUnitId(publisherID);
        }

        return retVal;
    }

    public static void recycleAdMobInterstial()
    {
        ADAdMobInterstitialHolder.recycleAdMobInterstitial();
    }

    public void requestAd(final boolean canShowPersonalised)
    {
        ADLog.i(this,"asapppipe","asked to requestAd");
        // The method returns at once. Building the request and loading run later on the UI thread.
        ADMainActivity.getMainActivity().runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                AdRequest.Builder requestBuilder = new AdRequest.Builder();
                requestBuilder.addTestDevice("8634F7080D3C28060C56FA6A46EEC503")
                        .addTestDevice("8B71181F322243A9A3665664F83849E4")
                        .addTestDevice("F1592AAD39A06B61780CEB0D5C2CE50C")
                        .addTestDevice("D7E06F52BCEB403D4C528CBB596997BF")
                        .addTestDevice("440DC905FB244D4B5A930AFD02304EB5")
                        .addTestDevice("A53611B944BBC6A1480EB9AFF6FD927A")
                        .addTestDevice("29DAA02734B40DE7FB1EA634E5B6838C")
                        ;

                // Without personalisation consent, an "npa" value of "1" is attached as AdMob
                // network extras so the request asks for non-personalised ads.
                if(!canShowPersonalised)
                {
                    Bundle nonPersonalisedAdExtras = new Bundle();
                    nonPersonalisedAdExtras.putString("npa", "1");
                    requestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, nonPersonalisedAdExtras);
                }

                AdRequest adRequest = requestBuilder.build();

                try
                {
                    if(_adMobInterstitial != null)
                    {
                        _adMobInterstitial.loadAd(adRequest);
                    }
                }
                catch(Exception e)
                {
                    // A synchronous throw from loadAd is reported through the same native failure
                    // callback. Failures reported later by the SDK arrive through onAdFailedToLoad
                    // instead.
                    nativeAdMobInterstitialDidFailToLoad(_adDeputy);
                }

                ADLog.i(this, "asapppipe", "loadAd called");
            }
        });
    }

    public void showAd()
    {
        ADLog.i(this,"asapppipe","asked to showAd");
        ADMainActivity.getMainActivity().runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                if(_adMobInterstitial != null)
                {
                    // show is called without checking isLoaded, so callers can check isReady
                    // first.
                    _adMobInterstitial.show();
                }

                ADLog.i(this, "asapppipe", "showAd called");
            }
        });
    }

    /**
     * Whether the interstitial has loaded an ad that has not been shown yet.
     */
    @Deprecated
    public boolean isReady()
    {
        ADLog.i(this,"asapppipe","isReady "+((_adMobInterstitial != null)?_adMobInterstitial.isLoaded() : "false"));

        // False when there is no ad object, and otherwise the SDK's loaded state read on the
        // calling thread.
        return (_adMobInterstitial != null) && _adMobInterstitial.isLoaded();
    }

    /**
     * Should be set before results are expected. Events that fire while it is zero are logged but
     * not forwarded.
     */
    public void setAdDeputy(long adDeputy)
    {
        _adDeputy = adDeputy;
    }

    private class ADAdListener extends AdListener {
        @Override
        public void onAdLoaded() {
            ADLog.i(this, "asapppipe", "onAdMobInterstitialAdLoaded");

            if(_adDeputy != 0)
            {
                nativeAdMobInterstitialDidLoad(_adDeputy);
            }
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            ADLog.i(this, "asapppipe", "onAdMobInterstitialAdFailedToLoad with error "+errorCode);

            if(_adDeputy != 0)
            {
                nativeAdMobInterstitialDidFailToLoad(_adDeputy);
            }
        }

        @Override
        public void onAdOpened() {
            ADLog.i(this,"asapppipe","onAdMobInterstitialAdOpened");
        }

        @Override
        public void onAdClosed() {
            ADLog.i(this, "asapppipe", "onAdMobInterstitialAdClosed");
            if(_adDeputy != 0)
            {
                ADLog.i(this, "asapppipe", "onAdMobInterstitialAdClosed calling deputy");
                nativeAdMobInterstitialDidDismiss(_adDeputy);
                ADLog.i(this, "asapppipe", "onAdMobInterstitialAdClosed called deputy");
            }
        }

        @Override
        public void onAdLeftApplication()
        {
            // Leaving the app through the ad only sets a flag on the main activity. Nothing is
            // sent to native code here.
            ADMainActivity.getMainActivity()._interstitialPressed = true;
        }
    }

}
