/*
 * Binds CustomCheckboxPreference to hand-built views. One has a single-line title view under
 * android.R.id.title, which after binding has no line limit. The other has no title view at all
 * and must bind without throwing.
 */
package com.zenrenia.guyonwatonfullalbum;

import static org.junit.Assert.assertEquals;

import android.support.v7.preference.PreferenceViewHolder;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {
    private final CustomCheckboxPreference preference = new CustomCheckboxPreference(RuntimeEnvironment.getApplication());

    @Test
    public void bindingLetsTheTitleWrap() {
        TextView title = new TextView(RuntimeEnvironment.getApplication());
        title.setId(android.R.id.title);
        title.setSingleLine(true);
        LinearLayout view = new LinearLayout(RuntimeEnvironment.getApplication());
        view.addView(title);
        // The long title gives the line limit something to wrap.
        preference.setTitle("A title long enough to need a second line");
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
    }

    @Test
    public void bindsAViewWithoutATitle() {
        // No assertion: the test passes as long as binding a view without android.R.id.title does
        // not throw.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(
                new LinearLayout(RuntimeEnvironment.getApplication())));
    }
}
