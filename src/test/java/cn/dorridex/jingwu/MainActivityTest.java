/*
 * Checks the tab bar of the main screen. The test signs in, builds MainActivity and clicks the
 * three tab rows in turn. After each click it idles the main looper so that the fragment change is
 * applied, then checks that only the matching page fragment is visible and only that tab's label
 * has the active colour.
 */
package cn.dorridex.jingwu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import cn.dorridex.jingwu.fragment.HomeFragment;
import cn.dorridex.jingwu.fragment.LianfangParentFragment;
import cn.dorridex.jingwu.fragment.MyFragment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void eachTabShowsItsPageAndHidesTheOthers() throws Exception {
        // Waiting for the login to finish puts the signed-in state in place first. The returned
        // Intent is not used, because the screen is built directly.
        TestUtil.waitForStarted(TestUtil.login("13800000002", "123456"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertShown(activity, HomeFragment.class, R.id.tv_home);

        activity.findViewById(R.id.ll_lianfang).performClick();
        // A fragment transaction is posted rather than run at once, so idling applies it before
        // visibility is read.
        ShadowLooper.idleMainLooper();
        assertShown(activity, LianfangParentFragment.class, R.id.tv_lianfang);

        activity.findViewById(R.id.ll_my).performClick();
        ShadowLooper.idleMainLooper();
        assertShown(activity, MyFragment.class, R.id.tv_my);

        activity.findViewById(R.id.ll_home).performClick();
        ShadowLooper.idleMainLooper();
        assertShown(activity, HomeFragment.class, R.id.tv_home);
    }

    /** Exactly the page of class shown is visible and only its tab text is in the active colour. */
    private static void assertShown(MainActivity activity, Class<?> shown, int tabId) {
        // Counting the pages makes the final check fail if no page fragment was found, so the loop
        // cannot pass with nothing in it.
        int pages = 0;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // Fragments of any other class in the manager are skipped.
            if (f instanceof HomeFragment || f instanceof LianfangParentFragment || f instanceof MyFragment) {
                pages++;
                // The exact class is compared, so a subclass of the expected page would count as
                // hidden.
                if (f.getClass() == shown) {
                    assertTrue(f.isVisible());
                } else {
                    assertFalse(f.isVisible());
                }
            }
        }
        assertTrue(pages > 0);
        for (int id : new int[] { R.id.tv_home, R.id.tv_lianfang, R.id.tv_my }) {
            // For example, with tabId tv_lianfang, that label must be #006de3 and tv_home and
            // tv_my must be #999999.
            assertEquals(Color.parseColor(id == tabId ? "#006de3" : "#999999"),
                    ((TextView) activity.findViewById(id)).getCurrentTextColor());
        }
    }
}
