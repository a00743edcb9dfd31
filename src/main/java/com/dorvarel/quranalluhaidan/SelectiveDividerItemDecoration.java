package com.dorvarel.quranalluhaidan;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * For usage with {@link RecyclerView} and {@link LinearLayoutManager}.
 * This {@link RecyclerView.ItemDecoration} adds the separator
 * to the top (or left) of the list items that are decorated.
 */
public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {
	private Drawable mDivider;
	private int mOrientation;
	private int mDividerPadding;
	private int mDividerSpacing;

	// Whether the first item sits at position 1, after a header
	private boolean mHasHeader;

	// Assume items are not decorated by default
	private boolean mDefaultDecorated = false;

	/**
	 * Uses the theme's listDivider drawable. Only HORIZONTAL or VERTICAL is accepted; anything
	 * else throws. Assumes a header row, and uses material_padding for both the padding and the
	 * edge spacing.
	 */
	public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
		final TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.listDivider });
		mDivider = a.getDrawable(0);
		a.recycle();
		if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
			throw new IllegalArgumentException("invalid orientation");
		}

		mOrientation = orientation;
		mHasHeader = true;
		mDividerPadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
		mDividerSpacing = mDividerPadding;
	}

	// Returns whether an item is decorated
	private boolean shouldDecorate(View view, RecyclerView parent) {
		// ViewHolders that do not implement Decorable fall back to mDefaultDecorated, which is
		// false, so they get no divider.
		RecyclerView.ViewHolder vh = parent.getChildViewHolder(view);
		if (vh instanceof Decorable)
			return ((Decorable) vh).isDecorable();
		else
			return mDefaultDecorated;
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		// Figure out which item in the list this corresponds to.
		// And which is the total number of items.
		int currentItem = parent.getChildLayoutPosition(view);
		int totalItemCount = parent.getAdapter().getItemCount();

		// With a header, position 1 is the first real item and gets leading spacing. The last
		// adapter position gets trailing spacing. Because of the else-if, a single item that is
		// both first and last gets only the leading spacing.
		int first = (mHasHeader) ? 1 : 0;

		// Effective top and bottom offsets
		int top = 0;
		int bottom = 0;
		if (currentItem == first)
			top = mDividerSpacing;
		else if (currentItem == totalItemCount - 1)
			bottom = mDividerSpacing;

		// Position 0 never gets a divider. Leading offset is spacing + padding + divider size. For
		// example, the first item with 16px padding and a 2px divider gets 16 + 16 + 2 = 34px.
		if (currentItem > 0 && shouldDecorate(view, parent)) {
			// Separator in top
			top += mDividerPadding;
			if (mOrientation == LinearLayoutManager.VERTICAL) {
				outRect.set(0, mDivider.getIntrinsicHeight(), 0, 0);
				outRect.set(0, top + mDivider.getIntrinsicHeight(), 0, bottom);
			} else { // horizontal
				outRect.set(mDivider.getIntrinsicWidth(), 0, 0, 0);
				outRect.set(top + mDivider.getIntrinsicWidth(), 0, bottom, 0);
			}
		} else {
			// Undecorated items keep only the edge spacing, if any.
			if (mOrientation == LinearLayoutManager.VERTICAL) {
				outRect.set(0, top, 0, bottom);
			} else { // horizontal
				outRect.set(top, 0, bottom, 0);
			}
		}
	}

	@Override
	public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
		if (mOrientation == LinearLayoutManager.VERTICAL) {
			// Vertical list
			int left = parent.getPaddingLeft();
			int right = parent.getWidth() - parent.getPaddingRight();

			final int childCount = parent.getChildCount();
			int dividerHeight = mDivider.getIntrinsicHeight();

			// Starts at child index 1, so the first child currently attached never has a divider
			// drawn.
			for (int i = 1; i < childCount; i++) {
				View child = parent.getChildAt(i);
				if (shouldDecorate(child, parent)) {
					RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

					// Separator in top
					final int childOffset = (int) (child.getTranslationY() + 0.5f);
					// Draws in the space reserved in getItemOffsets, just above the outer edge of
					// the child's top margin.
					final int top = child.getTop() - params.topMargin - dividerHeight + childOffset;
					final int bottom = top + dividerHeight;

					mDivider.setBounds(left, top, right, bottom);
					mDivider.draw(c);
				}
			}

		} else {
			// Horizontal list
			int top = parent.getPaddingTop();
			int bottom = parent.getHeight() - parent.getPaddingBottom();

			final int childCount = parent.getChildCount();
			int dividerWidth = mDivider.getIntrinsicWidth();

			for (int i = 1; i < childCount; i++) {
				View child = parent.getChildAt(i);
				if (shouldDecorate(child, parent)) {
					RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

					// Separator in left
					final int childOffset = (int) (child.getTranslationX() + 0.5f);
					final int left = child.getLeft() - params.leftMargin - dividerWidth + childOffset;
					final int right = left + dividerWidth;

					mDivider.setBounds(left, top, right, bottom);
					mDivider.draw(c);
				}
			}
		}
	}

	public interface Decorable {
		boolean isDecorable();
	}
}
