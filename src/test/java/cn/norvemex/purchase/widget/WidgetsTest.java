/*
 * Robolectric tests for three app widgets: PickerView's selection reports and dragging, MyCheckBox
 * toggling before its click listener runs, and MyListView's end-of-list callback once per footer
 * state.
 */
package cn.norvemex.purchase.widget;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;

import cn.dorridex.jingwu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    /**
     * JUnit 4 makes a new test instance for each test method, so each test gets its own freshly
     * set-up activity.
     */
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    @Test
    public void pickerViewReportsEachSelectionAndIgnoresUnknownItems() {
        PickerView pv = new PickerView(activity, null);
        final List<String> picked = new ArrayList<String>();
        pv.setOnSelectListener(new PickerView.onSelectListener() {
            @Override
            public void onSelect(String text) {
                picked.add(text);
            }
        });
        // Trace of the expected reports: setData reports the first item "A+1", and
        // setSelected("C+3") reports "C+3". "B" matches no item and reports nothing, and index 1
        // reports "B+2". The drag then moves from "B+2" to "C+3".
        pv.setData(Arrays.asList("A+1", "B+2", "C+3"));
        pv.setSelected("C+3");
        pv.setSelected("B");
        pv.setSelected(1);
        // dragging up by more than half a row moves to the next item
        activity.setContentView(pv);
        // Idling lets the view be laid out before touches are dispatched.
        shadowOf(Looper.getMainLooper()).idle();
        long t = SystemClock.uptimeMillis();
        // Forty dp in pixels: at density 1 that is 40 px, so the move is 32 px, which is more than
        // half a row.
        float rowHeight = 40 * activity.getResources().getDisplayMetrics().density;
        pv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 200, 0));
        pv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 200 - rowHeight * 0.8f, 0));
        pv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 200 - rowHeight * 0.8f, 0));
        assertEquals(Arrays.asList("A+1", "C+3", "B+2", "C+3"), picked);
    }

    @Test
    public void myCheckBoxTogglesBeforeItsListenerUnlessUnabledOrDeclaredNotTo() {
        final MyCheckBox setting = new MyCheckBox(activity, null);
        final boolean[] seen = {false};
        setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                seen[0] = setting.isChecked();
            }
        });
        // The listener sees isChecked() already true, so the toggle happens before the listener
        // runs.
        setting.performClick();
        assertTrue(seen[0]);
        setting.setUnabled(true);
        setting.performClick();
        // With setUnabled(true) the click leaves the box checked instead of toggling it back.
        assertTrue(setting.isChecked());

        MyCheckBox duty = new MyCheckBox(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.autoToggle, "false").build());
        duty.performClick();
        assertFalse(duty.isChecked());
    }

    @Test
    public void myListViewAsksForTheNextPageOncePerFooterState() {
        final int[] bottoms = new int[1];
        MyListView list = new MyListView(activity, null);
        list.setOnMyScrollListener(new FooterListViewUtil.FooterScrollListener() {
            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
            }

            @Override
            public void onSrollToBottom() {
                bottoms[0]++;
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
        }, true, true);
        list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, Arrays.asList("a", "b")));
        activity.setContentView(list);
        // The first layout, before any footer state is set, is expected not to ask for the next
        // page.
        relayout(list);
        assertEquals(0, bottoms[0]);
        list.setFooterState(1);
        relayout(list);
        // Two layouts in footer state 1 give exactly one call.
        relayout(list);
        assertEquals(1, bottoms[0]);
        list.setFooterState(1);
        relayout(list);
        // Setting state 1 again re-arms the callback.
        assertEquals(2, bottoms[0]);
        list.setFooterState(2);
        relayout(list);
        // No call is expected in footer state 2.
        assertEquals(2, bottoms[0]);
    }

    /**
     * requestLayout only schedules a pass; idling the main looper runs it, and with it the list's
     * scroll callbacks, before the caller asserts.
     */
    private static void relayout(View v) {
        v.requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
