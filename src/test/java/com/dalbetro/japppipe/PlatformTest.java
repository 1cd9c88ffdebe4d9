/*
 * Exercises the platform helpers of ADMainActivity and ADDeviceInfo under Robolectric: screen,
 * locale and device facts, assets and drawables, sound effects, share, mail, link and app intents,
 * and the network and time zone. Expected values come from Robolectric's default device, with
 * density 1.0, 160 dpi and en_US, and from the test assets. The class-wide @Config installs
 * RecordingSoundPool, so SoundPool loads and plays go into a static list that the sound test
 * clears first. Started activities are read back in order from the activity's shadow.
 */
package com.dalbetro.japppipe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlatformTest.RecordingSoundPool.class)
public class PlatformTest
{
    /** Records what the sound pool is asked to load (the size of the file) and to play. */
    @Implements(SoundPool.class)
    public static class RecordingSoundPool extends ShadowSoundPool
    {
        /**
         * Static because Robolectric creates the shadow instances itself; the list lives across
         * tests, so the sound test clears it first.
         */
        static final List<String> plays = new ArrayList<String>();

        @Implementation
        protected int load(java.io.FileDescriptor fd, long offset, long length, int priority)
        {
            plays.add("load " + length + " bytes");
            // Every load gets sound id 7, which the sound test expects loadSound to return.
            return 7;
        }

        @Implementation
        protected int play(int soundID, float leftVolume, float rightVolume, int priority, int loop, float rate)
        {
            // For example, sound 7 at volume 0.5 on both sides with rate 1.5 records 7 0.5/0.5
            // x1.5.
            plays.add(soundID + " " + leftVolume + "/" + rightVolume + " x" + rate);
            return 1;
        }
    }

    private final ADMainActivity activity = Robolectric.buildActivity(EngineActivity.class).setup().get();

    @Test
    public void deviceInfoDescribesTheScreenTheLocaleAndTheDevice() throws Exception
    {
        ADDeviceInfo info = ADDeviceInfo.get_deviceInfo();
        DisplayMetrics real = new DisplayMetrics();
        // The helper's width and height are compared with the real display size, which includes
        // system decorations.
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(real);

        assertEquals(real.widthPixels, info.get_screenWidth());
        assertEquals(real.heightPixels, info.get_screenHeight());
        assertEquals(1.0f, info.get_density(), 0);
        assertEquals(160f, info.get_dpi(), 0);
        assertEquals("en_US", info.getLocaleIdentifier());
        assertEquals("" + Build.VERSION.SDK_INT, info.get_systemVersion());
        assertEquals(Build.MANUFACTURER + " " + Build.MODEL, info.get_deviceModel());

        assertEquals(0, info.get_safeAreaInsetTop());
        // The arguments go top, bottom, left, right, the order in which the assertion below reads
        // them back.
        info.refreshWindowInsets(24, 48, 0, 8);
        assertEquals(Arrays.asList(24, 48, 0, 8), Arrays.asList(info.get_safeAreaInsetTop(), info.get_safeAreaInsetBottom(),
                info.get_safeAreaInsetLeft(), info.get_safeAreaInsetRight()));

        android.content.res.Resources res = activity.getResources();
        // The expected height is the platform's navigation bar height only when the platform
        // config says the bar is shown, else 0.
        int shown = res.getIdentifier("config_showNavigationBar", "bool", "android");
        int height = res.getDimensionPixelSize(res.getIdentifier("navigation_bar_height", "dimen", "android"));
        assertEquals(res.getBoolean(shown) ? height : 0, info.get_NavigationBarHeight());

        // No Google Play services here, so the advertising id lookup fails and the serial is used.
        for (int i = 0; i < 100 && info.get_deviceIdentifier() == null; i++)
        {
            // Waits at most 100 × 50 ms = 5 s for the identifier to be set off the test thread; if
            // it stays null the assertion below fails.
            Thread.sleep(50);
        }
        assertNull(info.get_advertisingIdentifier());
        assertEquals("SN:" + Build.SERIAL, info.get_deviceIdentifier());
    }

