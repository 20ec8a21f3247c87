/*
 * Checks two layout pieces in Robolectric activities: ColumnGridLayoutManager takes its span count
 * from the width the list is laid out at unless the adaptive columns preference is off, and
 * CustomCheckboxPreference lifts the one-line limit on its title when it is bound.
 */
package com.zendero.BTSnewsong;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LayoutTest {

    // Lays out a list with a grid of three columns at twice the reference width, attaches it again
    // at that width, and returns its span count, the same both times
    private static int spanCountAtTwiceTheReferenceWidth(Activity activity) {
        RecyclerView list = new RecyclerView(activity);
        ColumnGridLayoutManager grid = new ColumnGridLayoutManager(activity, 3);
        list.setLayoutManager(grid);
        FrameLayout frame = new FrameLayout(activity);
        // The list's width is the LayoutUtils reference width doubled
        frame.addView(list, new FrameLayout.LayoutParams(2 * LayoutUtils.getReferenceWidth(activity), 100));
        activity.setContentView(frame);
        // Idling the main looper runs the layout pass that sets the span count
        shadowOf(Looper.getMainLooper()).idle();
        int spanCount = grid.getSpanCount();
        frame.removeView(list);
        frame.addView(list);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(spanCount, grid.getSpanCount());
        return spanCount;
    }

    @Test
    public void theGridTakesItsSpanCountFromTheLaidOutWidthUnlessColumnsDontAdapt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Twice the width holds six columns of the width that three have at the reference width
        assertEquals(6, spanCountAtTwiceTheReferenceWidth(activity));

        // With KEY_ADAPTIVE_COLUMNS false, written before the new activity is built, the grid
        // keeps the 3 columns given to its constructor
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean(LayoutUtils.KEY_ADAPTIVE_COLUMNS, false).commit();
        assertEquals(3, spanCountAtTwiceTheReferenceWidth(Robolectric.buildActivity(Activity.class).setup().get()));
    }

    @Test
    public void theCheckboxPreferenceLetsItsTitleSpanSeveralLines() {
        // The preference layout is inflated under the PreferenceThemeOverlay style
        ContextThemeWrapper context = new ContextThemeWrapper(Robolectric.buildActivity(Activity.class).setup().get(),
                android.support.v7.preference.R.style.PreferenceThemeOverlay);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("A title too long for one line of the preference screen");
        View view = LayoutInflater.from(context).inflate(preference.getLayoutResource(), null);
        TextView title = view.findViewById(android.R.id.title);
        // The title is forced to a single line first, so the check shows that binding undoes it,
        // with maxLines set to Integer.MAX_VALUE
        title.setSingleLine(true);

        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
    }
}
