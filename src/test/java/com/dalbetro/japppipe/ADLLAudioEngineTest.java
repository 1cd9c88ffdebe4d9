/*
 * Runs an ADLLAudioEngine under Robolectric with its native calls and the AudioTrack write
 * replaced by shadows. It then checks the stream thread's first write, the track type, the headset
 * broadcasts and release. The Engine shadow fills each pass with a known ramp and records headset
 * calls, and the Track shadow records every write. The test moves the fake clock until a write
 * appears.
 */
package com.dalbetro.japppipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioTrack;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Constructor;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ADLLAudioEngineTest.Engine.class, ADLLAudioEngineTest.Track.class })
public class ADLLAudioEngineTest
{
    /** The engine's side: each pass fills left with 1, 2, 3... and right with their negatives. */
    @Implements(ADLLAudioEngine.class)
    public static class Engine extends org.robolectric.shadows.ShadowBroadcastReceiver
    {
        static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

        @Implementation
        public void nativeOutput(long deputy, int length, short[] left, short[] right)
        {
            // With length 3 this gives left {1, 2, 3} and right {-1, -2, -3}, so an interleaved
            // write starts 1, -1, 2, -2.
            for (int i = 0; i < length; i++)
            {
                left[i] = (short) (i + 1);
                right[i] = (short) -(i + 1);
            }
        }

        @Implementation
        public void nativeHeadphonesDidPlugIn(long deputy) { calls.add("plugged " + deputy); }

        @Implementation
        public void nativeHeadphonesDidUnplug(long deputy) { calls.add("unplugged " + deputy); }
    }

    /** Keeps the samples written to the track. */
    @Implements(AudioTrack.class)
    public static class Track extends ShadowAudioTrack
    {
        /**
         * Filled by the stream thread and read by the test thread, hence the synchronized list.
         */
        static final List<short[]> writes = Collections.synchronizedList(new ArrayList<short[]>());

        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking)
        {
            // Copied so later passes writing into the same array cannot change what was recorded.
            // Returning size reports the whole write as accepted.
            writes.add(Arrays.copyOfRange(data, offset, offset + size));
            return size;
        }
    }

    @Test
    public void streamsInterleavedPcmAndReportsTheHeadset() throws Exception
    {
        ADMainActivity activity = Robolectric.buildActivity(EngineActivity.class).setup().get();
        // Fetched by reflection and made accessible so the test can build the engine whatever the
        // constructor's access.
        Constructor<ADLLAudioEngine> jni = ADLLAudioEngine.class.getDeclaredConstructor();
        jni.setAccessible(true);
        ADLLAudioEngine audio = jni.newInstance();
        // The deputy comes back in each headset call, as in "plugged 9".
        audio.setDeputy(9);

        // The stream thread measures time on Robolectric's clock, which moves 10 ms a step here.
        for (int i = 0; i < 200 && Track.writes.isEmpty(); i++)
        {
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        // The loop gives up after 200 steps, two seconds of fake time, so a missing write fails
        // here.
        short[] first = Track.writes.get(0);
        // Any first write of 800 to 1300 shorts passes.
        assertTrue(first.length >= 800 && first.length <= 1300);
        assertEquals(Arrays.asList((short) 1, (short) -1, (short) 2, (short) -2),
                Arrays.asList(first[0], first[1], first[2], first[3]));
        assertTrue(audio.m_audioTrack instanceof MyAudioTrack);

        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        // State 2 is neither plugged nor unplugged and must produce no call.
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 2));
        // Broadcasts are delivered on the main looper, so it is run before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("plugged 9", "unplugged 9"), Engine.calls);

        audio.release();
        audio._thread.join(2000);
        assertFalse(audio._thread.isAlive());
        // After release the engine must no longer hear headset broadcasts, so the count stays at
        // two.
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, Engine.calls.size());
    }
}
