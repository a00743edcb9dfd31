/*
 * Base screen for the app. It sets the layout through the subclass's setContentView(), configures
 * or hides the support action bar, and colours the status bar from the theme. It builds an options
 * menu from two arrays that line up by index, class names and titles. Each menu item id is
 * Menu.FIRST plus the array index, which onOptionsItemSelected turns back into a class name for
 * navigateTo. Entries may be activities, or plain classes whose runIntent(Context) is called by
 * reflection.
 */
package com.dorvarel.quranalluhaidan;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

/**
 * Base of the app's screens: the layout, the toolbar with its Up button, and the navigation to the
 * app's other screens and links, listed by getParentClassNamesArray().
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Says whether a screen has a parent to go up to: with the "material" navigation, every screen
     * but the home screen, the first of the list, has one.
     */
    public static class AndromoActivityHelper {
        /**
         * The first array entry counts as home. An empty array, or any style other than
         * "material", gives false.
         */
        public boolean isParentReachable(AndromoActivity activity, String navigationStyle) {
            String[] names = activity.getParentClassNamesArray();
            return "material".equals(navigationStyle) && names.length > 0
                    && !names[0].equals(activity.getClass().getName());
        }
    }

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    /** The app's screens and links, home first. */
    public String[] getParentClassNamesArray() {
        // The same array feeds the menu, the home intent and isParentReachable. It has to line up
        // index for index with activity_000_titles.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** A detail screen goes Up back to the list that opened it; the others go to the home screen. */
    protected boolean isDetailActivity() {
        return false;
    }

    /** True when the screen colours the status bar itself. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** Told the toolbar's colour and the darker one of the status bar. */
    protected void onToolbarSwatchReady(int color, int secondaryColor) {
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /** The home screen, brought back on top of the task. */
    protected Intent createHomeIntent() {
        Intent intent = new Intent();
        // The target is the first array entry. CLEAR_TOP drops the screens above an existing home
        // screen instead of stacking a new one. HomeAsUp is set to true for the receiving screen
        // to read.
        intent.setClassName(this, getParentClassNamesArray()[0]);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("HomeAsUp", true);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // The Up arrow shows only for a detail screen or one with a reachable parent. The
                // base class returns false for both, so Up is hidden by default.
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            } else {
                actionBar.hide();
            }
        }
        // The theme's primary and dark primary colours are read in one call. -1 is the fallback
        // for an unset attribute.
        TypedArray colors = obtainStyledAttributes(new int[] {R.attr.colorPrimary, R.attr.colorPrimaryDark});
        int color = colors.getColor(0, -1);
        int secondaryColor = colors.getColor(1, -1);
        colors.recycle();
        // setStatusBarColor exists from API 21. It is skipped when the subclass colours the bar
        // itself, yet onToolbarSwatchReady still receives both values, -1 included.
        if (!getHandleCustomWindowColor() && secondaryColor != -1 && Build.VERSION.SDK_INT >= 21)
            getWindow().setStatusBarColor(secondaryColor);
        onToolbarSwatchReady(color, secondaryColor);
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    /**
     * Adds the app's other screens and links to the menu; with groupItems they go in a submenu of
     * their own, apart from the screen's items.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean groupItems) {
        String[] titles = getResources().getStringArray(R.array.activity_000_titles);
        String[] names = getParentClassNamesArray();
        // With groupItems the entries go into a navigation submenu; otherwise they go straight
        // into the given menu.
        Menu target = groupItems ? menu.addSubMenu(Menu.NONE, R.id.navigation, Menu.CATEGORY_SECONDARY,
                R.string.navigation_title) : menu;
        // The loop stops at the shorter array, so an unpaired class or title is left out, and the
        // current screen's own entry is skipped. Item ids keep the array index: index 3 gets
        // Menu.FIRST + 3 even when an earlier entry was skipped.
        for (int i = 0; i < names.length && i < titles.length; i++) {
            if (!names[i].equals(getClass().getName()))
                target.add(R.id.navigation, Menu.FIRST + i, Menu.CATEGORY_SECONDARY + i, titles[i]);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A detail screen finishes and so returns to the list below it. A screen with a reachable
        // parent opens home. Otherwise the press is consumed and nothing happens.
        if (item.getItemId() == android.R.id.home) {
            if (isDetailActivity())
                finish();
            else if (isParentReachable())
                startActivity(createHomeIntent());
            return true;
        }
        // Subtracting Menu.FIRST recovers the array index the item was added with.
        if (item.getGroupId() == R.id.navigation) {
            navigateTo(getParentClassNamesArray()[item.getItemId() - Menu.FIRST]);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Starts the screen of that class, or runs the link class's runIntent(Context). */
    void navigateTo(String className) {
        try {
            // Activity subclasses start with an explicit intent. Any other class is built with its
            // no-argument constructor, then its public runIntent(Context) is called with this
            // screen.
            Class<?> type = Class.forName(className);
            if (android.app.Activity.class.isAssignableFrom(type))
                startActivity(new Intent(this, type));
            else
                type.getMethod("runIntent", android.content.Context.class).invoke(type.newInstance(), this);
        } catch (ReflectiveOperationException e) {
            // A missing class, constructor or method, or an exception thrown inside runIntent,
            // ends in a short toast instead of a crash.
            e.printStackTrace();
            Toast.makeText(this, R.string.unable_to_open_screen, Toast.LENGTH_SHORT).show();
        }
    }
}
