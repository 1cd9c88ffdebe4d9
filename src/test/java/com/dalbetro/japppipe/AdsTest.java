/*
 * Tests the ad code with the engine's side recorded in the static engine list. AdMob banners are
 * built inline with recording callbacks, the interstitial and Chartboost are reached through
 * Robolectric shadows, and the rewarded ad through an inline subclass. Loading an ad posts work to
 * the main looper, so tests call idle() before checking results. The activity is built and resumed
 * before each test. reset() clears the list and the static ad flags afterwards, because static
 * state outlives the test instance. Private AdView fields, such as the request and the paused and
 * destroyed flags, are read by reflection.
 */
package com.dalbetro.japppipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.chartboost.sdk.Chartboost;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { AdsTest.InterstitialEngine.class, AdsTest.RecordingChartboost.class })
public class AdsTest
{
    // Static because the shadow classes are static and can reach the test only through it. reset()
    // clears it after each test.
    static final List<String> engine = new ArrayList<String>();

    /** The engine's side of the interstitial, which the code makes itself. */
    @Implements(ADAdMobInterstitial.class)
    public static class InterstitialEngine
    {
        @Implementation public void nativeAdMobInterstitialDidLoad(long ad) { engine.add("loaded " + ad); }
        @Implementation public void nativeAdMobInterstitialDidFailToLoad(long ad) { engine.add("failed " + ad); }
        @Implementation public void nativeAdMobInterstitialDidDismiss(long ad) { engine.add("dismissed " + ad); }
    }

    @Implements(Chartboost.class)
    public static class RecordingChartboost
    {
        /**
         * Sets what the shadowed onBackPressed returns, so a test chooses whether an ad claims the
         * back press.
         */
        static boolean adOnScreen = false;

        @Implementation public static void onStart(Activity activity) { engine.add("cb start"); }
        @Implementation public static void onResume(Activity activity) { engine.add("cb resume"); }
        @Implementation public static void onPause(Activity activity) { engine.add("cb pause"); }
        @Implementation public static void onStop(Activity activity) { engine.add("cb stop"); }
        @Implementation public static void onDestroy(Activity activity) { engine.add("cb destroy"); }
        @Implementation public static boolean onBackPressed() { engine.add("cb back"); return adOnScreen; }
    }

    // setup() creates, starts and resumes the activity before any test code runs, so those steps
    // happen while the ad flags still hold their defaults.
    private final ActivityController<EngineActivity> controller = Robolectric.buildActivity(EngineActivity.class).setup();
    private final EngineActivity activity = controller.get();

    @After
    public void reset()
    {
        engine.clear();
        ADMainActivity.AD_NO_APADS = false;
        ADMainActivity.CHARTBOOST_MEDIATION = false;
    }

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ADAdMobView banner(String adUnit, int size, final boolean personalised)
    {
        // The third argument, 11, is the deputy that each callback echoes back.
        ADAdMobView banner = new ADAdMobView(adUnit, size, 11) {
            @Override public void nativeAdViewDidSetUp(long ptr, int type) { engine.add("set up " + ptr + " " + type); }
            @Override public void nativeAdViewDidReceiveAd(long ptr, int type) { engine.add("received " + ptr + " " + type); }
            @Override public void nativeAdViewDidFailToReceiveAd(long ptr, int type) { engine.add("failed " + ptr + " " + type); }
            @Override public boolean nativeAdViewCanShowPersonalisedAds(long ptr, int type) { return personalised; }
        };
        // Setup and the first load are posted to the main looper; idling runs them before the
        // banner is returned.
        idle();
        return banner;
    }

    private static AdView adView(ADAdMobView banner)
    {
        // The AdView is the first child of the banner's view group.
        return (AdView) ((ViewGroup) banner._viewGroup).getChildAt(0);
    }

