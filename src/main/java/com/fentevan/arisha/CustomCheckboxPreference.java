/*
 * Checkbox preference that keeps all four CheckBoxPreference constructors and, after the standard
 * binding, turns off single-line mode on the title view.
 */
package com.fentevan.arisha;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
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

    @Override
    public final void onBindViewHolder(android.support.v7.preference.PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // let long titles wrap instead of being cut off
        TextView titleView = (TextView) holder.findViewById(android.R.id.title);
        // The lookup gives null when the bound layout has no view with android.R.id.title, and the
        // title is then left as bound.
        if (titleView != null) {
            titleView.setSingleLine(false);
        }
    }

}
