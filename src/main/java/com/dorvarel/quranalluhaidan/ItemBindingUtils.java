/*
 * Declares how a feed entry's title, date and thumbnail are written into a row's views, with empty
 * values hiding the view.
 */
package com.dorvarel.quranalluhaidan;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Puts a feed entry's values into the views of its row.
 */
public interface ItemBindingUtils {
    void bindTitle(TextView view, String title);

    /** storedDate is in DateParser's stored form; an empty one hides the view. */
    void bindDate(TextView view, String storedDate);

    /** Shows the image at url, aspectRatio times as wide as high; an empty url hides the view. */
    void bindThumbnail(ImageView view, String url, float aspectRatio);
}