    @Test
    public void aBannerLoadsIntoTheRootAndReportsToTheEngine()
    {
        ADAdMobView banner = banner("ca-app-pub-1/banner", 0, false);
        AdView ad = adView(banner);

        assertSame(activity.getADRootView()._viewGroup, banner._viewGroup.getParent());
        assertEquals(Arrays.asList("set up 11 2", "received 11 2"), engine);
        AdRequest request = ReflectionHelpers.getField(ad, "_request");
        // Without personalised ads, the request carries npa set to "1" in the AdMob adapter
        // extras. With them, there is no such extras bundle at all.
        assertEquals("1", request.getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
        assertNull(ReflectionHelpers.<AdRequest>getField(adView(banner("ca-app-pub-1/banner", 0, true)), "_request")
                .getNetworkExtrasBundle(AdMobAdapter.class));

        // Centred in the frame by its width in pixels: 320 dp at density 1.
        banner.setFrame(0, 400, 1000, 50);
        // (1000 - 320) / 2 = 340, so this left margin puts the ad in the middle of the 1000-pixel
        // frame. The banner's own group takes the full frame width.
        assertEquals(340, ((ViewGroup.MarginLayoutParams) ad.getLayoutParams()).leftMargin);
        assertEquals(1000, banner._viewGroup.getLayoutParams().width);

        engine.clear();
        ad.performClick();
        controller.pause().resume();
        // bannerPressed is checked only after the click and a pause and resume cycle of the
        // activity.
        assertTrue(activity.calls.contains("bannerPressed"));
    }

    @Test
    public void bannerSizesFollowTheEngineCode()
    {
        AdSize[] sizes = { AdSize.BANNER, AdSize.FULL_BANNER, AdSize.LEADERBOARD, AdSize.SMART_BANNER };
        // Codes 0 to 3 select BANNER, FULL_BANNER, LEADERBOARD and SMART_BANNER. Codes below 3
        // wrap their content width, while the smart banner matches its parent's width.
        for (int code = 0; code < 4; code++)
        {
            AdView ad = adView(banner("ca-app-pub-1/banner", code, true));
            assertSame(sizes[code], ad.getAdSize());
            assertEquals(code < 3 ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT, ad.getLayoutParams().width);
        }
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, AdSize.SMART_BANNER.getWidthInPixels(activity));
    }

    @Test
    public void failedBannersReachTheEngineAndTheBannerFollowsTheActivity()
    {
        // An empty or a null ad unit still reports set up, then fails instead of loading.
        banner("", 0, true);
        banner(null, 0, true);
        assertEquals(Arrays.asList("set up 11 2", "failed 11 2", "set up 11 2", "failed 11 2"), engine);

        ADAdMobView banner = banner("ca-app-pub-1/banner", 1, true);
        AdView ad = adView(banner);
        // The banner's AdView follows the activity's pause and resume.
        controller.pause();
        assertTrue(ReflectionHelpers.<Boolean>getField(ad, "_paused"));
        controller.resume();
        assertFalse(ReflectionHelpers.<Boolean>getField(ad, "_paused"));

        // Removing the banner from its superview detaches its group and destroys the AdView.
        banner.removeFromSuperview();
        assertNull(banner._viewGroup.getParent());
        assertTrue(ReflectionHelpers.<Boolean>getField(ad, "_destroyed"));
    }

    @Test
    public void adHelpersActOnlyWithNoAppAdsAndConsentIsStored()
    {
        ADAdMobView banner = banner("ca-app-pub-1/banner", 0, true);
        // hideAds leaves the banner visible while AD_NO_APADS is false and acts only once it is
        // true.
        activity.hideAds();
        assertEquals(View.VISIBLE, banner._viewGroup.getVisibility());

        ADMainActivity.AD_NO_APADS = true;
        activity.hideAds();
        assertEquals(View.INVISIBLE, banner._viewGroup.getVisibility());
        activity.showAds();
        assertEquals(View.VISIBLE, banner._viewGroup.getVisibility());
        // resetAds removes the banner from the root.
        activity.resetAds();
        assertNull(banner._viewGroup.getParent());

        banner.refreshConsentMetaData(true);
        // Consent goes into the "unityads-metadata" preferences under gdpr.consent, stored as the
        // string "true".
        assertEquals("true", activity.getSharedPreferences("unityads-metadata", Context.MODE_PRIVATE).getString("gdpr.consent", null));
    }

