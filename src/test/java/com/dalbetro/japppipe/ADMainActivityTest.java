/*
 * Checks ADMainActivity through EngineActivity, whose calls list records the engine callbacks it
 * receives and whose consumeKeys flag decides whether keys count as consumed. Each test gets a
 * fresh activity that the controller has created, started and resumed. It then drives the
 * lifecycle, keys, activity results or orientation and compares the recorded calls.
 */
package com.dalbetro.japppipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ADMainActivityTest
{
    /**
     * Kept so tests can move the same activity through pause, resume, stop and destroy.
     */
    private final ActivityController<EngineActivity> controller = Robolectric.buildActivity(EngineActivity.class).setup();
    private final EngineActivity activity = controller.get();

    @Test
    public void startsFullScreenOnABlackRootAndTellsTheEngine()
    {
        assertSame(activity, ADMainActivity.getMainActivity());
        // The first child of the content frame must be the root ADView's group.
        View root = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertSame(activity.getADRootView()._viewGroup, root);
        // 0xFF000000 is opaque black.
        assertEquals(0xFF000000, ((ColorDrawable) root.getBackground()).getColor());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        int ui = activity.getWindow().getDecorView().getSystemUiVisibility();
        assertEquals(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION,
                ui & (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION));
        assertTrue(ADDeviceInfo.get_deviceInfo().get_screenWidth() > 0);
        // Setup alone reports only onCreate and onResume to the engine.
        assertEquals(Arrays.asList("onCreate", "onResume"), activity.calls);
    }

    @Test
    public void forwardsTheLifecycleToTheEngineTheGLViewAndTheAdView()
    {
        final List<String> ad = new ArrayList<String>();
        activity.createSurfaceView(true);
        activity.setAdView(new ADAdView() {
            @Override void refreshAd() { }
            @Override void onDestroy() { ad.add("destroy"); }
            @Override public void onPause() { ad.add("pause"); }
            @Override public void onResume() { ad.add("resume"); }
        });
        // Cleared so only the calls made by the lifecycle steps below are compared.
        activity.calls.clear();
        RecordingGLSurfaceView.calls.clear();

        controller.pause();
        assertTrue(activity.isPaused());
        controller.resume();
        assertFalse(activity.isPaused());
        controller.pause().stop().destroy();

        // Stop and destroy reach the engine, while the GL view sees only pause and resume, and the
        // ad view also gets destroy.
        assertEquals(Arrays.asList("onPause", "onResume", "onPause", "onStop", "onDestroy"), activity.calls);
        assertEquals(Arrays.asList("glPause", "glResume", "glPause"), RecordingGLSurfaceView.calls);
        assertEquals(Arrays.asList("pause", "resume", "pause", "destroy"), ad);
        // Destroy clears the registered main activity.
        assertEquals(null, ADMainActivity.getMainActivity());
    }

    @Test
    public void eachResumeSendsAtMostOneAdPress()
    {
        ADMainActivity main = activity;
        // All three presses are pending before the four pause and resume cycles.
        main._interstitialPressed = true;
        main._bannerPressed = true;
        main._rewardAdPressed = true;
        activity.calls.clear();

        for (int i = 0; i < 4; i++)
        {
            controller.pause().resume();
        }

        activity.calls.removeAll(Arrays.asList("onPause", "onResume"));
        // Each pending press is reported once, at most one per resume, interstitial first, so the
        // fourth resume adds nothing.
        assertEquals(Arrays.asList("interstitialPressed", "bannerPressed", "rewardAdPressed"), activity.calls);
    }

    @Test
    public void mapsKeysToTheEngine()
    {
        // DPAD_UP and W give up, S and X give down, A gives left and D gives right. L gives back,
        // Y gives menu, SPACE and BUTTON_L2 give fire, and MEDIA_PLAY gives pause.
        int[] codes = { KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_W, KeyEvent.KEYCODE_S, KeyEvent.KEYCODE_X,
                KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_D, KeyEvent.KEYCODE_L, KeyEvent.KEYCODE_Y,
                KeyEvent.KEYCODE_SPACE, KeyEvent.KEYCODE_BUTTON_L2, KeyEvent.KEYCODE_MEDIA_PLAY };
        activity.consumeKeys = true;
        activity.calls.clear();
        for (int code : codes)
        {
            assertTrue(activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code)));
        }
        // Releasing MENU is reported as menuReleased.
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU)));
        // The start button is swallowed without asking the engine.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BUTTON_START, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_START)));

        assertEquals(Arrays.asList("up", "up", "down", "down", "left", "right", "back", "menu", "fire", "fire", "pause", "menuReleased"),
                activity.calls);
    }

    @Test
    public void aBackKeyTheEngineDoesNotConsumeFinishesTheActivity()
    {
        activity.consumeKeys = true;
        pressBack();
        assertFalse(activity.isFinishing());

        activity.consumeKeys = false;
        pressBack();
        assertTrue(activity.isFinishing());
        // Entries 0 and 1 are onCreate and onResume. Both presses reach the engine as back and
        // backReleased, and only the unconsumed one finishes the activity.
        assertEquals(Arrays.asList("back", "backReleased", "back", "backReleased"), activity.calls.subList(2, 6));
    }

    private void pressBack()
    {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void routesActivityResultsToTheStoreAndToGameServices()
    {
        final List<Integer> store = new ArrayList<Integer>();
        final List<Integer> games = new ArrayList<Integer>();
        activity.registerGoogleStore(new ADGoogleStore() {
            @Override public void onActivityResult(int requestCode, int resultCode, Intent data) { store.add(requestCode); }
        });
        activity.setGooglePlayGameServices(new ADGooglePlayGameServices() {
            @Override public void onActivityResult(int requestCode, int resultCode, Intent data) { games.add(requestCode); }
        });

        // Only 6001 reaches the store, and only 9001, 9005 and 9008 reach game services; 6000,
        // 8999 and 9009 go to neither.
        for (int code : new int[] { 6000, 6001, 8999, 9001, 9005, 9008, 9009 })
        {
            activity.onActivityResult(code, Activity.RESULT_OK, new Intent());
        }

        assertEquals(Arrays.asList(6001), store);
        assertEquals(Arrays.asList(9001, 9005, 9008), games);
    }

    @Test
    public void requestsAndReadsTheScreenOrientation()
    {
        // Upside-down portrait asks for sensor portrait, landscape right asks for sensor
        // landscape, and face up asks for the plain sensor.
        activity.requestScreenOrientation(ADMainActivity.ADDeviceOrientationPortraitUpsideDown);
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
        activity.requestScreenOrientation(ADMainActivity.ADDeviceOrientationLandscapeRight);
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        activity.requestScreenOrientation(ADMainActivity.ADDeviceOrientationFaceUp);
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
        assertNotEquals(ADMainActivity.ADDeviceOrientationUnknown, activity.getScreenOrientation());
        // Under the test's default configuration the reading is portrait.
        assertEquals(ADMainActivity.ADDeviceOrientationPortrait, activity.getScreenOrientation());
    }
}
