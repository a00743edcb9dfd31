/*
 * An ImageView that tints its drawable with a color filter taken from a ColorStateList. The list
 * comes from the tint attribute, from setTint, or from the static bindTint. The filter color is
 * picked for the current drawable state, and picked again on state changes when the list is
 * stateful.
 */
package com.dorvarel.quranalluhaidan;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.databinding.ObservableInt;
import android.graphics.PorterDuff;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private ColorStateList tintList;
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    /**
     * No tint is loaded here, so the view stays untinted until setTint is called.
     */
    public TintableImageView(Context context) {
        super(context);
    }

    public TintableImageView(Context context, AttributeSet attributes) {
        super(context, attributes);
        loadTint(context, attributes, 0);
    }

    public TintableImageView(Context context, AttributeSet attributes, int defStyleAttr) {
        super(context, attributes, defStyleAttr);
        loadTint(context, attributes, defStyleAttr);
    }

    private void applyTint() {
        if (tintList != null) {
            // Falls back to color 0 when no state in the list matches.
            int color = tintList.getColorForState(getDrawableState(), 0);
            setColorFilter(color, tintMode);
        }
    }

    private void loadTint(Context context, AttributeSet attributes, int defStyleAttr) {
        try {
            if (context == null)
                return;
            TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attributes, R.styleable.TintableImageView, defStyleAttr, 0);
            // A resource reference is resolved through AppCompatResources; otherwise a color value
            // written inline is read directly.
            int color = a.getResourceId(R.styleable.TintableImageView_tint, 0);
            if (color != 0)
                tintList = android.support.v7.content.res.AppCompatResources.getColorStateList(context, color);
            else tintList = a.getColorStateList(R.styleable.TintableImageView_tint);
            a.recycle();
            applyTint();
        } catch (Resources.NotFoundException e) {
            // leave the view untinted
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // A single-color list never changes with state, so it is not reapplied.
        if (tintList != null && tintList.isStateful())
            applyTint();
    }

    public static void bindTint(TintableImageView view, ObservableInt colorInt) {
        // Reads the ObservableInt once; later changes reach the view only if this is called again.
        view.setTint(ColorStateList.valueOf(colorInt.get()), PorterDuff.Mode.SRC_IN);
    }

    public final void setTint(ColorStateList tintList, PorterDuff.Mode mode) {
        this.tintList = tintList;
        tintMode = mode;
        // A null list clears any color filter.
        if (tintList != null) {
            int color = tintList.getColorForState(getDrawableState(), 0);
            super.setColorFilter(color, tintMode);
            invalidate();
        } else super.clearColorFilter();
    }
}
