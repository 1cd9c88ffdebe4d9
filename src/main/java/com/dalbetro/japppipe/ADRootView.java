/*
 * Builds a RelativeLayout that fills the window and installs it as the main activity's content
 * view, making it the root of the view tree. initViewGroup overrides the ADView hook and sets both
 * _viewGroup and _baseView.
 */
package com.dalbetro.japppipe;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.widget.RelativeLayout;

@SuppressLint("NewApi")
public class ADRootView extends ADView
{
    public ADRootView()
    {
        super();
        // The view group must exist before setContentView installs it.
        initViewGroup();
        ADMainActivity.getMainActivity().setContentView(_viewGroup);
    }

    @Override
    protected void initViewGroup()
    {
        _viewGroup = new RelativeLayout(ADMainActivity.getMainActivity());

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.width  = RelativeLayout.LayoutParams.MATCH_PARENT;
        lp.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        _viewGroup.setLayoutParams(lp);

        _baseView = _viewGroup;
        // The layout pads itself so its content stays clear of the system bars.
        _baseView.setFitsSystemWindows(true);
    }

    public void getWindowVisibleDisplayFrame(Rect outRect)
    {
        _baseView.getWindowVisibleDisplayFrame(outRect);
    }
}
