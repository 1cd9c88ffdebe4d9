/*
 * Runs the game's activity with each engine hook overridden, so tests can build it under
 * Robolectric and read back which hooks the Java side fired and in what order.
 */
package com.dalbetro.japppipe;

import com.dalbetro.tripeaks.TPMainActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The game's activity with the engine's side of ADMainActivity recorded: each native call is
 * added to calls by name, and the key natives answer consumeKeys.
 */
public class EngineActivity extends TPMainActivity
{
    /**
     * Entries are appended in call order, and this class never clears them. The same list holds
     * lifecycle, key and ad-press entries.
     */
    public final List<String> calls = new ArrayList<String>();
    /**
     * False by default, so every key hook tells its caller that the engine did not consume the
     * key.
     */
    public boolean consumeKeys = false;

    /**
     * Records the key's name, then answers consumeKeys. So each key hook both logs the key and
     * decides whether it counts as handled.
     */
    private boolean key(String name)
    {
        calls.add(name);
        return consumeKeys;
    }

    @Override public void nativeOnCreate() { calls.add("onCreate"); }
    @Override public void nativeOnStop() { calls.add("onStop"); }
    @Override public void nativeOnPause() { calls.add("onPause"); }
    @Override public void nativeOnResume() { calls.add("onResume"); }
    @Override public void nativeOnDestroy() { calls.add("onDestroy"); }
    @Override public boolean nativeDPadLeftKeyPressed() { return key("left"); }
    @Override public boolean nativeDPadRightKeyPressed() { return key("right"); }
    @Override public boolean nativeDPadUpKeyPressed() { return key("up"); }
    @Override public boolean nativeDPadDownKeyPressed() { return key("down"); }
    @Override public boolean nativeDPadFireKeyPressed() { return key("fire"); }
    @Override public boolean nativeDPadBackKeyPressed() { return key("back"); }
    @Override public boolean nativeDPadPauseKeyPressed() { return key("pause"); }
    @Override public boolean nativeDPadMenuKeyPressed() { return key("menu"); }
    @Override public boolean nativeBackKeyReleased() { return key("backReleased"); }
    @Override public boolean nativeMenuKeyReleased() { return key("menuReleased"); }
    @Override public void nativeInterstitialPressed() { calls.add("interstitialPressed"); }
    @Override public void nativeBannerPressed() { calls.add("bannerPressed"); }
    @Override public void nativeRewardAdPressed() { calls.add("rewardAdPressed"); }
}
