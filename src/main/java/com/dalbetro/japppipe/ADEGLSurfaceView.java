/*
 * Hosts the native renderer in a GLSurfaceView wrapped as an ADView, and forwards touch points and
 * GL lifecycle events to native methods. The constructor builds the inner view, which for GLES 2
 * installs a context factory and a config chooser before attaching ADRenderer. The renderer runs
 * on the GL thread: it calls the native created, draw and changed hooks, and on a change updates
 * ADDeviceInfo's screen size and posts a further native call to the UI thread. Context teardown
 * notifies native code before the EGL context is destroyed.
 */
package com.dalbetro.japppipe;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.View;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

public class ADEGLSurfaceView extends ADView
{
    /**
     * The inner view is handed to initWithNativeView; onPause and onResume later cast _view back
     * to ADInnerSurfaceView, so _view must hold that instance.
     */
    public ADEGLSurfaceView (Context context, boolean useGles2)
    {
        initWithNativeView(new ADInnerSurfaceView(context, useGles2));
    }

    /**
     * Passes through to GLSurfaceView, which pauses and resumes its render thread.
     */
    public void onPause()
    {
        ((ADInnerSurfaceView) _view).onPause();
    }

    public void onResume()
    {
        ((ADInnerSurfaceView ) _view).onResume();
    }

    @Override
    public boolean onTouch (View v, MotionEvent event)
    {
        return super.onTouch(v, event);
    }

    /**
     * Each point callback passes the coordinates and pointer id straight to native code and
     * returns its boolean result.
     */
    @Override
    public boolean pointPressed(float x, float y, int id)
    {
        return nativePointPressed(x,y,id);
    }
    @Override
    public boolean pointReleased(float x, float y, int id)
    {
        return nativePointReleased(x,y,id);
    }
    @Override
    public boolean pointDragged(float x, float y, int id)
    {
        return nativePointDragged(x,y,id);
    }
    @Override
    public boolean pointSelectionCancelled(float x, float y, int id)
    {
        return nativePointSelectionCancelled(x, y, id);
    }

    public class ADInnerSurfaceView extends GLSurfaceView
    {
        public ADInnerSurfaceView(Context context, boolean useGles2)
        {
            super(context);

            // init must run before setRenderer, because GLSurfaceView refuses context-factory and
            // config-chooser changes once a renderer is set.
            init(useGles2);

            setRenderer(new ADRenderer());
        }

        /**
         * Without GLES 2 nothing is configured and GLSurfaceView keeps its default config and
         * context. With it, the chooser asks for exact 5-6-5 RGB with no alpha and accepts any
         * depth and stencil.
         */
        public void init(boolean useGles2)
        {
            if (useGles2)
            {
                this.setEGLContextClientVersion(2);
                this.setEGLContextFactory(new ContextFactory());
                this.setEGLConfigChooser(new ConfigChooser(5, 6, 5, 0, 0, 0));
            }
        }

        /**
         * Requests client version 2 through the attribute list, and calls nativeOnContextDestroyed
         * before eglDestroyContext, so native code is told while the context still exists.
         */
        private class ContextFactory implements GLSurfaceView.EGLContextFactory
        {
            private int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

            @Override
            public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config)
            {
                ADLog.i(this, "asapppipe", "createContext");
                checkEglError("Before eglCreateContext", egl);
                // Key/value pairs ending in EGL_NONE: the client-version key with value 2.
                int[] attrib_list = {EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE};
                EGLContext context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, attrib_list);
                checkEglError("After eglCreateContext", egl);
                return context;
            }