    @Test
    public void theInterstitialLoadsShowsAndIsRecycled()
    {
        // The interstitial is cached: a second get returns the same object even for another ad
        // unit. So the cache is cleared first, to avoid picking up one left by another test.
        ADAdMobInterstitial.recycleAdMobInterstial();
        ADAdMobInterstitial interstitial = ADAdMobInterstitial.get_AdMobInterstitial("ca-app-pub-1/inter");
        assertSame(interstitial, ADAdMobInterstitial.get_AdMobInterstitial("ca-app-pub-1/other"));
        interstitial.setAdDeputy(7);

        // It is not ready until the looper has run the load, and showing it uses it up. That gives
        // the loaded and dismissed entries for deputy 7.
        interstitial.requestAd(false);
        assertFalse(interstitial.isReady());
        idle();
        assertTrue(interstitial.isReady());
        interstitial.showAd();
        assertFalse(interstitial.isReady());

        ADAdMobInterstitial.recycleAdMobInterstial();
        // After recycling, a new object is made, and its empty ad unit makes the request fail for
        // deputy 8.
        ADAdMobInterstitial empty = ADAdMobInterstitial.get_AdMobInterstitial("");
        assertNotSame(interstitial, empty);
        empty.setAdDeputy(8);
        empty.requestAd(true);
        idle();

        assertEquals(Arrays.asList("loaded 7", "dismissed 7", "failed 8"), engine);
    }

    @Test
    public void theRewardedVideoPlaysThroughAndReportsEachStep()
    {
        ADAdMobRewardedAd rewarded = new ADAdMobRewardedAd() {
            @Override public void adAdMobRewardedAdDidStartPlaying(long ad) { engine.add("started " + ad); }
            @Override public void adAdMobRewardedAdUserDidWatchAd(long ad) { engine.add("watched " + ad); }
            @Override public void adAdMobRewardedAdDidCloseAd(long ad) { engine.add("closed " + ad); }
            @Override public void adAdMobRewardedAdDidReceiveAd(long ad) { engine.add("received " + ad); }
            @Override public void adAdMobRewardedAdDidFailToReceiveAd(long ad) { engine.add("failed " + ad); }
        };
        rewarded.setDeputy(4);
        // The request made before any publisher ID is set fails. The later request, made after
        // setting an ID and then null, still loads, so the null call leaves the earlier ID in
        // place.
        rewarded.requestVideo(true);
        idle();
        rewarded.setPublisherID("ca-app-pub-1/reward");
        rewarded.setPublisherID(null);
        rewarded.requestVideo(false);
        idle();
        assertTrue(rewarded.canShowAd());
        // Showing plays the video through start, watched and close, after which no ad is
        // available.
        rewarded.showAd();
        assertFalse(rewarded.canShowAd());

        assertEquals(Arrays.asList("failed 4", "received 4", "started 4", "watched 4", "closed 4"), engine);
    }

    @Test
    public void chartboostFollowsTheActivityAndClaimsBackFirst()
    {
        ADMainActivity.CHARTBOOST_MEDIATION = true;
        RecordingChartboost.adOnScreen = true;
        // With mediation on and an ad on screen, Chartboost takes the back press, so the activity
        // keeps running.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        controller.pause().stop().start().resume();
        RecordingChartboost.adOnScreen = false;
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // This pause and destroy skip stop, so no second cb stop is expected. The start and resume
        // from setup came before the flag was set, so they are not in the list.
        controller.pause().destroy();

        assertEquals(Arrays.asList("cb back", "cb pause", "cb stop", "cb start", "cb resume", "cb back",
                "cb pause", "cb destroy"), engine);
        // Calls the shadow directly, which returns adOnScreen, now false. Its own cb back entry is
        // added after the list was checked.
        assertFalse(Chartboost.onBackPressed());
    }
}
