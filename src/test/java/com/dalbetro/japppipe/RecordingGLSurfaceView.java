package com.dalbetro.japppipe;

import android.opengl.GLSurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLSurfaceView;

import java.util.ArrayList;
import java.util.List;

/**
 * Records the GL views' pause and resume. Robolectric keeps one shadow per class for the whole
 * run, so robolectric.properties gives it to every test.
 */
@Implements(GLSurfaceView.class)
public class RecordingGLSurfaceView extends ShadowGLSurfaceView
{
    /**
     * Static and never cleared here, so tests that read it must clear it first or compare only
     * their own entries.
     */
    static final List<String> calls = new ArrayList<String>();

    /**
     * Replaces the view's pause and resume, so only the record is made.
     */
    @Override
    @Implementation
    public void onPause() { calls.add("glPause"); }

    @Override
    @Implementation
    public void onResume() { calls.add("glResume"); }
}
