/*
 * Gathers device facts once into a lazily created singleton: API level, maker and model, screen
 * size in pixels, dpi and density, and an identifier. The constructor reads display metrics from
 * the main activity, snaps the reported dpi to a density bucket, then starts a background task.
 * That task fills the advertising identifier or, failing that, a MAC- or serial-based device
 * identifier. Screen size and insets are overwritten later through the refresh methods; the GL
 * view's surface-change callback calls refreshScreensize.
 */
package com.dalbetro.japppipe;

import android.content.Context;
import android.graphics.Rect;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public class ADDeviceInfo
{
    /**
     * Returns the one shared instance. The holder class is initialized on the first call, so
     * construction happens then and not at class load. Construction dereferences
     * ADMainActivity.getMainActivity(), so an activity with a window must exist by that first
     * call.
     */
    public static ADDeviceInfo get_deviceInfo()
    {
        return OODeviceInfoHolder._deviceInfo;
    }

    /**
     * Holder idiom: the class loader runs this initializer once, on first access, so no explicit
     * locking is needed to avoid a second instance.
     */
    private static class OODeviceInfoHolder
    {
        public static ADDeviceInfo _deviceInfo = new ADDeviceInfo();
    }

    private ADDeviceInfo()
    {
        // Holds the API level as a decimal string, e.g. "23"; generateDeviceIdentifier parses it
        // back to a number.
        this._systemVersion = "" + Build.VERSION.SDK_INT;
        this._deviceModel = Build.MANUFACTURER + " " + Build.MODEL;

        ADLog.i(this, "asapppipe", "Sys Vers = " + _systemVersion +"; _deviceModel = "+ _deviceModel);

        DisplayMetrics metrics = new DisplayMetrics();
        ADMainActivity.getMainActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        this._screenWidth = metrics.widthPixels;
        this._screenHeight = metrics.heightPixels;
        this._visibleDisplayFrame = null;

        // getRealMetrics exists from API 17 and reports the full display size, replacing the first
        // width and height reading; the density reads below use these metrics.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            // Use the real display size where available
            ADMainActivity.getMainActivity().getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
            this._screenWidth = metrics.widthPixels;
            this._screenHeight = metrics.heightPixels;
        }

        // Density is a pure scale factor to be used in scaling up/down UI elements.
        // 'dpi' is what apps use to cap their resolution.
        this._dpiX = metrics.xdpi;
        this._dpiY = metrics.ydpi;
        // Smaller of the two axis dpis, e.g. xdpi 403.4 and ydpi 401.1 give 401.1.
        this._dpi = Math.min(this._dpiX, this._dpiY); // use same scale factor
        this._density = metrics.density;
        float densityDpi = metrics.densityDpi;

        // Density buckets (the DPI_ fields below) decide the break points for dpi.
        // note density = densityDpi / 160
        float dpi = (_density < 1.0) ? DPI_120 : DPI_160;
        // Each step overrides the previous pick once density reaches its threshold, so the last
        // matching step wins: density 2.75 passes 2.625 but not 3.0 and ends at 420. A densityDpi
        // of exactly 480 or 640 forces that bucket even when density is lower.
        dpi = (_density >= 1.0) ? DPI_160: dpi;
        dpi = (_density >= 1.5) ? DPI_240 : dpi;
        dpi = (_density >= 1.75) ? DPI_280: dpi;
        dpi = (_density >= 2.0) ? DPI_320 : dpi;
        dpi = (_density >= 2.25) ? DPI_360: dpi;
        dpi = (_density >= 2.5) ? DPI_400 : dpi;
        dpi = (_density >= 2.625) ? DPI_420: dpi;
        dpi = ((_density >= 3.0) || (densityDpi == DPI_480)) ? DPI_480 : dpi;
        dpi = (_density >= 3.5) ? DPI_560 : dpi;
        // After this ladder, unless the density-2.0 case below applies, a measured _dpi 75 or more
        // away from the bucket is replaced by it: with bucket 420, a measured 500 becomes 420
        // while 400 is kept.
        dpi = ((_density >= 4.0) || (densityDpi == DPI_640)) ? DPI_640 : dpi;

        // Un-cap density if it sits at 2.0 on older APIs and the reported dpi is higher than the bucket dpi.
        if ((_density == 2.0) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) && (_dpi > dpi))
        {
            // Only reached for density exactly 2.0 below API 18 with a measured dpi above the
            // bucket; _density changes only when this rounded ratio is 2 or more.
            float fd =  Math.round((_density / _dpi));
            if (fd >= 2.0)
                _density = fd;
        }
        else if (Math.abs(this._dpi-dpi) >= 75.0) // If the dpi seems too different, we will just use the density assumed dpi
            _dpi = dpi;

        // Both identifiers start null and only the background task fills them, so they can still
        // be null in the log line below and when callers read them soon after construction.
        this._deviceIdentifier = null;
        this._advertisingIdentifier = null;
        generateAdvertisingIdentifier();

        ADLog.i(this, "asapppipe", "Resolution(" + _screenWidth + "," + _screenHeight + ") dpi(" + _dpiX + "," + _dpiY + "), dpi = " + _dpi + " density:" + _density + " deviceId:" +_deviceIdentifier);
    }

    /**
     * Overwrites the size taken at construction; ADRenderer.onSurfaceChanged passes the GL surface
     * size here, which can differ from the display size.
     */
    public void refreshScreensize(int width, int height)
    {
        _screenWidth = width;
        _screenHeight = height;
    }

    /**
     * Reuses one Rect across calls and stores inset sizes in its fields, not frame coordinates.
     * Until the first call the safe-area getters return 0.
     */
    public void refreshWindowInsets(int top, int bottom, int left, int right)
    {
        if (_visibleDisplayFrame == null)
        {
            _visibleDisplayFrame = new Rect();
        }

        _visibleDisplayFrame.top = top;
        _visibleDisplayFrame.bottom = bottom;
        _visibleDisplayFrame.left = left;
        _visibleDisplayFrame.right = right;
    }
    public int get_screenWidth() {
        return _screenWidth;
    }

    public int get_screenHeight() {
        return _screenHeight;
    }
    
    public int get_safeAreaInsetLeft() { return (_visibleDisplayFrame != null)? _visibleDisplayFrame.left : 0;}

    public int get_safeAreaInsetRight() { return (_visibleDisplayFrame != null)? _visibleDisplayFrame.right : 0;}

    public int get_safeAreaInsetTop() { return (_visibleDisplayFrame != null)? _visibleDisplayFrame.top : 0;}

    public int get_safeAreaInsetBottom() { return (_visibleDisplayFrame != null)? _visibleDisplayFrame.bottom : 0;}

    /**
     * Looks up the system navigation bar height dimension and returns it in pixels only when the
     * system flag says a navigation bar is shown; otherwise 0.
     */
    public int get_NavigationBarHeight()
    {
        int resourceId = ADMainActivity.getMainActivity().getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        int height = ADMainActivity.getMainActivity().getResources().getDimensionPixelSize(resourceId);

        // Only report the height when the system shows a navigation bar.
        int id = ADMainActivity.getMainActivity().getResources().getIdentifier("config_showNavigationBar", "bool", "android");

        return (ADMainActivity.getMainActivity().getResources().getBoolean(id)) ?  height: 0;
    }

    public float get_dpiX() {
        return _dpiX;
    }
    public float get_dpiY() {
        return _dpiY;
    }
    public float get_dpi() {
        return _dpi;
    }
    public float get_density() {
        return _density;
    }
    /**
     * Joins language and country with an underscore, e.g. "en_US"; an empty country gives "en_".
     */
    public String getLocaleIdentifier() {
        return ADMainActivity.getMainActivity().getResources().getConfiguration().locale.getLanguage()
                + "_" + ADMainActivity.getMainActivity().getResources().getConfiguration().locale.getCountry();
    }

    public String get_systemVersion() {
        return _systemVersion;
    }
    public String get_deviceModel() {
        return _deviceModel;
    }

    /**
     * Prefers the advertising id (prefixed "AADID:") and falls back to the device id ("MAC:" or
     * "SN:" prefix). Returns null while the background lookup has produced neither.
     */
    public String get_deviceIdentifier()
    {
        if (_advertisingIdentifier != null)
        {
            return _advertisingIdentifier;
        }
        return _deviceIdentifier;
    }

    public String get_advertisingIdentifier()
    {
        return _advertisingIdentifier;
    }

    // Advertising ID code.
    private void generateAdvertisingIdentifier()
    {
        new GetAdIdTask().execute();
    }

    /**
     * Runs the blocking advertising-id lookup off the calling thread. Any exception leaves the id
     * null, and the device-id fallback then runs within the same background run.
     */
    private class GetAdIdTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... params)
        {
            try
            {
                String id = AdvertisingIdClient.getAdvertisingIdInfo(ADMainActivity.getMainActivity()).getId();
                if (id != null)
                {
                    _advertisingIdentifier = "AADID:" + id;
                }
            }
            catch (Exception exc)
            {
                _advertisingIdentifier = null;
            }

            // Fall back to a device id if there is no advertising id.
            if (_advertisingIdentifier == null)
            {
                generateDeviceIdentifier();
            }

            ADLog.v(this, "asapppipe", "_advertisingIdentifier = " + _advertisingIdentifier);

            return null;
        }
    }

    /**
     * Builds a fallback id only when no advertising id exists. Below API 23 it first tries the
     * Wi-Fi MAC address, skipping the one literal value rejected below; if that yields nothing it
     * uses Build.SERIAL.
     */
    private void generateDeviceIdentifier()
    {
        if (_advertisingIdentifier == null)
        {
            if (_deviceIdentifier == null && Float.parseFloat(get_systemVersion()) < Build.VERSION_CODES.M)
            {
                // Get mac.
                WifiManager wifiMan = (WifiManager) ADMainActivity.getMainActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wifiMan != null)
                {
                    WifiInfo wifiInf = wifiMan.getConnectionInfo();
                    if (wifiInf != null)
                    {
                        String mac = wifiInf.getMacAddress();
                        if (mac != null && !mac.equals("02:00:00:00:00:00"))
                        {
                            _deviceIdentifier = "MAC:" + mac;
                        }
                    }
                }
            }

            // Also reached when the MAC path was skipped by API level or found no usable address.
            if (_deviceIdentifier == null &&
                    Build.SERIAL != null && !Build.SERIAL.isEmpty())
            {
                String serial = Build.SERIAL;
                // A serial of 0 is not usable as an identifier.
                try
                {
                    // A numeric serial equal to zero, such as "0" or "000", is discarded; a
                    // non-numeric serial throws here, the exception is caught, and the serial is
                    // kept as is.
                    int i = Integer.parseInt(serial);
                    if (i == 0)
                    {
                        serial = null;
                    }
                }
                catch (Exception ex)
                {
                }
                if (serial != null)
                {
                    _deviceIdentifier = "SN:" + serial;
                }
            }
        }

        ADLog.v(this, "asapppipe", "_deviceIdentifier = " + _deviceIdentifier);
    }

    private String _systemVersion;
    private String _deviceModel;
    /**
     * volatile because GetAdIdTask writes these on a background thread while the getters run on
     * other threads.
     */
    private volatile String _deviceIdentifier;
    private volatile String _advertisingIdentifier;
    private int _screenWidth;
    private int _screenHeight;
    private Rect _visibleDisplayFrame;
    private float _dpiX;
    private float _dpiY;
    private float _dpi;
    private float _density;

    /**
     * Density buckets in dpi for the constructor's ladder; each bucket's density is its value
     * divided by 160, e.g. 240 pairs with 1.5.
     */
    private final int DPI_120 = 120;
    private final int DPI_160 = 160;
    private final int DPI_240 = 240;
    private final int DPI_280 = 280;
    private final int DPI_320 = 320;
    private final int DPI_360 = 360;
    private final int DPI_400 = 400;
    private final int DPI_420 = 420;
    private final int DPI_480 = 480;
    private final int DPI_560 = 560;
    private final int DPI_640 = 640;
}
