/*
 * Runs a native game engine inside one Android activity and gives that engine access to platform
 * services. The static block loads the native libraries. The lifecycle callbacks then forward each
 * stage both to the matching native method and to the ad view, store, game-services and Chartboost
 * objects that were registered. The activity publishes itself through the static _mainActivity
 * from onCreate until onDestroy, and the sound pool is also static, so both are shared state.
 * onCreate must run first: it builds the root view that createSurfaceView adds to, and it
 * registers the broadcast receiver that onDestroy unregisters. The other methods load assets and
 * sounds, open URLs or apps, share content, route key presses to native code and schedule one
 * local notification through AlarmManager.
 */
package com.dalbetro.japppipe;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import com.chartboost.sdk.Chartboost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.TimeZone;

/**
 * NewApi lint is silenced for the whole class, so each version-dependent call has to carry its own
 * SDK_INT guard, as immersiveSupported and createNotificationChannel do; a new call above the
 * minimum API needs the same treatment.
 */
@SuppressLint("NewApi")
public class ADMainActivity extends Activity
{
    public final static String _ootbMail = "support@studio.example";
    public final static String LOG_TAG = "asapppipe";
    
    /**
     * Ad size codes; they are plain ints, so callers must pass one of these values directly.
     */
    public final static int AdSize_Phone = 0;
    public final static int AdSize_SmallTablet = 1;
    public final static int AdSize_Tablet = 2;
    public final static int AdSize_FullScreen = 3;
    public final static int AdSize_Auto = 4;
    
    /**
     * These orientation codes are what requestScreenOrientation accepts and what
     * getScreenOrientation returns; FaceUp, FaceDown and Unknown are never returned and make
     * requestScreenOrientation fall back to sensor rotation.
     */
    public static final int ADDeviceOrientationUnknown = -1;
    public static final int ADDeviceOrientationPortrait = 0;
    public static final int ADDeviceOrientationPortraitUpsideDown = 1;
    public static final int ADDeviceOrientationLandscapeLeft = 2;
    public static final int ADDeviceOrientationLandscapeRight = 3;
    public static final int ADDeviceOrientationFaceUp = 4;
    public static final int ADDeviceOrientationFaceDown = 5;
    
    /**
     * Resource types for getResId; the name each constant carries is the type string passed to
     * Resources.getIdentifier.
     */
    protected static enum ADMainActivityResourceType
    {
        OO_RESOURCE_RAW ("raw"),
        OO_RESOURCE_DRAWABLE ("drawable");
        
        private String _name = null;
        
        ADMainActivityResourceType (String name) {
            _name = name;
        }
        
        public String getName () { return _name; }
    }

    private ADRootView _rootView = null;
    private ADEGLSurfaceView _glView = null;
    
    /**
     * Set in onCreate and cleared in onDestroy, so getMainActivity returns null before creation
     * and after destruction.
     */
    private static ADMainActivity _mainActivity;
    /**
     * Static, so the pool is shared across activity instances; loadSound creates it lazily and
     * onDestroy releases it and sets it back to null.
     */
    private static SoundPool _soundPool;
    private ADGooglePlayGameServices _googlePlayServices;
    private ADAmazonStore _amazonStore;
    private ADGoogleStore _googleStore;
    /**
     * Package-visible flags that onResume reads and clears, reporting at most one of them to
     * native code per resume.
     */
    boolean _interstitialPressed, _bannerPressed, _rewardAdPressed;
    private ADView _adViewContainer;
    private ADAdView _adView;
    /**
     * Gates resetAds, hideAds and showAds; while it is false, those three methods do nothing.
     */
    public static boolean AD_NO_APADS = false;
    public static boolean AD_DEBUG = false;
    public static boolean OO_DEBUG_LONG_SCORES = false;
    public static long OO_LONGSCORE_MULTIPLIER = 1000000;
    private ADStringRenderer _strRenderer;
    /**
     * Checked by every Chartboost lifecycle call in this class; keep it fixed for the activity's
     * lifetime so start/stop and pause/resume calls stay paired.
     */
    public static boolean CHARTBOOST_MEDIATION = false;
    /**
     * True from onPause until the next onResume; it is read through isPaused.
     */
    private boolean _isPaused;
    IntentFilter _intentFilter;
    OOBroadcastReceiver _receiver;
    
    public static final String NOTIFICATION = "notification";
    
