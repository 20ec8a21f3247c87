package com.zendero.BTSnewsong;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;
import android.util.DisplayMetrics;

final class LayoutUtils {

    // The app's setting that a preference screen can switch: whether grid columns adapt to the width
    static final String KEY_ADAPTIVE_COLUMNS = "adaptive_columns";

    private LayoutUtils() {
    }

    static boolean useAdaptiveColumns(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_ADAPTIVE_COLUMNS, true);
    }

    // The width in pixels for which the set column count is right: the screen's width in portrait
    static int getReferenceWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
