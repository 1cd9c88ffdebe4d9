/*
 * Stand-in for the AdMob SDK's AdSize (an ad service cannot be had here): banner sizes in dp,
 * where a width of FULL_WIDTH fills the screen.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.DisplayMetrics;

public class AdSize
{
    public static final int FULL_WIDTH = -1;
    public static final int AUTO_HEIGHT = -2;

    public static final AdSize BANNER = new AdSize(320, 50);
    public static final AdSize FULL_BANNER = new AdSize(468, 60);
    public static final AdSize LEADERBOARD = new AdSize(728, 90);
    public static final AdSize SMART_BANNER = new AdSize(FULL_WIDTH, AUTO_HEIGHT);

    private final int _width;
    private final int _height;

    /**
     * Negative sizes are taken as given; the SDK's constructor throws IllegalArgumentException for
     * those other than FULL_WIDTH and AUTO_HEIGHT.
     */
    public AdSize(int width, int height)
    {
        _width = width;
        _height = height;
    }

    public int getWidthInPixels(Context context)
    {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return (_width == FULL_WIDTH) ? metrics.widthPixels : Math.round(_width * metrics.density);
    }

    /**
     * An automatic height is 32 dp up to 400 dp of screen height, 50 dp up to 720 and 90 above.
     */
    public int getHeightInPixels(Context context)
    {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int height = _height;
        if (height == AUTO_HEIGHT)
        {
            float screenDp = metrics.heightPixels / metrics.density;
            height = (screenDp <= 400) ? 32 : (screenDp <= 720) ? 50 : 90;
        }
        return Math.round(height * metrics.density);
    }
}
