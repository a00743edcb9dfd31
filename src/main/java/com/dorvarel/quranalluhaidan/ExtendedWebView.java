/*
 * Subclass of NestedScrollWebView that adds a test for whether the page can still scroll
 * horizontally in a given direction.
 */
package com.dorvarel.quranalluhaidan;

import android.content.Context;
import android.util.AttributeSet;

public class ExtendedWebView extends NestedScrollWebView
{
    public ExtendedWebView(Context context)
    {
        super(context);
    }

    public ExtendedWebView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public final boolean hasHorizontalScrollRoom(int direction)
    {
        int scrollOffset = computeHorizontalScrollOffset();
        // The range is the content width minus the visible width, so a page no wider than the view
        // gives 0 and never has room; with a range of 300, offset 0 has room only for a direction
        // of zero or more, and offset 299 counts as the end.
        int scrollRange = computeHorizontalScrollRange() - computeHorizontalScrollExtent();
        if (scrollRange == 0) return false;
        return direction < 0 ? (scrollOffset > 0) : (scrollOffset < scrollRange - 1);
    }

}
