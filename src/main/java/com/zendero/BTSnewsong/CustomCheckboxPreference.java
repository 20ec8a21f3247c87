/*
 * A checkbox preference that binds like the stock one, then switches its title view, when one is
 * found, from single-line to multi-line display.
 */
package com.zendero.BTSnewsong;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {

    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Declared final, so subclasses cannot replace this binding step.
     */
    @Override
    public final void onBindViewHolder(final PreferenceViewHolder holder) {
        // The stock binding runs first; the title change below is applied on top of it.
        super.onBindViewHolder(holder);
        // Looked up by the platform title id; if the row layout has no such view, the null check
        // leaves the title unchanged.
        TextView titleView = (TextView) holder.findViewById(android.R.id.title);
        if(titleView != null) {
            // Let long titles wrap instead of being cut off.
            titleView.setSingleLine(false);
        }
    }
}