            public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context)
            {
                ADLog.i(this, "asapppipe", "destroyContext");
                nativeOnContextDestroyed();
                egl.eglDestroyContext(display, context);
            }
        }

        // Drains pending EGL errors.
        private void checkEglError(String prompt, EGL10 egl)
        {
            // eglGetError returns the last error and resets it to EGL_SUCCESS, so this loop just
            // clears pending errors; nothing is logged or thrown.
            while (egl.eglGetError() != EGL10.EGL_SUCCESS)
            {
            }
        }

        private class ConfigChooser implements GLSurfaceView.EGLConfigChooser
        {
            public ConfigChooser(int r, int g, int b, int a, int depth, int stencil)
            {
                mRedSize = r;
                mGreenSize = g;
                mBlueSize = b;
                mAlphaSize = a;
                mDepthSize = depth;
                mStencilSize = stencil;
            }

            /**
             * Two-call pattern: the first call passes a null array and only counts the configs
             * meeting s_configAttribs2, then an array of that size is filled by the second. Zero
             * matches throws IllegalArgumentException.
             */
            public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display)
            {
                int[] num_config = new int[1];
                egl.eglChooseConfig(display, s_configAttribs2, null, 0, num_config);

                int numConfigs = num_config[0];

                if (numConfigs <= 0)
                {
                    throw new IllegalArgumentException("No configs match configSpec");
                }

                EGLConfig[] configs = new EGLConfig[numConfigs];
                egl.eglChooseConfig(display, s_configAttribs2, configs, numConfigs, num_config);

                return chooseConfig(egl, display, configs);
            }

            /**
             * eglChooseConfig's values are minimums, so larger formats also come back; this pass
             * keeps the first config, in returned order, whose depth and stencil reach the
             * requested sizes and whose colour sizes match exactly. With the 5,6,5,0 request an
             * RGBA 8888 config is skipped because red 8 differs from 5; if none match, null is
             * returned.
             */
            public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display, EGLConfig[] configs)
            {
                // create a disposition table for attributes we consider important
                int[] attributes = { EGL10.EGL_DEPTH_SIZE, EGL10.EGL_STENCIL_SIZE,
                        EGL10.EGL_RED_SIZE, EGL10.EGL_GREEN_SIZE,
                        EGL10.EGL_BLUE_SIZE, EGL10.EGL_ALPHA_SIZE };
                int[] attr_disp = new int[attributes.length];

                for (EGLConfig config: configs)
                {
                    for (int k=0; k<attributes.length; ++k)
                    {
                        // An attribute that can't be read counts as 0, which passes a depth or
                        // stencil minimum of 0 but fails any nonzero colour size.
                        attr_disp[k] = findConfigAttrib(egl, display, config, attributes[k], 0);
                    }

                    // does it match what we want
                    if (attr_disp[0] >= mDepthSize && attr_disp[1] >= mStencilSize)
                    {
                        if (attr_disp[2] == mRedSize && attr_disp[3] == mGreenSize && attr_disp[4] == mBlueSize && attr_disp[5] == mAlphaSize)
                        {
                            return config;
                        }
                    }
                }
                return null;
            }

            /**
             * Reads one attribute into the shared mValue buffer, returning defaultValue when the
             * query fails.
             */
            private int findConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute, int defaultValue)
            {
                if (egl.eglGetConfigAttrib(display, config, attribute, mValue))
                {
                    return mValue[0];
                }

                return defaultValue;
            }

            /**
             * Logs the config count and then every attribute of each config through printConfig.
             */
            private void printConfigs(EGL10 egl, EGLDisplay display, EGLConfig[] configs)
            {
                int numConfigs = configs.length;
                ADLog.d(this, "asapppipe", String.format("%d configurations", numConfigs));

                for (int i = 0; i < numConfigs; i++)
                {
                    ADLog.d(this, "asapppipe", String.format("Configuration %d:\n", i));
                    printConfig(egl, display, configs[i]);
                }
            }

            private void printConfig(EGL10 egl, EGLDisplay display, EGLConfig config)
            {
                int[] attributes =
                        {
                                EGL10.EGL_BUFFER_SIZE, EGL10.EGL_ALPHA_SIZE, EGL10.EGL_BLUE_SIZE, EGL10.EGL_GREEN_SIZE, EGL10.EGL_RED_SIZE, EGL10.EGL_DEPTH_SIZE, EGL10.EGL_STENCIL_SIZE, EGL10.EGL_CONFIG_CAVEAT, EGL10.EGL_CONFIG_ID, EGL10.EGL_LEVEL, EGL10.EGL_MAX_PBUFFER_HEIGHT, EGL10.EGL_MAX_PBUFFER_PIXELS, EGL10.EGL_MAX_PBUFFER_WIDTH, EGL10.EGL_NATIVE_RENDERABLE, EGL10.EGL_NATIVE_VISUAL_ID, EGL10.EGL_NATIVE_VISUAL_TYPE, 0x3030, // EGL_PRESERVED_RESOURCES
                                EGL10.EGL_SAMPLES, EGL10.EGL_SAMPLE_BUFFERS, EGL10.EGL_SURFACE_TYPE, EGL10.EGL_TRANSPARENT_TYPE, EGL10.EGL_TRANSPARENT_RED_VALUE, EGL10.EGL_TRANSPARENT_GREEN_VALUE, EGL10.EGL_TRANSPARENT_BLUE_VALUE, 0x3039, // EGL_BIND_TO_TEXTURE_RGB
                                0x303A, // EGL_BIND_TO_TEXTURE_RGBA
                                0x303B, // EGL_MIN_SWAP_INTERVAL
                                0x303C, // EGL_MAX_SWAP_INTERVAL
                                EGL10.EGL_LUMINANCE_SIZE, EGL10.EGL_ALPHA_MASK_SIZE, EGL10.EGL_COLOR_BUFFER_TYPE, EGL10.EGL_RENDERABLE_TYPE, 0x3042 // EGL_CONFORMANT
                        };
                String[] names =
                        {
                                "EGL_BUFFER_SIZE", "EGL_ALPHA_SIZE", "EGL_BLUE_SIZE", "EGL_GREEN_SIZE", "EGL_RED_SIZE", "EGL_DEPTH_SIZE", "EGL_STENCIL_SIZE", "EGL_CONFIG_CAVEAT", "EGL_CONFIG_ID", "EGL_LEVEL", "EGL_MAX_PBUFFER_HEIGHT",
                                "EGL_MAX_PBUFFER_PIXELS", "EGL_MAX_PBUFFER_WIDTH", "EGL_NATIVE_RENDERABLE", "EGL_NATIVE_VISUAL_ID", "EGL_NATIVE_VISUAL_TYPE", "EGL_PRESERVED_RESOURCES", "EGL_SAMPLES", "EGL_SAMPLE_BUFFERS",
                                "EGL_SURFACE_TYPE", "EGL_TRANSPARENT_TYPE", "EGL_TRANSPARENT_RED_VALUE", "EGL_TRANSPARENT_GREEN_VALUE", "EGL_TRANSPARENT_BLUE_VALUE", "EGL_BIND_TO_TEXTURE_RGB", "EGL_BIND_TO_TEXTURE_RGBA",
                                "EGL_MIN_SWAP_INTERVAL", "EGL_MAX_SWAP_INTERVAL", "EGL_LUMINANCE_SIZE", "EGL_ALPHA_MASK_SIZE", "EGL_COLOR_BUFFER_TYPE", "EGL_RENDERABLE_TYPE", "EGL_CONFORMANT"
                        };
                int[] value = new int[1];
                // attributes and names are parallel arrays read by the same index; adding an entry
                // to one without the other misaligns the labels or overruns names. A failed query
                // is skipped after the EGL error is cleared.
                for (int i = 0; i < attributes.length; i++)
                {
                    int attribute = attributes[i];
                    String name = names[i];
                    if (egl.eglGetConfigAttrib(display, config, attribute, value))
                    {
                        ADLog.d(this, "asapppipe", String.format("  %s: %d\n", name, value[0]));
                    }
                    else
                    {
                        while (egl.eglGetError() != EGL10.EGL_SUCCESS);
                    }
                }
            }

            protected int mRedSize;
            protected int mGreenSize;
            protected int mBlueSize;
            protected int mAlphaSize;
            protected int mDepthSize;
            protected int mStencilSize;
            private int[] mValue = new int[1];
            private int EGL_OPENGL_ES2_BIT = 4;
            /**
             * Minimums for eglChooseConfig, as key/value pairs ending in EGL_NONE: at least 4 bits
             * per colour and ES 2 renderable.
             */
            private int[] s_configAttribs2 =
                    {
                            EGL10.EGL_RED_SIZE, 4, EGL10.EGL_GREEN_SIZE, 4, EGL10.EGL_BLUE_SIZE, 4, EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT, EGL10.EGL_NONE
                    };
        }
    }

    /**
     * These callbacks run on GLSurfaceView's render thread, not the UI thread.
     */
    class ADRenderer implements GLSurfaceView.Renderer
    {

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config)
        {
            ADLog.i(this, "asapppipe", "onSurfaceCreated");
            nativeOnSurfaceCreated();
        }

        @Override
        public void onDrawFrame(GL10 gl)
        {
            nativeOnDrawFrame();
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height)
        {
            ADLog.i(this, "asapppipe", "onSurfaceChanged");
            // Updating first means ADDeviceInfo already holds the new size when
            // nativeOnSurfaceChanged runs.
            ADDeviceInfo.get_deviceInfo().refreshScreensize(width, height);
            nativeOnSurfaceChanged(width, height);
            // Posted to run later on the UI thread; nothing orders it against render-thread
            // callbacks that follow.
            ADMainActivity.getMainActivity().runOnUiThread(new Runnable() {
                public void run() {
                    nativeOnSurfaceDidChangeUIThreadCallBack();
                }
            });
        }
    }

    /**
     * JNI entry points backed by the loaded native library; the lifecycle hooks are static, while
     * the point methods are called on the view instance.
     */
    public static native void nativeOnSurfaceCreated();
    public static native void nativeOnDrawFrame();
    public static native void nativeOnSurfaceChanged(int width, int height);
    public static native void nativeOnSurfaceDidChangeUIThreadCallBack();
    public static native void nativeOnContextDestroyed();
    public native boolean nativePointPressed(float x, float y, int id);
    public native boolean nativePointReleased(float x, float y, int id);
    public native boolean nativePointDragged(float x, float y, int id);
    public native boolean nativePointSelectionCancelled(float x, float y, int id);
}
