/*
 * A ScrollView that smoothly scrolls vertically just enough to bring a nested descendant into
 * view. It sums the descendant's offsets up to this view and lets the ScrollView compute the
 * needed delta.
 */
package com.fenredor.ktimer.ui;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ScrollView;

public final class VwChildAlignScroll extends ScrollView
{

    public VwChildAlignScroll(Context context)
    {
        super(context);
    }

    public VwChildAlignScroll(Context context, AttributeSet attributeset)
    {
        this(context, attributeset, 0);
    }

    public VwChildAlignScroll(Context context, AttributeSet attributeset, int defStyle)
    {
        super(context, attributeset, defStyle);
    }

    // sums the view's offsets up to this scroll view
    private void accumulateOffset(ViewParent parent, View view, Point point)
    {
        // The view must be a descendant of this scroll view and every ancestor up to it a
        // ViewGroup. The sum ends with the direct child's offset, which gives content coordinates.
        ViewGroup group = (ViewGroup)parent;
        point.x += view.getLeft();
        point.y += view.getTop();
        if(group != this)
            accumulateOffset(group.getParent(), group, point);
    }

    public void scrollToChild(View view)
    {
        Point point = new Point();
        accumulateOffset(view.getParent(), view, point);
        Rect rect = new Rect(point.x, point.y, point.x + view.getWidth(), point.y + view.getHeight());
        // The delta is 0 when the rect is already on screen, so the view does not move.
        int delta = computeScrollDeltaToGetChildRectOnScreen(rect);
        smoothScrollBy(0, delta);
    }
}
