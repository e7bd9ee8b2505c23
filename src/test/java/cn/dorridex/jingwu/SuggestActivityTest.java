/*
 * Signs a seed user in and opens the suggestion screen. Submitting with no text must show a toast
 * and keep the screen open. Submitting with text must close the screen once the server has
 * answered and then show the success toast.
 */
package cn.dorridex.jingwu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SuggestActivityTest {

    @Test
    public void suggestionIsSentWithTheLoginTokenAndEmptyTextIsRefused() throws Exception {
        TestUtil.waitForStarted(TestUtil.login("13800000003", "123456"));
        final SuggestActivity activity = Robolectric.buildActivity(SuggestActivity.class).setup().get();
        activity.findViewById(R.id.bt_ok).performClick();
        assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        ((EditText) activity.findViewById(R.id.et_content)).setText("巡逻路线建议增加夜间班次");
        activity.findViewById(R.id.bt_ok).performClick();
        // The submission is answered asynchronously, so the test polls until the activity is
        // finishing before it reads the toast.
        assertTrue(TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        }));
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
    }
}
