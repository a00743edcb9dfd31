/*
 * Routes ViewPager's child-scroll check to ExtendedWebView, so a horizontal drag inside a web page
 * scrolls the page until it runs out of room.
 */
package com.dorvarel.quranalluhaidan;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

// ViewPager that lets an ExtendedWebView scroll horizontally before paging
public class WebViewPager extends ViewPager {
    public WebViewPager(Context context, AttributeSet attributes) {
        super(context, attributes);
    }

    @Override protected final boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (v instanceof ExtendedWebView) {
            ExtendedWebView webView = (ExtendedWebView)v;
            // dx is negated before the query; a true result keeps the drag in the web view instead
            // of paging.
            return webView.hasHorizontalScrollRoom(-dx);
        } else return super.canScroll(v, checkV, dx, x, y);
    }
}
