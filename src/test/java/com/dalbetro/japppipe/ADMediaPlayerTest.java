/*
 * Checks ADMediaPlayer against Robolectric's ShadowMediaPlayer, with the native end-of-play
 * callback overridden to record into engine. Time moves only when the test idles the main looper,
 * so positions and completion are read after idleFor.
 */
package com.dalbetro.japppipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ADMediaPlayerTest
{
    private final List<String> engine = new ArrayList<String>();

    @Before
    public void start()
    {
        Robolectric.buildActivity(EngineActivity.class).setup();
        // Robolectric plays every file as two seconds of sound.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(2000, 0);
            }
        });
    }

    private ADMediaPlayer player(String file)
    {
        ADMediaPlayer player = new ADMediaPlayer(file) {
            @Override
            public void nativeMediaPlayerDidFinishPlaying(long deputyInstance, boolean success) {
                engine.add("finished " + deputyInstance + " " + success);
            }
        };
        // 42 comes back in the finish callback, as in "finished 42 true".
        player.setDeputy(42);
        return player;
    }

    @Test
    public void playsPausesStopsAndReportsTheEnd()
    {
        ADMediaPlayer player = player("sound/tap.wav");
        // 2000 ms reads back as 2.0 seconds.
        assertEquals(2.0, player.duration(), 0);

        player.play();
        assertTrue(player.playing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Half a second of looper time gives a position of 0.5 s, within 0.05.
        assertEquals(0.5, player.currentTime(), 0.05);
        player.pause();
        assertFalse(player.playing());
        // setTime takes seconds, and the seek completes once the looper idles.
        player.setTime(1.25);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1.25, player.currentTime(), 0);

        player.stop();
        assertEquals(ADMediaPlayer.ADMediaPlayerState.ADMediaPlayerState_Stopped, player._state);
        // Playing after a stop prepares again and starts from the beginning.
        player.play();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.playing());
        assertEquals(0.0, player.currentTime(), 0);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(ADMediaPlayer.ADMediaPlayerState.ADMediaPlayerState_PlaybackCompleted, player._state);
        // Idling 3 s runs past the 2 s end, so the state is PlaybackCompleted and the callback
        // fires once with success true.
        assertEquals(Arrays.asList("finished 42 true"), engine);

        player.releaseResources();
        assertEquals(ADMediaPlayer.ADMediaPlayerState.ADMediaPlayerState_End, player._state);
    }

    @Test
    public void volumeAndPanFollowTheLogCurveAndLoopsSetLooping()
    {
        ADMediaPlayer player = player("sound/tap.wav");
        ShadowMediaPlayer shadow = shadowOf(player._player);

        player.setVolume(0.5f);
        assertEquals(0.5f, player.volume(), 0);
        // Volume 0.5 sets both channels to 1 - ln 50 / ln 100, about 0.1505, while volume()
        // returns the 0.5 that was given.
        assertEquals(1 - Math.log(50) / Math.log(100), shadow.getLeftVolume(), 1e-5);
        assertEquals(shadow.getLeftVolume(), shadow.getRightVolume(), 0);

        player.setVolume(1f);
        player.setPan(-1f);
        // Full volume panned fully left leaves the left channel at 1 and the right at 0.
        assertEquals(1f, shadow.getLeftVolume(), 0);
        assertEquals(0f, shadow.getRightVolume(), 0);

        player.setNumberOfLoops(3);
        assertEquals(3, player.numberOfLoops());
        // A count of 3 turns looping on and 0 turns it off, while numberOfLoops keeps the count.
        assertTrue(player._player.isLooping());
        player.setNumberOfLoops(0);
        assertFalse(player._player.isLooping());
    }

    @Test
    public void aMissingFileLeavesAPlayerThatDoesNothing()
    {
        // This file does not open, so later calls change nothing and the defaults stay: volume 1,
        // no loops, duration 0 and state Idle.
        ADMediaPlayer player = player("sound/missing.wav");
        player.play();
        player.setVolume(0.3f);
        player.setNumberOfLoops(2);

        assertFalse(player.playing());
        assertEquals(0.0, player.duration(), 0);
        assertEquals(1f, player.volume(), 0);
        assertEquals(0, player.numberOfLoops());
        assertEquals(ADMediaPlayer.ADMediaPlayerState.ADMediaPlayerState_Idle, player._state);
    }
}
