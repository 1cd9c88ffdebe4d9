/*
 * Tests the Android view layer that the engine draws and lays out through: the GL surface view
 * added by createSurfaceView, its EGL config chooser and renderer, touch forwarding, and ADView
 * frames, colours, ordering and visibility. GLEngine shadows the native renderer entry points of
 * ADEGLSurfaceView, so their calls land in a static list. ConfigSizes is an EGL10 that feeds set
 * channel sizes to the chooser. Each test gets its own activity and root view group from the field
 * initialisers. Private GLSurfaceView fields are read by reflection to reach the chooser and
 * renderer that the code under test installed.
 */
package com.dalbetro.japppipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ADViewTest.GLEngine.class)
public class ADViewTest
{
    /** Records what the GL renderer reports to the engine. */
    @Implements(ADEGLSurfaceView.class)
    public static class GLEngine
    {
        /**
         * Static and shared across tests. The renderer test clears it before calling the renderer,
         * so earlier entries do not show up.
         */
        static final List<String> calls = new ArrayList<String>();

        @Implementation
        public static void nativeOnSurfaceCreated() { calls.add("created"); }

        @Implementation
        public static void nativeOnDrawFrame() { calls.add("draw"); }

        @Implementation
        public static void nativeOnSurfaceChanged(int width, int height) { calls.add("changed " + width + "x" + height); }

        @Implementation
        public static void nativeOnSurfaceDidChangeUIThreadCallBack() { calls.add("uiCallback"); }
    }

    /** An EGL that only answers the red, green, blue and alpha sizes of its configs (16 for others). */
    static class ConfigSizes implements EGL10
    {
        /**
         * Each config made by config() is its own object and the key for its red, green, blue and
         * alpha sizes, in that order.
         */
        private final Map<EGLConfig, int[]> sizes;

        ConfigSizes(Map<EGLConfig, int[]> sizes) { this.sizes = sizes; }

        @Override
        public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value)
        {
            int[] rgba = sizes.get(config);
            // An attribute other than the four colour sizes answers 16; for example, a query for
            // EGL_DEPTH_SIZE gives 16.
            value[0] = attribute == EGL_RED_SIZE ? rgba[0] : attribute == EGL_GREEN_SIZE ? rgba[1]
                    : attribute == EGL_BLUE_SIZE ? rgba[2] : attribute == EGL_ALPHA_SIZE ? rgba[3] : 16;
            // Reports success for every query, so the value written above is taken as valid.
            return true;
        }

