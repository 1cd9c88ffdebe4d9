/*
 * Wraps one Android view so callers can place, colour, stack, show and hide it, nest others in it,
 * and receive its touches as per-pointer press, release, drag and cancel calls. The view placed in
 * a parent is the base view. It is either a native view handed in or a RelativeLayout made on
 * first need. Every frame lives in one RelativeLayout.LayoutParams that is reused as that view's
 * layout params. Changes are posted with the activity's runOnUiThread, so fields such as the frame
 * change at once and the view catches up on the UI thread.
 */
package com.dalbetro.japppipe;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;

/**
 * Native-side view handle. It wraps either an Android view given to it (_view) or a view group
 * made on first need (_viewGroup); _baseView is whichever of the two is placed in the parent.
 * Frames are kept in _layoutParams as margins and size, so the parent must be a RelativeLayout.
 * View changes run on the UI thread, at once when the caller is already there.
 */
public class ADView implements View.OnTouchListener
{
    /**
     * Read once when constructed; every view change is posted through this activity's
     * runOnUiThread.
     */
    protected ADMainActivity _mainActivity;
    protected View _view = null;
    protected ViewGroup _viewGroup = null;
    protected View _baseView = null;
    /**
     * Margins hold x and y, and width and height hold the size. The same object is set on the base
     * view, so it is edited in place and set again to lay the view out. It starts as WRAP_CONTENT
     * both ways until a frame is given.
     */
    protected RelativeLayout.LayoutParams _layoutParams;

    public ADView()
    {
        _mainActivity = ADMainActivity.getMainActivity();
        _layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    }

    public ADView(int x, int y, int width, int height)
    {
        // this() runs first so the activity and layout params exist before setFrame writes them.
        // No base view exists yet, so the frame takes effect only once initBaseView sets these
        // params on one.
        this();
        setFrame(x, y, width, height);
    }

    public ADView(View view)
    {
        this();
        initWithNativeView(view);
    }

    /**
     * Makes this view a container: an empty RelativeLayout that subviews are added to.
     */
    protected void initViewGroup()
    {
        _viewGroup = new RelativeLayout(_mainActivity);
        initBaseView(_viewGroup);
    }

    protected void initWithNativeView(View view)
    {
        _view = view;
        initBaseView(view);
    }

    /**
     * The view gets this object's layout params, so a later setFrame reaches it. This object also
     * becomes its touch listener, which is how onTouch gets the view's events.
     */
    private void initBaseView(View view)
    {
        _baseView = view;
        _baseView.setLayoutParams(_layoutParams);
        _baseView.setOnTouchListener(this);
    }

    /**
     * A view never given a native view becomes an empty container here the first time one is
     * needed, for example when it is coloured or added as a subview. This runs from posted
     * runnables, so the group is made on the UI thread.
     */
    private View baseView()
    {
        if (_baseView == null)
        {
            initViewGroup();
        }
        return _baseView;
    }

    public void setFrame(int x, int y, int width, int height)
    {
        // The fields are written on the caller's thread. The posted run sets the same params
        // object again because setLayoutParams is what asks the view to lay out again. With no
        // base view yet, nothing happens now and initBaseView applies the frame later.
        _layoutParams.leftMargin = x;
        _layoutParams.topMargin = y;
        _layoutParams.width = width;
        _layoutParams.height = height;

        _mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_baseView != null)
                {
                    _baseView.setLayoutParams(_layoutParams);
                }
            }
        });
    }

    public void setBackgroundColour(int r, int g, int b)
    {
        setBackgroundColour(r, g, b, 255);
    }

    public void setBackgroundColour(final int r, final int g, final int b, final int a)
    {
        _mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                baseView().setBackgroundColor(colorFromRGBA(r, g, b, a));
            }
        });
    }

    /**
     * Components range from 0 to 255.
     */
    public static int colorFromRGBA(int r, int g, int b, int a)
    {
        // Color.argb takes alpha first, so the arguments are rotated; (255, 0, 0, 128) gives
        // half-transparent red, 0x80FF0000.
        return Color.argb(a, r, g, b);
    }

    public void addSubview(final ADView subview)
    {
        _mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The first subview turns this view into a container, and initViewGroup also makes
                // the new group the base view.
                if (_viewGroup == null)
                {
                    initViewGroup();
                }
                // subview.baseView() may create the subview's own group. Its layout params carry
                // its frame as margins inside this RelativeLayout.
                _viewGroup.addView(subview.baseView(), subview._layoutParams);
            }
        });
    }

    public void removeFromSuperview()
    {
        _mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A view that was never placed, or never got a base view, has no ViewGroup parent,
                // so the instanceof check skips it.
                ViewParent parent = (_baseView != null) ? _baseView.getParent() : null;
                if (parent instanceof ViewGroup)
                {
                    ((ViewGroup) parent).removeView(_baseView);
                }
            }
        });
    }

    public void bringToFront()
    {
        _mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_baseView != null)
                {
                    _baseView.bringToFront();
                }
            }
        });
    }

    public void hide()
    {
        // INVISIBLE hides the view but keeps its space in the layout.
        setVisibility(View.INVISIBLE);
    }

    public void show()
    {
        setVisibility(View.VISIBLE);
    }

    private void setVisibility(final int visibility)
    {
        _mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_baseView != null)
                {
                    _baseView.setVisibility(visibility);
                }
            }
        });
    }

    /**
     * Sends each pointer of the event on with its pointer id: a press or release for the pointer
     * that changed, a drag or cancel for every pointer.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // The action index names a pointer only for the down and up actions. For example, a second
        // finger lifting while the first stays gives POINTER_UP with index 1, and only that
        // pointer is released.
        int index = event.getActionIndex();
        boolean handled = false;

        switch (event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                handled = pointPressed(event.getX(index), event.getY(index), event.getPointerId(index));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                handled = pointReleased(event.getX(index), event.getY(index), event.getPointerId(index));
                break;
            case MotionEvent.ACTION_MOVE:
                // A move event carries every pointer still down, so each one is reported, and the
                // result is true if any call consumed it.
                for (int i = 0; i < event.getPointerCount(); i++)
                {
                    handled |= pointDragged(event.getX(i), event.getY(i), event.getPointerId(i));
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                for (int i = 0; i < event.getPointerCount(); i++)
                {
                    handled |= pointSelectionCancelled(event.getX(i), event.getY(i), event.getPointerId(i));
                }
                break;
        }
        // Actions not listed, such as hover, return false.
        return handled;
    }

    /**
     * The defaults consume nothing; subclasses override them and get coordinates relative to this
     * view.
     */
    public boolean pointPressed(float x, float y, int id)
    {
        return false;
    }

    public boolean pointReleased(float x, float y, int id)
    {
        return false;
    }

    public boolean pointDragged(float x, float y, int id)
    {
        return false;
    }

    public boolean pointSelectionCancelled(float x, float y, int id)
    {
        return false;
    }
}
