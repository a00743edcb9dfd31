/*
 * A LinearLayout that fades out on hide() and becomes GONE when the fade ends. The fade animation
 * is loaded once from a resource, and its duration comes from XML. The hidden flag is set as soon
 * as the fade starts, and onSaveInstanceState writes that flag, so a panel saved mid-fade restores
 * as GONE with no animation.
 */
package com.dorvarel.quranalluhaidan;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
	private int duration = 300;
	/**
	 * True from the moment hide() is called; only onRestoreInstanceState clears it.
	 */
	private boolean isHidden = false;
	private Animation fadeAnimation = null;

	Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		@Override public final void onAnimationStart(Animation animation) {}
		@Override public final void onAnimationRepeat(Animation animation) {}
		// Runs once the fade finishes; until then the view keeps its prior visibility.
		@Override public final void onAnimationEnd(Animation animation) {
			setVisibility(View.GONE);
		}
	};

    public SlidingPanel(Context context, AttributeSet attribute) {
        super(context, attribute);
        // The fadeDuration attribute is read as the duration. It falls back to 300 when the
        // attribute is absent.
        TypedArray typedAttribute = context.obtainStyledAttributes(attribute, R.styleable.SlidingPanel, 0, 0);
        duration = typedAttribute.getInt(R.styleable.SlidingPanel_fadeDuration, 300);
        typedAttribute.recycle();

        // This one Animation object is reused by every hide() call.
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
        fadeAnimation.setDuration(duration);
        fadeAnimation.setAnimationListener(animationListener);
    }

    /** Fades the panel out; it is GONE once the fade ends. */
    public void hide() {
        isHidden = true;
        startAnimation(fadeAnimation);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        SavedState state = new SavedState(super.onSaveInstanceState());
        // Example: if state is saved 100 ms into a 300 ms fade, this records GONE even though
        // getVisibility() still returns VISIBLE.
        state.visibility = isHidden ? View.GONE : getVisibility();
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(((SavedState) state).getSuperState());
        isHidden = ((SavedState) state).visibility == View.GONE;
        setVisibility(((SavedState) state).visibility);
    }
	
	static class SavedState extends BaseSavedState {
		int visibility;

	    SavedState(Parcelable superState) {
	        super(superState);
	    }
	    
	    private SavedState(Parcel in) {
	        super(in);
	        // Must read in the same order writeToParcel writes: superclass state first, then the
	        // visibility int.
	        visibility = in.readInt();
	    }
	    
	    @Override
	    public void writeToParcel(Parcel out, int flags) {
	        super.writeToParcel(out, flags);
	        out.writeInt(visibility);
	    }
	    
	    public static final Parcelable.Creator<SavedState> CREATOR
	            = new Parcelable.Creator<SavedState>() {
	    	@Override
	        public SavedState createFromParcel(Parcel in) {
	            return new SavedState(in);
	        }
	    
	    	@Override
	        public SavedState[] newArray(int size) {
	            return new SavedState[size];
	        }
	    };
	}
}