        /**
         * The remaining EGL10 methods only return false, null or EGL_SUCCESS and do nothing else.
         * They fill out the interface.
         */
        @Override public boolean eglChooseConfig(EGLDisplay d, int[] a, EGLConfig[] c, int n, int[] m) { return false; }
        @Override public boolean eglCopyBuffers(EGLDisplay d, EGLSurface s, Object p) { return false; }
        @Override public EGLContext eglCreateContext(EGLDisplay d, EGLConfig c, EGLContext s, int[] a) { return null; }
        @Override public EGLSurface eglCreatePbufferSurface(EGLDisplay d, EGLConfig c, int[] a) { return null; }
        @Override public EGLSurface eglCreatePixmapSurface(EGLDisplay d, EGLConfig c, Object p, int[] a) { return null; }
        @Override public EGLSurface eglCreateWindowSurface(EGLDisplay d, EGLConfig c, Object w, int[] a) { return null; }
        @Override public boolean eglDestroyContext(EGLDisplay d, EGLContext c) { return false; }
        @Override public boolean eglDestroySurface(EGLDisplay d, EGLSurface s) { return false; }
        @Override public boolean eglGetConfigs(EGLDisplay d, EGLConfig[] c, int n, int[] m) { return false; }
        @Override public EGLContext eglGetCurrentContext() { return null; }
        @Override public EGLDisplay eglGetCurrentDisplay() { return null; }
        @Override public EGLSurface eglGetCurrentSurface(int r) { return null; }
        @Override public EGLDisplay eglGetDisplay(Object d) { return null; }
        @Override public int eglGetError() { return EGL_SUCCESS; }
        @Override public boolean eglInitialize(EGLDisplay d, int[] v) { return false; }
        @Override public boolean eglMakeCurrent(EGLDisplay d, EGLSurface w, EGLSurface r, EGLContext c) { return false; }
        @Override public boolean eglQueryContext(EGLDisplay d, EGLContext c, int a, int[] v) { return false; }
        @Override public String eglQueryString(EGLDisplay d, int n) { return null; }
        @Override public boolean eglQuerySurface(EGLDisplay d, EGLSurface s, int a, int[] v) { return false; }
        @Override public boolean eglReleaseThread() { return false; }
        @Override public boolean eglSwapBuffers(EGLDisplay d, EGLSurface s) { return false; }
        @Override public boolean eglTerminate(EGLDisplay d) { return false; }
        @Override public boolean eglWaitGL() { return false; }
        @Override public boolean eglWaitNative(int e, Object b) { return false; }
    }

    /**
     * JUnit makes a new test instance for each test, so each test builds a fresh EngineActivity
     * through the full setup lifecycle.
     */
    private final ADMainActivity activity = Robolectric.buildActivity(EngineActivity.class).setup().get();
    private final ViewGroup root = activity.getADRootView()._viewGroup;

    @Test
    public void createSurfaceViewAddsTheGLViewAndASmallTransparentView()
    {
        activity.createSurfaceView(true);

        // The test expects the GL view first, then a 2 by 2 view whose background colour is 0,
        // which is fully transparent.
        assertEquals(2, root.getChildCount());
        assertTrue(root.getChildAt(0) instanceof GLSurfaceView);
        View small = root.getChildAt(1);
        assertEquals(2, small.getLayoutParams().width);
        assertEquals(2, small.getLayoutParams().height);
        assertEquals(0, ((ColorDrawable) small.getBackground()).getColor());
    }

    private static EGLConfig config(final int r, final int g, final int b, final int a, final Map<EGLConfig, int[]> sizes)
    {
        EGLConfig config = new EGLConfig() { };
        sizes.put(config, new int[] { r, g, b, a });
        return config;
    }

    @Test
    public void theConfigChooserTakesOnlyAnExact565Config() throws Exception
    {
        activity.createSurfaceView(true);
        GLSurfaceView glView = (GLSurfaceView) root.getChildAt(0);
        // Reads the chooser that the code under test installed on the GLSurfaceView, taken from
        // its private field.
        Object chooser = ReflectionHelpers.getField(glView, "mEGLConfigChooser");
        // Looked up by name with the EGL10, display and config array parameters. setAccessible
        // lets the call go through even if the chooser's class is not public.
        Method choose = chooser.getClass().getMethod("chooseConfig", EGL10.class, EGLDisplay.class, EGLConfig[].class);
        choose.setAccessible(true);

        final Map<EGLConfig, int[]> sizes = new HashMap<EGLConfig, int[]>();
        EGLConfig rgb888 = config(8, 8, 8, 0, sizes);
        EGLConfig rgba5650 = config(5, 6, 5, 0, sizes);
        EGLConfig rgba5651 = config(5, 6, 5, 1, sizes);
        EGL10 egl = new ConfigSizes(sizes);

        // Offered 8-8-8-0, 5-6-5-1 and 5-6-5-0, the chooser must return the 5-6-5-0 config even
        // though it comes last. So an alpha of 1 is rejected just like a wider format.
        assertSame(rgba5650, choose.invoke(chooser, egl, null, new EGLConfig[] { rgb888, rgba5651, rgba5650 }));
        // Without an exact 5-6-5-0 config, the result is null rather than the closest match.
        assertNull(choose.invoke(chooser, egl, null, new EGLConfig[] { rgb888, rgba5651 }));
    }

    @Test
    public void theRendererReportsToTheEngineAndUpdatesTheScreenSize()
    {
        activity.createSurfaceView(true);
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(root.getChildAt(0), "mRenderer");
        GLEngine.calls.clear();
        // The device info object is shared, so its screen size is saved here and put back at the
        // end. That keeps the 800 by 480 size set by the renderer from leaking into other tests.
        ADDeviceInfo info = ADDeviceInfo.get_deviceInfo();
        int width = info.get_screenWidth(), height = info.get_screenHeight();

        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 800, 480);
        renderer.onDrawFrame(null);
        // Runs anything posted to the main looper before the checks. The expected order puts the
        // UI-thread callback right after the size change and before the draw.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(800, info.get_screenWidth());
        assertEquals(480, info.get_screenHeight());
        assertEquals(Arrays.asList("created", "changed 800x480", "uiCallback", "draw"), GLEngine.calls);
        info.refreshScreensize(width, height);
    }

    @Test
    public void touchesReachTheEngineWithTheSamePointerIdFromPressToRelease()
    {
        final List<String> engine = new ArrayList<String>();
        // Overrides the native point callbacks to record the action, the pointer id and x
        // truncated to an int.
        ADEGLSurfaceView glView = new ADEGLSurfaceView(activity, true) {
            @Override public boolean nativePointPressed(float x, float y, int id) { engine.add("press " + id + " " + (int) x); return true; }
            @Override public boolean nativePointDragged(float x, float y, int id) { engine.add("drag " + id + " " + (int) x); return true; }
            @Override public boolean nativePointReleased(float x, float y, int id) { engine.add("release " + id + " " + (int) x); return true; }
            @Override public boolean nativePointSelectionCancelled(float x, float y, int id) { engine.add("cancel " + id + " " + (int) x); return true; }
        };

        View view = glView._view;
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 10));
        // The pointer index goes in the bits above ACTION_POINTER_INDEX_SHIFT. ACTION_POINTER_DOWN
        // (5) ORed with 1 shifted by 8 gives 261, meaning the pointer at index 1 went down.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 1, 10, 20));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 1, 11, 21));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 1, 11, 22));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, 0, 12));

        // The second pointer sits at index 1 but is reported with its id, 2. A move reports a drag
        // for every pointer, a pointer up releases only the indexed pointer, and cancel goes to
        // the pointer still down.
        assertEquals(Arrays.asList("press 0 10", "press 2 20", "drag 0 11", "drag 2 21", "release 2 22", "cancel 0 12"), engine);
    }

    /** An event whose pointers have the ids 0 and 2 at the given x positions. */
    private static MotionEvent touch(int action, int lastIndex, float... xs)
    {
        // Ids 0 and 2 make the second pointer's id differ from its index, which is how the test
        // tells them apart. At most two x values fit.
        int[] ids = { 0, 2 };
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++)
        {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = ids[i];
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 5;
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now. The remaining arguments give meta state 0, button
        // state 0, x and y precision 1, device id 0, edge flags 0, source 0 and flags 0.
        return MotionEvent.obtain(now, now, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void viewsTakeFramesSubviewsColoursAndVisibility()
    {
        ADView container = new ADView(10, 20, 300, 100);
        ADView first = new ADView(new View(activity));
        ADView second = new ADView(0, 0, 50, 50);
        activity.getADRootView().addSubview(container);
        container.addSubview(first);
        container.addSubview(second);
        first.setFrame(5, 6, 70, 80);
        // The three-argument colour is opaque, giving 0xFFFF0000. The four-argument form takes
        // alpha last, so 128 becomes the 0x80 top byte of 0x800000FF.
        second.setBackgroundColour(255, 0, 0);
        first.setBackgroundColour(0, 0, 255, 128);

        // setFrame lands in the RelativeLayout params: x and y as the left and top margins, plus
        // the width and height.
        RelativeLayout.LayoutParams frame = (RelativeLayout.LayoutParams) first._view.getLayoutParams();
        assertEquals(Arrays.asList(5, 6, 70, 80), Arrays.asList(frame.leftMargin, frame.topMargin, frame.width, frame.height));
        // The container was added to the root, so its own view group's parent is the root view
        // group.
        assertSame(root, container._viewGroup.getParent());
        assertEquals(300, container._viewGroup.getLayoutParams().width);
        assertEquals(0xFFFF0000, ((ColorDrawable) second._baseView.getBackground()).getColor());
        assertEquals(0x800000FF, ((ColorDrawable) first._view.getBackground()).getColor());

        // bringToFront moves first from index 0 to the container's last index, 1.
        first.bringToFront();
        assertSame(first._view, container._viewGroup.getChildAt(1));
        first.hide();
        assertEquals(View.INVISIBLE, first._view.getVisibility());
        first.show();
        assertEquals(View.VISIBLE, first._view.getVisibility());
        // Removing second leaves first as the only child, back at index 0.
        second.removeFromSuperview();
        assertEquals(1, container._viewGroup.getChildCount());
        assertSame(first._view, container._viewGroup.getChildAt(0));
    }

    @Test
    public void theRootViewGivesTheVisibleDisplayFrame()
    {
        Rect frame = new Rect();
        activity.getADRootView().getWindowVisibleDisplayFrame(frame);
        // Only checks that the root reports a non-empty visible frame, not its exact size.
        assertTrue(frame.width() > 0 && frame.height() > 0);
    }
}
