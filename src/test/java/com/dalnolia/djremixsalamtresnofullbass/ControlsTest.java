/*
 * Checks two UI pieces under Robolectric. The first is ColumnGridLayoutManager's span: on a
 * sw600dp configuration it is expected to change from the given 2 to 3 once its RecyclerView has a
 * width, while a phone configuration keeps 2. The second is CustomCheckboxPreference binding, with
 * and without a title view. attach builds the grid inside a real activity window, either before or
 * after layout has given the view its width.
 */
package com.dalnolia.djremixsalamtresnofullbass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    /**
     * The smallest width of 600dp makes ScreenUtils.isTablet true.
     */
    private static final String TABLET = "sw600dp-w1000dp-h800dp";

    @Test
    @Config(qualifiers = TABLET)
    public void tabletSpanFollowsTheWidthOnceLaidOut() {
        ColumnGridLayoutManager grid = attach(false);
        // Before any layout pass the view has no width, so the span is still the constructor's 2.
        assertEquals(2, grid.getSpanCount());
        shadowOf(Looper.getMainLooper()).idle();
        // Idling the main looper runs the layout that gives the view its width, after which the
        // span becomes 3.
        assertEquals(3, grid.getSpanCount());
        RecyclerView view = grid.recyclerViewRef.get();
        ViewGroup parent = (ViewGroup) view.getParent();
        parent.removeView(view);
        // Removing and re-adding the view triggers attach again, and the test expects the span to
        // come out at 3 again.
        parent.addView(view); // reattached: computed from the given span again
        assertEquals(3, grid.getSpanCount());
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletSpanIsComputedAtAttachWhenTheWidthIsKnown() {
        assertEquals(3, attach(true).getSpanCount());
    }

    @Test
    public void phoneKeepsTheGivenSpan() {
        ColumnGridLayoutManager grid = attach(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, grid.getSpanCount());
    }

    @Test
    public void checkboxTitleWraps() {
        TextView title = new TextView(context());
        title.setId(android.R.id.title);
        title.setSingleLine(true);
        bind(title);
        // Binding is expected to lift the single-line limit so a long title can wrap.
        assertNotEquals(1, title.getMaxLines());
    }

    @Test
    public void checkboxWithoutTitleViewBinds() {
        // The row has no android.R.id.title child; binding must still complete without throwing.
        bind(new TextView(context()));
    }

    /** Span 2 in an activity's window, 1.5 screen widths wide; laidOut gives it its width before it is attached. */
    private static ColumnGridLayoutManager attach(boolean laidOut) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // 1.5 times the screen width in pixels: a 1000-pixel screen gives 1500.
        int width = activity.getResources().getDisplayMetrics().widthPixels * 3 / 2;
        RecyclerView view = new RecyclerView(activity);
        ColumnGridLayoutManager grid = new ColumnGridLayoutManager(activity, 2);
        view.setLayoutManager(grid);
        if (laidOut) {
            // Laying the view out before setContentView gives it a width before it is attached, so
            // the span can be computed at attach time.
            view.layout(0, 0, width, 100);
        }
        activity.setContentView(view, new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
        return grid;
    }

    private static void bind(TextView child) {
        LinearLayout row = new LinearLayout(context());
        row.addView(child);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context());
        preference.setTitle("A title long enough to wrap onto several lines");
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }
}
