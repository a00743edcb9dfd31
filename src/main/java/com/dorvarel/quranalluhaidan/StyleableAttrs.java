package com.dorvarel.quranalluhaidan;

/**
 * The attribute sets that the custom views read from their layouts.
 */
final class StyleableAttrs {
    static final int[] SlidingPanel = R.styleable.SlidingPanel;
    static final int[] TintableImageView = R.styleable.TintableImageView;

    private StyleableAttrs() {}
}
