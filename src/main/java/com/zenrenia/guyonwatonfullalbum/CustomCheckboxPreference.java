/*
 * A checkbox preference that, after the standard binding, lets its title wrap across lines instead
 * of staying on a single line.
 */
package com.zenrenia.guyonwatonfullalbum;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {
    /**
     * Every constructor only delegates to the matching CheckBoxPreference constructor.
     */
    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    /**
     * Declared final, so subclasses cannot replace this binding.
     */
    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        final TextView title = (TextView) holder.findViewById(android.R.id.title);
        // Layouts without a view of id android.R.id.title are left as bound.
        if (title != null) {
            title.setSingleLine(false);
        }
    }
}
