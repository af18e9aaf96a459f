/*
 * Checks that a FlowLayout bounded at 250 wide fits two 100-wide children per row and offsets only
 * margined children within each row.
 */
package com.evvinia.lib.utility;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rows of children: the width they wrap at, the top they share, and children without margins. */
@RunWith(RobolectricTestRunner.class)
public class FlowLayoutTest {

    @Test
    public void childrenShareTheirRowsTopAndWrapAtTheParentsWidth() {
        Context context = RuntimeEnvironment.getApplication();
        FlowLayout flow = new FlowLayout(context);
        for (int i = 0; i < 3; i++) {
            ViewGroup.MarginLayoutParams margins = new ViewGroup.MarginLayoutParams(100, 20);
            margins.topMargin = 5;
            flow.addView(new View(context), margins);
        }
        // Plain LayoutParams give no margin, so this child sits at its row's top.
        flow.addView(new View(context), new ViewGroup.LayoutParams(100, 20));
        // wrap-content width in a parent 250 wide
        flow.measure(MeasureSpec.makeMeasureSpec(250, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // Layout, not measure, sets the left and top positions asserted below.
        flow.layout(0, 0, flow.getMeasuredWidth(), flow.getMeasuredHeight());
        // The expected width is the whole 250 bound, not the 200 the rows fill.
        assertEquals(250, flow.getMeasuredWidth());
        // Each row is 25 tall, 20 plus the 5 top margin, so two rows make 50.
        assertEquals(50, flow.getMeasuredHeight());
        // A third child would reach 300, past 250, so children 2 and 3 start a row at 25; child
        // 2's margin puts it at 30.
        int[][] leftTop = { { 0, 5 }, { 100, 5 }, { 0, 30 }, { 100, 25 } };
        for (int i = 0; i < 4; i++) {
            assertEquals("left " + i, leftTop[i][0], flow.getChildAt(i).getLeft());
            assertEquals("top " + i, leftTop[i][1], flow.getChildAt(i).getTop());
        }
    }
}
