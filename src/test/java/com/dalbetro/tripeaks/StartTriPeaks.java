/*
 * Builds TPMainActivity under Robolectric, makes its surface view, then prints the view tree under
 * the content view, the window's screen flags and ADDeviceInfo's screen values. It then drives the
 * activity through pause, resume and destroy, printing each state. There are no assertions, so it
 * fails only when a step throws.
 */
package com.dalbetro.tripeaks;

import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.dalbetro.japppipe.ADDeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: launches TPMainActivity as Android would and prints what a user would see, then
 * takes the activity through pause, resume and destroy. Kept out of the normal test run; the
 * README gives its command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTriPeaks
{
    @Test
    public void start()
    {
        ActivityController<TPMainActivity> controller = Robolectric.buildActivity(TPMainActivity.class).setup();
        TPMainActivity activity = controller.get();
        // setup() has already run create, start and resume, so the surface view is made on a
        // resumed activity.
        activity.createSurfaceView(false);

        System.out.println("TPMainActivity started. Views under the content view:");
        // Child 0 of android.R.id.content is the activity's root view; with no content set it is
        // null, and print would throw.
        print(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0), "  ");
        int flags = activity.getWindow().getAttributes().flags;
        int ui = activity.getWindow().getDecorView().getSystemUiVisibility();
        System.out.println("keep screen on: " + ((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0)
                + ", full screen: " + ((ui & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0)
                + ", immersive sticky: " + ((ui & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0));
        ADDeviceInfo info = ADDeviceInfo.get_deviceInfo();
        System.out.println("screen " + info.get_screenWidth() + "x" + info.get_screenHeight() + ", density " + info.get_density()
                + ", dpi " + info.get_dpi() + ", locale " + info.getLocaleIdentifier());

        controller.pause();
        System.out.println("paused: " + activity.isPaused());
        controller.resume();
        System.out.println("resumed: " + !activity.isPaused());
        controller.pause().stop().destroy();
        System.out.println("destroyed: " + activity.isDestroyed());
    }

    private static void print(View view, String indent)
    {
        // Only a plain ColorDrawable background is printed, as eight ARGB hex digits, such as
        // #FF000000 for opaque black; any other drawable prints nothing.
        String colour = (view.getBackground() instanceof android.graphics.drawable.ColorDrawable)
                ? String.format(" background #%08X", ((android.graphics.drawable.ColorDrawable) view.getBackground()).getColor()) : "";
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        // Width and height may be MATCH_PARENT (-1) or WRAP_CONTENT (-2) rather than pixels.
        System.out.println(indent + view.getClass().getName() + " " + lp.width + "x" + lp.height + colour);
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