    /**
     * Loading the first library is optional, and its failure is only logged; the second is
     * rethrown, so the class fails to initialise when that library is missing and the native
     * methods below are never bound.
     */
    static
    {
        ADLog.d (null, LOG_TAG, "architecture" + System.getProperty ("os.arch"));
        try
        {
            System.loadLibrary ("AmazonGamesJni");
        }
        catch (UnsatisfiedLinkError e)
        {
            ADLog.d (null, LOG_TAG, "JNI WARNING: Could not load native library AmazonGamesJni");
        }
        try
        {
            System.loadLibrary ("apppipe-lib");
        }
        catch (UnsatisfiedLinkError e)
        {
            ADLog.e (null, LOG_TAG, "JNI WARNING: Could not load native library apppipe");
            throw e;
        }
    }
    
    /**
     * Starts every service reference as empty; the register and set methods fill them in later,
     * and each lifecycle method null-checks them before use.
     */
    public ADMainActivity()
    {
        super ();
        _rootView = null;
        _googlePlayServices = null;
        _amazonStore = null;
        _googleStore = null;
        _interstitialPressed = false;
        _bannerPressed = false;
        _rewardAdPressed = false;
        _adViewContainer = null;
        _adView = null;
    }
    
    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        // Publishing the instance before super.onCreate lets getMainActivity return it as soon as
        // creation starts.
        ADLog.i (this, LOG_TAG, "onCreate");
        _mainActivity = this;
        // This shared flag stays true until onDestroy sets it back to false.
        ADURLConnection._activityRunning = true;
        _isPaused = false;
        
        super.onCreate (savedInstanceState);
        
        ADDeviceInfo.get_deviceInfo ();
        ADLog.i (this, LOG_TAG, "device id = " + ADDeviceInfo.get_deviceInfo().get_deviceIdentifier ());

        if (_glView != null)
        {
           _glView = null;
        }
        
        // The root view must exist before createSurfaceView is called, because that method adds
        // the GL surface to it.
        _rootView = new ADRootView ();
        _rootView.setBackgroundColour(0, 0, 0);
        
        // The receiver listens only for this one action and must be unregistered in onDestroy,
        // which does so after nativeOnDestroy.
        _intentFilter = new IntentFilter("com.dalbetro.apppipe.USER_ACTION");
        _receiver = new OOBroadcastReceiver();
        registerReceiver (_receiver, _intentFilter);
        
