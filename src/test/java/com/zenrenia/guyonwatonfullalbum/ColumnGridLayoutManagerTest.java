/*
 * Checks how ColumnGridLayoutManager sets its span count from the RecyclerView's width. On the
 * w900dp xhdpi configuration a requested 3 becomes 5, whether the manager is set after layout or
 * before it. When set before, the change comes only once layout runs. The count is kept when the
 * view is attached again, and on the default configuration 3 stays 3.
 */
package com.zenrenia.guyonwatonfullalbum;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Column counts in a RecyclerView as wide as the screen: 900dp at xhdpi is 1800 pixels, and the
 * preferred grid width of 600dp is 1200 pixels.
 */
@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private RecyclerView laidOutRecyclerView() {
        RecyclerView recyclerView = new RecyclerView(activity);
        activity.setContentView(recyclerView);
        // Idling the main looper runs the pending layout, so the view has its width before it is
        // returned.
        shadowOf(Looper.getMainLooper()).idle();
        return recyclerView;
    }

    @Test
    @Config(qualifiers = "w900dp-h600dp-xhdpi")
    public void wideScreenFitsTheColumnsToThePreferredWidth() {
        RecyclerView recyclerView = laidOutRecyclerView();
        assertEquals(1800, recyclerView.getWidth());
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(layoutManager);
        assertEquals(5, layoutManager.getSpanCount());

        // Attached again, it keeps the count.
        activity.setContentView(new View(activity));
        activity.setContentView(recyclerView);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, layoutManager.getSpanCount());
    }

    @Test
    @Config(qualifiers = "w900dp-h600dp-xhdpi")
    public void wideScreenFitsTheColumnsOnceLaidOut() {
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(layoutManager);
        activity.setContentView(recyclerView);
        // Before layout the view has no width, so the requested count stands.
        assertEquals(3, layoutManager.getSpanCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, layoutManager.getSpanCount());
    }

    @Test
    public void phoneScreenKeepsTheColumnCount() {
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
        laidOutRecyclerView().setLayoutManager(layoutManager);
        assertEquals(3, layoutManager.getSpanCount());
    }
}
