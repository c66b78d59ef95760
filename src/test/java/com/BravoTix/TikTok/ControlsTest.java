/*
 * Checks two UI pieces under Robolectric: how many columns ColumnGridLayoutManager settles on for
 * tablet and phone screens, and that CustomCheckboxPreference lets its title wrap. spanCount
 * builds an activity holding a RecyclerView 2000 pixels wide, sets the manager before or after the
 * first layout, attaches the view again and reads the span count. The qualifiers in each @Config
 * set the screen's smallest width, which puts it above or below the 600dp tablet bound.
 */
package com.BravoTix.TikTok;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    /**
     * A RecyclerView 2000 px wide on a screen of the given qualifiers; the layout manager is set
     * before or after the view's first layout, and the view is then attached once more.
     */
    private static int spanCount(boolean beforeLayout) {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        RecyclerView view = new RecyclerView(controller.get());
        // 3 is the base span count, the number a phone is expected to keep.
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(controller.get(), 3);
        if (beforeLayout) view.setLayoutManager(manager);
        // The view is given a fixed 2000 by 500 pixel size, so the column count depends only on
        // the screen qualifiers.
        controller.get().setContentView(view, new ViewGroup.LayoutParams(2000, 500));
        controller.start().resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        // In the after case the manager first meets a view that has already been laid out.
        if (!beforeLayout) view.setLayoutManager(manager);
        // Attached again, the grid starts once more from its base count.
        controller.get().setContentView(view, new ViewGroup.LayoutParams(2000, 500));
        shadowOf(Looper.getMainLooper()).idle();
        return manager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "sw800dp-w1200dp-h800dp-mdpi")
    public void tabletGetsColumnsNearTheBaseWidthOfTheScreen() {
        // Both orders give 5 on the sw800dp screen, so the count does not depend on whether the
        // manager was present at the first layout.
        assertEquals(5, spanCount(false));
        assertEquals(5, spanCount(true));
    }

    @Test
    @Config(qualifiers = "sw360dp-w360dp-h640dp-mdpi")
    public void phoneKeepsTheBaseCount() {
        // sw360dp is below the 600dp bound, so the base of 3 stays.
        assertEquals(3, spanCount(false));
    }

    @Test
    public void checkboxPreferenceTitleWraps() {
        View row = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(android.support.v7.preference.R.layout.preference, null);
        TextView title = row.findViewById(android.R.id.title);
        // The stock preference layout starts as single line, so the later false can only come from
        // onBindViewHolder.
        assertTrue(title.isSingleLine());
        CustomCheckboxPreference preference = new CustomCheckboxPreference(RuntimeEnvironment.getApplication());
        preference.setTitle("A title long enough to need a second line");
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));
        assertFalse(title.isSingleLine());
    }
}