        // Native setup runs last, after the root view and the receiver are ready.
        nativeOnCreate ();
    }
    
    @Override
    protected void onStart ()
    {
        super.onStart ();
  
        // Keeping the screen on prevents dimming and locking during play without touch input, for
        // example while using a controller.
        getWindow().setFlags (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        configureSystemUiVisibility ();
        
        if (ADMainActivity.CHARTBOOST_MEDIATION) {
            Chartboost.onStart (this);
        }
    }
    
    /**
     * On API 20 and above, the navigation and status bars are hidden in sticky immersive mode and
     * swiping reveals them only briefly. Older versions get only the plain full-screen window
     * flag.
     */
    protected void configureSystemUiVisibility ()
    {
        if (immersiveSupported ()) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION 
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }
    
    @Override
    public void onWindowFocusChanged (boolean hasFocus)
    {
        super.onWindowFocusChanged (hasFocus);
        if (immersiveSupported() && hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION 
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }
    
    protected boolean immersiveSupported () {
        // KITKAT_WATCH is API level 20.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH;
    }
    
    @Override
    protected void onDestroy ()
    {
        ADLog.i (this, LOG_TAG, "onDestroy");
        ADURLConnection._activityRunning = false;
        
        // Native code shuts down first, while the ad view, stores and sound pool still exist.
        nativeOnDestroy ();
        
        _googlePlayServices = null;
        if (_adView != null)  {
            _adView.onDestroy ();
        }
        if (_googleStore != null) {
            _googleStore.onDestroy ();
        }

        _googleStore = null;
        _amazonStore = null;
        // The pool is released here because it is static and would otherwise outlive the activity.
        if (_soundPool != null) {
            _soundPool.release ();
        }
        _soundPool = null;
        _mainActivity = null;
        
        if (ADMainActivity.CHARTBOOST_MEDIATION) {
            Chartboost.onDestroy (this);
        }
        // This pairs with the registerReceiver call in onCreate.
        unregisterReceiver (_receiver);
        super.onDestroy ();
    }
    
    @Override
    protected void onPause ()
    {
        // The flag is set before anything else so that isPaused already reports true while the
        // native pause runs.
        _isPaused = true;
        ADLog.i (this, LOG_TAG, "onPause");
        ADLog.d (this, LOG_TAG, "Resolution(" + ADDeviceInfo.get_deviceInfo ().get_screenWidth () + "," + ADDeviceInfo.get_deviceInfo ().get_screenHeight () + ") "
                + "dpi(" + ADDeviceInfo.get_deviceInfo ().get_dpiX () + "," + ADDeviceInfo.get_deviceInfo ().get_dpiY () + ") "
                + "density:" + ADDeviceInfo.get_deviceInfo ().get_density () + " model = " + ADDeviceInfo.get_deviceInfo ().get_deviceModel ());
        
        if (_adView != null)
            _adView.onPause();
        
        if (_glView != null)
            _glView.onPause ();
        if (ADMainActivity.CHARTBOOST_MEDIATION) {
            Chartboost.onPause(this);
        }
        
        // Native code pauses before super.onPause, which mirrors onResume, where it resumes after
        // super.onResume.
        nativeOnPause ();
        super.onPause ();
    }
    
    @Override
    protected void onStop ()
    {
        super.onStop ();
        if (ADMainActivity.CHARTBOOST_MEDIATION) {
            Chartboost.onStop(this);
        }
        nativeOnStop ();
    }
    
    @Override
    protected void onResume ()
    {
        _isPaused = false;
        ADLog.i (this, LOG_TAG, "onResume");
        super.onResume ();
        if (_glView != null)
            _glView.onResume();
        if (ADMainActivity.CHARTBOOST_MEDIATION) {
            Chartboost.onResume(this);
        }
        if (_adView != null)
            _adView.onResume ();
        // Native resume follows the GL view and the ad view, so those are live again when native
        // code runs.
        nativeOnResume ();
        
        // Bringing the ad container to the front, or the bare ad view when no container exists,
        // keeps ads above the GL surface after the activity resumes.
        if (_adView != null && _adViewContainer != null)
        {
            _adViewContainer.bringToFront ();
        }
        else if (_adView != null)
        {
            _adView.bringToFront ();
        }
        
        // The else chain reports only one press per resume, with interstitial first, then banner,
        // then reward. If both the banner and reward flags are set, the reward flag stays set and
        // is reported on a later resume.
        if (_interstitialPressed)
        {
            _interstitialPressed = false;
            nativeInterstitialPressed ();
        }
        else if (_bannerPressed)
        {
            _bannerPressed = false;
            nativeBannerPressed ();
        }
        else if (_rewardAdPressed)
        {
            _rewardAdPressed = false;
            nativeRewardAdPressed ();
        }
    }
    
    @Override
    public void onBackPressed()
    {
        // A true result means the Chartboost SDK consumed the back press, for example by closing
        // its own view, so the activity stays open.
        if (ADMainActivity.CHARTBOOST_MEDIATION) {
            if (Chartboost.onBackPressed()) {
                return;
            }
        }
        super.onBackPressed ();
    }
    
    @Override
    protected void onActivityResult (int req, int resultCode, Intent data)
    {
        ADLog.i (this, LOG_TAG, "onActivityResult req = " + req + " resultCode = " + resultCode);
        super.onActivityResult (req, resultCode, data);
        
        switch (req)
        {
        // Results for request code 6001 are forwarded to the registered _googleStore, if there is
        // one.
        case 6001:
        {
            if (_googleStore != null) {
                _googleStore.onActivityResult (req, resultCode, data);
            }
            break;
        }
            
        // These eight game-services request codes go to _googlePlayServices; any other code is
        // ignored after the superclass sees it.
        case ADGooglePlayGameServices.AD_GPGS_RC_SIGN_IN:
        case ADGooglePlayGameServices.AD_GPGS_RC_RESOLVE:
        case ADGooglePlayGameServices.AD_GPGS_RC_UNUSED:
        case ADGooglePlayGameServices.AD_GPGS_RC_SHOW_LEADERBOARD:
        case ADGooglePlayGameServices.AD_GPGS_RC_SHOW_ACHIEVEMENTS:
        case ADGooglePlayGameServices.AD_GPGS_RC_WAITING_ROOM:
        case ADGooglePlayGameServices.AD_GPGS_RC_SELECT_PLAYERS:
        case ADGooglePlayGameServices.AD_GPGS_RC_SEE_INVITATIONS:
        {
            if (_googlePlayServices != null)
            {
                _googlePlayServices.onActivityResult (req, resultCode, data);
            }
            break;
        }
            
        default: break;
        }
    }
    
    /**
     * This returns the runtime class, so a subclass launched from a notification reopens itself
     * and not this base class.
     */
    protected Class<?> currentClass()
    {
        return this.getClass();    
    }
    
    public static ADMainActivity getMainActivity ()
    {
        return _mainActivity;
    }
    
    public ADRootView getADRootView ()
    {
        return _rootView;
    }
    
    /**
     * Each call creates and adds a new GL view, and _glView keeps only the latest one for the
     * pause and resume calls.
     */
    public void createSurfaceView (boolean disableDepthBuffer)
    {
        ADLog.i (this, LOG_TAG, "createSurfaceView");
        _glView = new ADEGLSurfaceView (this, disableDepthBuffer);
        _rootView.addSubview (_glView);
        
        // Small transparent view added on top of the surface view
        ADView v = new ADView (0, 0, 2, 2);
        v.setBackgroundColour(0, 0, 0, 0);
        _rootView.addSubview (v);
    }
    
    public void setGooglePlayGameServices (ADGooglePlayGameServices googlePlayServices)
    {
        _googlePlayServices = googlePlayServices;
    }
    
    public ADGooglePlayGameServices getGooglePlayGameServices ()
    {
        return _googlePlayServices;
    }
    
    public native void nativeOnGameCircleReady ();
    
    public void pauseGameCircle ()
    {
        ADLog.i (this, ADMainActivity.LOG_TAG, "releasing AmazonGamesClient");
    }
    
    @Override
    public AssetManager getAssets ()
    {
        return super.getAssets ();
    }
    
    /** Return a root path string WITH a trailing slash for saving derived created content from template e.g. plist */
    public String getFilesDirString ()
    {
        // For example, a files directory of /x/files becomes /x/files/, and a path already ending
        // in a slash is returned unchanged.
        String root = getFilesDir ().getAbsolutePath ();
        if (root.endsWith ("/") == false)
        {
            root += "/";
        }
        return root;
    }
    
    /** Takes a file path, not containing the assets/ root, and reads the whole file
     * @return file contents, or null on failure
     */
    public byte[] getAssetBuffer (String filename)
    {
        try
        {
            AssetManager am = getAssets ();
            InputStream stream = am.open (filename);
            // The file is read in 512-byte chunks until read returns -1 at end of stream, so a
            // 1300-byte file takes three reads, of 512, 512 and 276 bytes. An empty file gives an
            // empty array, not null.
            byte[] chunk = new byte [512];
            ByteArrayOutputStream bufStream = new ByteArrayOutputStream ();
            int read = stream.read (chunk);
            while (read > 0)
            {
                bufStream.write (chunk, 0, read);
                read = stream.read (chunk);
            }
            stream.close ();

            return bufStream.toByteArray ();
        }
        catch (Exception e)
        {
            // Any failure, including a missing asset, gives null, so callers must check for it, as
            // shareImage does.
            return null;
        }
    }
    
    /** Takes a file path, relative to the assets/img/ folder, for reading a bitmap
     * @return the bitmap, or null on failure
     */
    public Bitmap getBitmapAsset (String filename)
    {
        try
        {
            AssetManager am = getAssets ();
            // The img/ prefix is added here, so callers pass only the name inside that folder;
            // decodeStream may also return null for data it cannot decode.
            InputStream file = am.open ("img/" + filename);
            
            Bitmap bitmap = BitmapFactory.decodeStream (file);
            file.close ();
            
            return bitmap;
        }
        catch (Exception e)
        {
            return null;
        }
    }
    
    /** Get an identifier by type e.g. docs/strings.xml --> R.string.someid with String being the
     * type <string></string> and someid the name
     * @return the identifier or 0
     */
    public int getResId (ADMainActivityResourceType type, String name)
    {
      final Resources res = getResources ();
      final String pak = getPackageName ();
      // getIdentifier looks the name up under the type's string and this app's package, and
      // returns 0 when nothing matches.
      return res.getIdentifier (name, type.getName (), pak);
    }
    
    /** Loads a bitmap from the drawable resources using a string file name e.g. the R.drawable.someid has someid the name
     * @return the bitmap, or null if there is no such resource
     */
    public Bitmap getDrawableBitmap (String name)
    {
        return getDrawableBitmap (name, false);
    }
    
    public Bitmap getDrawableBitmap (String name, boolean scale)
    {
        Bitmap result = null;

        int id = getResId (ADMainActivityResourceType.OO_RESOURCE_DRAWABLE, name);
        if (id != 0)
        {
            BitmapFactory.Options opts = new BitmapFactory.Options ();
            // When scale is false, the bitmap keeps its stored pixel size and is not scaled to the
            // screen density.
            opts.inScaled = scale;
            result = BitmapFactory.decodeResource (getResources (), id, opts);
        }

        return result;
    }
    
    public void recycleBitmap (Bitmap bitmap)
    {
        // After this call, the bitmap's pixels are freed and it must not be drawn or read again.
        bitmap.recycle ();
    }
    
    /** Loads a sound
        @param a file name around in the bundles assets folder
        @return a soundID, or -1 if the sound could not be loaded
        */
    public int loadSound (String filename)
    {
        // The pool allows up to 30 simultaneous streams on the music stream; the last argument, a
        // sample-rate quality setting, is 0.
        if (_soundPool == null)
            _soundPool = new SoundPool (30, AudioManager.STREAM_MUSIC, 0);
        
        int soundID = -1; 
        try
        {
            AssetManager assets = getAssets ();
            // openFd needs the asset to be stored uncompressed in the package; otherwise it throws
            // and the method returns -1.
            AssetFileDescriptor afd = assets.openFd (filename);
            // The offset and length select this asset's bytes within the package file; the final 1
            // is the load priority.
            soundID = _soundPool.load (afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength(), 1);
            afd.close ();
        }
        catch (FileNotFoundException e)
        {
            ADLog.i (this, LOG_TAG, "Sound not found " + filename);
        }
        catch (IOException e)
        {
            ADLog.i (this, LOG_TAG, "Sound not found " + filename);
        }
        
        return soundID;
    }
    
    /**
     * Plays a sound once on both channels at the same volume.
     * 
     * @param soundID a soundID returned by loadSound
     * @param vol     volume value (range = 0.0 to 1.0)
     * @param rate    playback rate (1.0 = normal playback, range 0.5 to 2.0)
     */
    public void playSound (int soundID, float vol, float rate)
    {
        ADLog.i (this, LOG_TAG, " JAVA Audio Playing sound " + soundID);
        ADLog.i (this, LOG_TAG, "JAVA Audio Volume is at " + vol);
        // Negative IDs, such as the -1 that loadSound returns on failure, are skipped. Valid IDs
        // need the pool that loadSound creates, so loadSound must have run first.
        if (soundID >= 0)
        {
            // The arguments are the same volume for left and right, priority 1, a loop count of 0
            // so the sound plays once, and the given rate.
            int streamID = _soundPool.play (soundID, vol, vol, 1, 0, rate);
            
            if (streamID == 0)
            {
                ADLog.i (this, LOG_TAG, "Couldn't get stream for sound with id " + soundID);
            }
        }
    }
    
    /** Unloads a sound
        @param a soundID returned by loadSound */
    public void unloadSound (int soundID)
    {
        ADLog.i (this, LOG_TAG, "Unloading sound");
        // As in playSound, a negative ID is skipped, and a valid ID assumes the pool from
        // loadSound exists.
        if (soundID >= 0)
        {
            _soundPool.unload (soundID);
        }
    }
    
    public void setAdView (ADAdView adView)
    {
        _adView = adView;
    }
    
    public void resetAds ()
    {
        if (ADMainActivity.AD_NO_APADS)
        {
            // View changes must happen on the UI thread, so the removal is posted there and may
            // run after this method returns.
            this.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    if (_adView != null)
                    {
                        ADLog.i (this, LOG_TAG, "removing adview from superview");
                        _adView.removeFromSuperview ();
                        _adView = null;
                    }
                }
            });
        }
    }
    
    public void hideAds ()
    {
        if (ADMainActivity.AD_NO_APADS)
        {
            // The hide is posted to the UI thread because callers may be on another thread.
            this.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    // The container when there is one, otherwise the ad view itself, as in onResume.
                    ADView adView = (_adViewContainer != null) ? _adViewContainer : _adView;
                    if (adView != null)
                    {
                        ADLog.i (this, LOG_TAG, "hiding adview");
                        adView.hide ();
                    }
                }
            });
        }
    }
    
    public void showAds ()
    {
        if (ADMainActivity.AD_NO_APADS)
        {
            // As with hideAds, the change is posted to the UI thread.
            this.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    // The container when there is one, otherwise the ad view itself, as in onResume.
                    ADView adView = (_adViewContainer != null) ? _adViewContainer : _adView;
                    if (adView != null)
                    {
                        ADLog.i (this, LOG_TAG, "showing adview");
                        adView.show ();
                    }
                }
            });
        }
    }
    
    public boolean hasNetworkConnection ()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService (Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo ();
        // A network that is still connecting also counts as connected, and no active network gives
        // false.
        if (activeNetInfo != null && activeNetInfo.isConnectedOrConnecting ())
        {
            return true;
        }
        return false;
    }
    
    public void openExternalURL (String url)
    {
        try
        {
            ADLog.i (this, LOG_TAG, "opening external URL " + url);
            // If no app can handle the URL, ActivityNotFoundException is swallowed and nothing
            // happens.
            Intent i = new Intent (Intent.ACTION_VIEW);
            i.setData (Uri.parse (url));
            startActivity (i);
        }
        catch (ActivityNotFoundException e)
        {
        }
    }
    
    public void initGameCircle () {
        
    }
    
    public void registerAmazonStore (ADAmazonStore store)
    {
        _amazonStore = store;
    }
    public void unregisterAmazonStore () { _amazonStore = null; }
    
    public void registerGoogleStore (ADGoogleStore store)
    {
        _googleStore = store;
    }
    public void unregisterGoogleStore () { _googleStore = null; }
    
    public void shareData (String message, String URL)
    {
        Intent sendIntent = new Intent ();
        sendIntent.setAction (Intent.ACTION_SEND);
        sendIntent.setType ("text/plain");
        // The message and URL travel as one text extra joined by a single space, so "Play now" and
        // a URL u become "Play now u".
        sendIntent.putExtra (Intent.EXTRA_TEXT, message + " " + URL);
        startActivity (Intent.createChooser (sendIntent, "Share"));
    }
    
    public void sendMail ()
    {
        Intent i = new Intent (Intent.ACTION_SEND);
        i.setType ("message/rfc822");
        // The support address is set as the only recipient, and the message/rfc822 type limits the
        // chooser to mail apps.
        i.putExtra (Intent.EXTRA_EMAIL, new String[] { _ootbMail });
        try
        {
            startActivity (Intent.createChooser (i, ""));
        }
        catch (ActivityNotFoundException ex)
        {
        }
    }
    
    public boolean canOpenApp (String appPackageName)
    {
        // getLaunchIntentForPackage returns null when the package is not installed or has no
        // launcher activity, and both cases give false.
        Intent launchIntent = getPackageManager ().getLaunchIntentForPackage (appPackageName);
        if (launchIntent != null)
        {
            return true;
        }
        return false;
    }
    
    public void openApp (String appPackageName)
    {
        Intent launchIntent = getPackageManager ().getLaunchIntentForPackage (appPackageName);
        // This uses the same launch-intent test as canOpenApp, so an app that is not installed is
        // silently ignored.
        if (launchIntent != null)
        {
            startActivity(launchIntent);
        }
    }
    
    @Override
    public boolean onKeyDown (int keyCode, KeyEvent event)
    {
        // A key goes to the superclass only when no case matched or the native handler returned
        // false. For example, an unhandled back key reaches the default behaviour, which can close
        // the activity.
        boolean keyUsed = false;
        
        ADLog.v (this, LOG_TAG, "Key Down = " + keyCode);
        switch (keyCode)
        {
            // Each group maps D-pad, keyboard and gamepad keys to one native action; for example,
            // W and DPAD_UP both call nativeDPadUpKeyPressed.
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_L:
                ADLog.v (this, LOG_TAG, "Key code means KEYCODE_BACK");
                {
                    keyUsed = nativeDPadBackKeyPressed ();
                    break;
                }
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_W:
                ADLog.v (this, LOG_TAG, "KeyEvent.KEYCODE_DPAD_UP" + keyCode);
                {
                    keyUsed = nativeDPadUpKeyPressed ();
                    break;
                }
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_S:
            case KeyEvent.KEYCODE_X:
                ADLog.v (this, LOG_TAG, "KeyEvent.KEYCODE_DPAD_DOWN" + keyCode);
                {
                    keyUsed = nativeDPadDownKeyPressed ();
                    break;
                }
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_A:
                ADLog.v (this, LOG_TAG, "KeyEvent.KEYCODE_DPAD_LEFT" + keyCode);
                {
                    keyUsed = nativeDPadLeftKeyPressed ();
                    break;
                }
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_D:
                ADLog.v (this, LOG_TAG, "KeyEvent.KEYCODE_DPAD_RIGHT" + keyCode);
                {
                    keyUsed = nativeDPadRightKeyPressed ();
                    break;
                }
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_U:
            case KeyEvent.KEYCODE_Y:
                ADLog.v (this, LOG_TAG, "Key code means KEYCODE_MENU");
                {
                    keyUsed = nativeDPadMenuKeyPressed ();
                    break;
                }
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_O:
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_BUTTON_L1:
            case KeyEvent.KEYCODE_BUTTON_L2:
                ADLog.v (this, LOG_TAG, "KeyEvent.KEYCODE_DPAD_CENTER" + keyCode);
                {
                    keyUsed = nativeDPadFireKeyPressed ();
                    break;
                }
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            {
                keyUsed = nativeDPadPauseKeyPressed ();
                break;
            }
            // The Start button is always consumed, even though native code is not told about it.
            case KeyEvent.KEYCODE_BUTTON_START:
                keyUsed = true;
                break;
        }
        
        if (!keyUsed) {
            return super.onKeyDown(keyCode, event);
        } else {
            return keyUsed;
        }
    }
    
    @Override
    public boolean onKeyUp (int keyCode, KeyEvent event)
    {
        // Only Back, Menu and Start are handled on release, so releases of the other keys that
        // onKeyDown consumes go to the superclass.
        boolean keyUsed = false;
        
        ADLog.v (this, LOG_TAG, "Key Up = " + keyCode);
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                ADLog.v (this, LOG_TAG, "Key code means KEYCODE_BACK");
                {
                    keyUsed = nativeBackKeyReleased ();
                }
                break;
                
            case KeyEvent.KEYCODE_MENU:
                ADLog.v (this, LOG_TAG, "Key code means KEYCODE_MENU");
                {
                    keyUsed = nativeMenuKeyReleased ();
                }
                break;
            case KeyEvent.KEYCODE_BUTTON_START:
                keyUsed = true;
                break;
        }
        
        if (!keyUsed) {
            return super.onKeyUp(keyCode, event);
        } else {
            return keyUsed;
        }
    }
    
    public int getTimeZoneInterval ()
    {
        // getRawOffset gives milliseconds without daylight saving, and dividing by 1000 gives
        // seconds; UTC+2 gives 7,200,000 / 1000 = 7200.
        return TimeZone.getDefault ().getRawOffset () / 1000;
    }
    
    public void shareImage (String caption, String message, String imagePath)
    {
        // The image path is read with getAssetBuffer, so it is relative to the assets root, unlike
        // getBitmapAsset, which adds the img/ prefix.
        byte[] imgBuffer = getAssetBuffer (imagePath);
        Bitmap bitmap = null;
        File file = null;
        
        if (imgBuffer != null) {
            bitmap = BitmapFactory.decodeByteArray (imgBuffer, 0, imgBuffer.length);
            try {
                // screenshot name
                final File externalStorage = Environment.getExternalStorageDirectory ();
                // The file name is SCREEN followed by the current millisecond count, so two shares
                // in the same millisecond would write to the same file.
                file = new File (externalStorage.toString (), "SCREEN" + System.currentTimeMillis () + ".png");
                // Save bitmap
                FileOutputStream fileOutputStream = new FileOutputStream (file);
                // For PNG, compress ignores the quality value of 100 because the format is
                // lossless.
                bitmap.compress (Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                fileOutputStream.flush ();
                fileOutputStream.close ();
            } catch (FileNotFoundException e) {
                e.printStackTrace ();
            } catch (IOException e) {
                e.printStackTrace ();
            }
        }
        
        Intent share = new Intent (Intent.ACTION_SEND);
        // The wildcard type lets apps that accept text only and apps that accept images both
        // appear in the chooser.
        share.setType ("*/*");
        share.putExtra(
            Intent.EXTRA_TEXT, caption + " " + message);
        // When the asset is missing, file stays null and the caption and message are shared alone.
        if (file != null) {
            share.putExtra(Intent.EXTRA_STREAM,  Uri.fromFile (file));
        }
        startActivity(Intent.createChooser(share, "Share using"));
    }
    
    /**
     * @param orientation
     *
     * Activity can be one of the following:
     *   -1 - SCREEN_ORIENTATION_UNSPECIFIED
     *    0 - SCREEN_ORIENTATION_LANDSCAPE
     *    1 - SCREEN_ORIENTATION_PORTRAIT
     *    2 -        "        "           -
     *    3 -        "        "           -
     *    4 - SCREEN_ORIENTATION_SENSOR
     *
     * we will compare to our values e.g. ADDeviceOrientationPortrait
     */
    public void requestScreenOrientation (int orientation)
    {
        // Any value not listed below, such as FaceUp (4) or Unknown (-1), keeps full sensor
        // rotation.
        int requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
        switch (orientation)
        {
            case ADDeviceOrientationPortrait:
            case ADDeviceOrientationPortraitUpsideDown:
            {
                // Both portrait codes allow either upright or upside-down portrait, so 0 and 1
                // give the same result; LandscapeLeft (2) and LandscapeRight (3) likewise both
                // give sensor landscape.
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
                break;
            }
            case ADDeviceOrientationLandscapeLeft:
            case ADDeviceOrientationLandscapeRight:
            {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
                break;
            }
        }
        setRequestedOrientation (requestedOrientation);
    }
    
    public int getScreenOrientation ()
    {
        int rotation = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        switch (rotation) {
        // The default label shares the ROTATION_0 branch, so any unexpected rotation value reports
        // portrait.
        default:
        case Surface.ROTATION_0:
            return ADDeviceOrientationPortrait;
        // A display rotated 90 degrees reports LandscapeLeft, and 270 degrees reports
        // LandscapeRight.
        case Surface.ROTATION_90:
            return ADDeviceOrientationLandscapeLeft;
        case Surface.ROTATION_180:
            return ADDeviceOrientationPortraitUpsideDown;
        case Surface.ROTATION_270:
            return ADDeviceOrientationLandscapeRight;
        }
    }
    
    /**
     * These methods are bound to the native library loaded in the static block and are called from
     * the matching lifecycle methods above.
     */
    public native void nativeOnCreate ();
    public native void nativeOnStop ();
    public native void nativeOnPause ();
    public native void nativeOnResume ();
    public native void nativeOnDestroy ();
    
    /**
     * Each key handler returns true when native code consumed the key; onKeyDown and onKeyUp pass
     * a false result on to the superclass.
     */
    public native boolean nativeDPadLeftKeyPressed ();
    public native boolean nativeDPadRightKeyPressed ();
    public native boolean nativeDPadUpKeyPressed ();
    public native boolean nativeDPadDownKeyPressed ();
    public native boolean nativeDPadFireKeyPressed ();
    public native boolean nativeDPadBackKeyPressed ();
    public native boolean nativeDPadPauseKeyPressed ();
    public native boolean nativeDPadMenuKeyPressed ();
    public native boolean nativeBackKeyPressed ();
    public native boolean nativeBackKeyReleased ();
    public native boolean nativeMenuKeyPressed ();
    public native boolean nativeMenuKeyReleased ();
    
    /**
     * These are called from onResume after the matching pressed flag is cleared.
     */
    public native void nativeInterstitialPressed ();
    public native void nativeBannerPressed ();
    public native void nativeRewardAdPressed ();
    
    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The ID "ChannelID" must match the one that getNotification passes to the builder, or
            // notifications on API 26 and above are not shown.
            NotificationChannel channel = new NotificationChannel("ChannelID", "Channel Name", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("Channel Desc");
            
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            // This runs on every setNotification call; creating a channel with an ID that already
            // exists does not add a duplicate.
            notificationManager.createNotificationChannel(channel);
        }
    }
    
    public void setNotification(int seconds, String title, String msg) {
        // The delay is in seconds: it is scaled by 1000 in long arithmetic below to give a
        // millisecond delay. Example: 86400 gives 86,400,000 ms, one day.
        createNotificationChannel ();
        Notification notification = getNotification (seconds, title, msg);
        
        Intent notificationIntent = new Intent ( this, OOBroadcastReceiver.class);
        // The notification ID is fixed at 1, so a new notification replaces an earlier one that is
        // still showing.
        notificationIntent.putExtra (OOBroadcastReceiver.NOTIFICATION_ID, 1);
        notificationIntent.putExtra (OOBroadcastReceiver.NOTIFICATION, notification);
        // With request code 0 and the same target class, each call matches the previous
        // PendingIntent, and FLAG_UPDATE_CURRENT replaces its extras with this notification.
        PendingIntent pendingIntent = PendingIntent.getBroadcast (this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The delay is measured on the elapsed-realtime clock, so it keeps counting through sleep
        // and ignores wall-clock or time-zone changes. ELAPSED_REALTIME_WAKEUP wakes the device
        // when it fires. Example: seconds = 5 becomes 5000 ms, so the alarm fires five seconds
        // after this call.
        long futureInMillis = SystemClock.elapsedRealtime () + seconds * 1000L;
        AlarmManager alarmManager = (AlarmManager) getSystemService (Context.ALARM_SERVICE);
        // Setting an alarm with a matching PendingIntent cancels the earlier alarm first, so only
        // the most recent setNotification stays scheduled.
        alarmManager.set (AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis, pendingIntent);
    }
    
    public Notification getNotification(int seconds, String title, String msg) {
        // Auto-cancel removes the notification when it is tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder (this, "ChannelID")
            .setSmallIcon (R.drawable.common_google_signin_btn_icon_disabled)
            .setContentTitle (title)
            .setContentText (msg)
            .setAutoCancel (true);
        
        // The back stack is built from the parents declared for the activity class, so Back from
        // the reopened activity follows those parents and does not leave the app.
        Intent resultIntent = new Intent (this, currentClass());
        TaskStackBuilder stackBuilder = TaskStackBuilder.create (this);
        stackBuilder.addParentStack (currentClass());
        stackBuilder.addNextIntent (resultIntent);
        
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent (0, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent (resultPendingIntent);
        
        Notification notification = builder.build ();
        
        return notification;
    }
    
    public void cancelAllNotifications ()
    {
        // The extras only have to exist; PendingIntent matching ignores them, so the empty title
        // and message still match what setNotification stored.
        Notification notification = getNotification (0, "", "");
        Intent notificationDelIntent = new Intent (this, OOBroadcastReceiver.class);
        notificationDelIntent.putExtra (OOBroadcastReceiver.NOTIFICATION_ID, 1);
        notificationDelIntent.putExtra (OOBroadcastReceiver.NOTIFICATION, notification);
        // The same component and request code 0 give a PendingIntent equal to the one
        // setNotification scheduled, so cancel removes that pending alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast (this, 0, notificationDelIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService (Context.ALARM_SERVICE);
        alarmManager.cancel (pendingIntent);
    }
    
    public boolean isPaused ()
    {
        return _isPaused;
    }
}
