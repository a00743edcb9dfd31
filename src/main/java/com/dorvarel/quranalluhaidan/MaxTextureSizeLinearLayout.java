/*
 * A LinearLayout that, when it is drawn on a hardware-accelerated canvas, copies that canvas's
 * largest allowed bitmap width and height into BitmapLimits.
 */
package com.dorvarel.quranalluhaidan;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Needed so that onDraw is called at all, because a LinearLayout skips drawing by default.
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The API level check guards the getMaximumBitmap calls; on a software canvas nothing is
        // written, and BitmapLimits keeps whatever values it held before.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                && canvas.isHardwareAccelerated()) {
            BitmapLimits.maxWidth = canvas.getMaximumBitmapWidth();
            BitmapLimits.maxHeight = canvas.getMaximumBitmapHeight();
        }

        // Only the first draw is needed to read the limits
        setWillNotDraw(true);
    }
}
