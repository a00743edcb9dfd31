/*
 * Implements ItemBindingUtils for list rows. bindDate reads the stored text through DateParser and
 * hides the view when that text cannot be read. bindThumbnail sizes the image view from its layout
 * width and the given aspect ratio, then has Glide load the image into the view.
 */
package com.dorvarel.quranalluhaidan;

import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.Date;

/**
 * Rows as the app shows them: the title, the date in the device's format and the thumbnail loaded
 * by Glide, no larger than the device can draw.
 */
public class DefaultItemBindingUtils implements ItemBindingUtils {

    @Override
    public void bindTitle(TextView view, String title) {
        view.setText(title);
    }

    @Override
    public void bindDate(TextView view, String storedDate) {
        Date date = DateParser.parse(storedDate);
        // GONE, so the view takes no space, when the text is in no known form, as with an empty
        // date.
        view.setVisibility(date != null ? View.VISIBLE : View.GONE);
        if (date != null)
            view.setText(DateUtils.formatDateTime(view.getContext(), date.getTime(),
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH));
    }

    @Override
    public void bindThumbnail(ImageView view, String url, float aspectRatio) {
        if (url == null || url.length() == 0) {
            view.setVisibility(View.GONE);
            return;
        }
        view.setVisibility(View.VISIBLE);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Example: a layout width of 1080 and a ratio of 1.5 give a height of 720; with 2048
        // limits, neither is cut, and Glide is asked for 1080 by 720.
        int width = Math.min(params.width, BitmapLimits.maxWidth);
        int height = Math.min(Math.round(width / aspectRatio), BitmapLimits.maxHeight);
        params.height = height;
        view.setLayoutParams(params);
        // The application context keeps the load from being tied to the lifecycle of the row's
        // activity.
        Glide.with(view.getContext().getApplicationContext()).load(url).override(width, height).centerCrop().into(view);
    }
}