    @Test
    public void readsAssetsFilesAndDrawables()
    {
        // Asset bytes come back exactly, and a missing asset gives null rather than throwing.
        assertArrayEquals("Hello, TriPeaks\n".getBytes(StandardCharsets.UTF_8), activity.getAssetBuffer("strings.txt"));
        assertNull(activity.getAssetBuffer("missing.txt"));

        Bitmap card = activity.getBitmapAsset("card.png");
        assertEquals(4, card.getWidth());
        // An asset that is not an image decodes to null, as does a missing one.
        assertNull(activity.getBitmapAsset("strings.txt"));
        assertNull(activity.getBitmapAsset("missing.png"));

        assertEquals(R.drawable.common_google_signin_btn_icon_disabled,
                activity.getResId(ADMainActivity.ADMainActivityResourceType.OO_RESOURCE_DRAWABLE, "common_google_signin_btn_icon_disabled"));
        // An unknown resource name gives id 0.
        assertEquals(0, activity.getResId(ADMainActivity.ADMainActivityResourceType.OO_RESOURCE_DRAWABLE, "missing"));
        Bitmap icon = activity.getDrawableBitmap("common_google_signin_btn_icon_disabled");
        // At the default density the disabled sign-in icon is 24 px wide.
        assertEquals(24, icon.getWidth());
        assertNull(activity.getDrawableBitmap("missing"));
        activity.recycleBitmap(icon);
        assertTrue(icon.isRecycled());

        String files = activity.getFilesDirString();
        // The path ends with a separator so a file name can be appended directly, and it names the
        // same directory as getFilesDir.
        assertTrue(files.endsWith("/"));
        assertEquals(activity.getFilesDir(), new File(files));
    }

    @Test
    public void loadsPlaysAndUnloadsSoundEffects()
    {
        RecordingSoundPool.plays.clear();
        int sound = activity.loadSound("sound/tap.wav");
        assertEquals(7, sound);
        // A missing sound file gives -1, the id that the calls below pass to play and unload.
        assertEquals(-1, activity.loadSound("sound/missing.wav"));

        // The second argument becomes both channel volumes and the third the playback rate.
        activity.playSound(sound, 0.5f, 1.5f);
        activity.playSound(-1, 1f, 1f);
        activity.unloadSound(sound);
        activity.unloadSound(-1);

        // Only the load of the 844-byte file and the one real play are recorded: id -1 never
        // reaches the pool's play, and the shadow records no unloads.
        assertEquals(Arrays.asList("load 844 bytes", "7 0.5/0.5 x1.5"), RecordingSoundPool.plays);
    }

    @Test
    public void sharesMailsAndOpensLinksAndApps()
    {
        // Text and link are joined with a space into a send intent, which is wrapped in a chooser.
        activity.shareData("Beat my score", "https://example.com/tripeaks");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Beat my score https://example.com/tripeaks", share.getStringExtra(Intent.EXTRA_TEXT));

        activity.shareImage("Caption", "Message", "img/card.png");
        share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Caption Message", share.getStringExtra(Intent.EXTRA_TEXT));
        // The image is written to a file that the stream URI points at, and it must be a non-empty
        // .png.
        File image = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(image.getName().endsWith(".png") && image.length() > 0);
        activity.shareImage("Caption", "Alone", "img/missing.png");
        share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Caption Alone", share.getStringExtra(Intent.EXTRA_TEXT));
        // A missing image still shares the text, with no stream attached.
        assertNull(share.getParcelableExtra(Intent.EXTRA_STREAM));

        activity.sendMail();
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The mail goes out as message/rfc822 to the address held in _ootbMail.
        assertEquals("message/rfc822", mail.getType());
        assertEquals(ADMainActivity._ootbMail, mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        activity.openExternalURL("https://example.com/more");
        assertEquals(Uri.parse("https://example.com/more"), shadowOf(activity).getNextStartedActivity().getData());

        assertFalse(activity.canOpenApp("com.example.other"));
        activity.openApp("com.example.other");
        // An uninstalled package cannot be opened, and openApp then starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        installLauncherApp("com.example.other");
        assertTrue(activity.canOpenApp("com.example.other"));
        activity.openApp("com.example.other");
        assertEquals("com.example.other", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
    }

    /**
     * Installs a package with one activity that handles MAIN in the LAUNCHER category; after this
     * canOpenApp reports the package and openApp starts it.
     */
    private void installLauncherApp(String packageName)
    {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(activity.getPackageManager()).installPackage(info);
        ComponentName launcher = new ComponentName(packageName, packageName + ".Main");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(launcher);
        android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(launcher, filter);
    }

    @Test
    public void checksTheNetworkAndTheTimeZone()
    {
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        assertTrue(activity.hasNetworkConnection());
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        // An active network that is disconnected counts as no connection, as does no active
        // network at all.
        assertFalse(activity.hasNetworkConnection());
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(activity.hasNetworkConnection());

        TimeZone zone = TimeZone.getDefault();
        try
        {
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
            // Kolkata is UTC+5:30 all year: 5.5 × 3600 = 19800 seconds.
            assertEquals(19800, activity.getTimeZoneInterval());
        }
        finally
        {
            // The default time zone is JVM-wide, so it is put back even when the assertion fails.
            TimeZone.setDefault(zone);
        }
    }
}
