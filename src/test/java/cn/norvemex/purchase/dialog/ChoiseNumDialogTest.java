package cn.norvemex.purchase.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.dorridex.jingwu.R;

@RunWith(RobolectricTestRunner.class)
public class ChoiseNumDialogTest {

    @Test
    public void tapCallsBackTheNumberAndCloses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<Integer> nums = new ArrayList<Integer>();
        ChoiseNumDialog dialog = new ChoiseNumDialog(activity, R.style.dialog_sex);
        dialog.setOnForResultCallBack(new ChoiseNumDialog.OnForResultCallBack() {
            @Override
            public void onCallBack(int num) {
                nums.add(num);
            }
        });
        dialog.show();
        GridView grid = (GridView) dialog.findViewById(R.id.gridview);
        assertEquals(27, grid.getAdapter().getCount());
        assertEquals("26人", grid.getAdapter().getItem(26));
        grid.performItemClick(null, 3, 3);
        assertEquals(1, nums.size());
        assertEquals(3, (int) nums.get(0));
        assertFalse(dialog.isShowing());
    }
}
