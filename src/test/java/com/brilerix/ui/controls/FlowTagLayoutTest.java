/*
 * Feeds tags to a flow layout through its adapter and checks two things: tags wrap to a new row
 * when they no longer fit the width, and a tap reports the position in the adapter's current list.
 * layOut measures with the given width and an unspecified height, then lays the children out at
 * the measured size. That lets the first test lay out the same views twice, first with unlimited
 * width and then with an exact width.
 */
package com.brilerix.ui.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;

import com.brilerix.ui.adapters.TagAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The recipient tags of EmailReadingActivity: FlowTagLayout fed by a TagAdapter. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FlowTagLayoutTest {

    private FlowTagLayout layout;
    private TagAdapter<String> adapter;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // The theme is set on the application before the layout and adapter are created from it.
        app.setTheme(com.brilerix.R.style.AppTheme);
        layout = new FlowTagLayout(app);
        adapter = new TagAdapter<>(app);
        layout.setAdapter(adapter);
    }

    private void layOut(int widthSpec) {
        // The height is left unspecified, so the measured height is exactly what the rows need.
        layout.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        layout.layout(0, 0, layout.getMeasuredWidth(), layout.getMeasuredHeight());
    }

    @Test
    public void aTagThatDoesNotFitStartsANewRow() {
        adapter.clearAndAddAll(Arrays.asList("Alice", "Bob", "Carol"));
        layOut(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        View a = layout.getChildAt(0), b = layout.getChildAt(1), c = layout.getChildAt(2);
        assertEquals(a.getTop(), c.getTop());
        // The gap between the first two tags is measured from the unlimited-width layout. The same
        // gap is expected between rows below.
        int spacing = b.getLeft() - a.getRight();
        assertTrue(spacing > 0);

        // Room for exactly the first two tags: the third wraps to the start of a second row.
        layOut(View.MeasureSpec.makeMeasureSpec(b.getRight(), View.MeasureSpec.EXACTLY));
        assertEquals(a.getTop(), b.getTop());
        assertEquals(0, c.getLeft());
        assertEquals(a.getBottom() + spacing, c.getTop());
        // The layout's height ends at the bottom of the second row, with no extra space below it.
        assertEquals(c.getBottom(), layout.getMeasuredHeight());
    }

    @Test
    public void aTapReportsThePositionInTheCurrentList() {
        final List<Integer> taps = new ArrayList<>();
        layout.setOnTagClickListener(new OnTagClickListener() {
            @Override
            public void onItemClick(FlowTagLayout parent, View view, int position) {
                taps.add(position);
            }
        });
        adapter.clearAndAddAll(Arrays.asList("Alice", "Bob", "Carol"));
        layout.getChildAt(1).performClick();
        // Replacing the list rebuilds the children, so the remaining child must report position 0
        // and not the position from the old list.
        adapter.clearAndAddAll(Arrays.asList("Dave"));
        assertEquals(1, layout.getChildCount());
        layout.getChildAt(0).performClick();

        assertEquals(Arrays.asList(1, 0), taps);
    }
}
