/*
 * Tests the 我的 page inside MainActivity: profile refresh on resume, the preference switches, the
 * duty switch with its confirmation dialog and the stub server's record, the about and suggest
 * links, and logout. Different seed mobiles are used because their server records differ; for
 * example, level one has no duty row. openMyTab, page and waitForText are shared helpers. Network
 * answers are awaited by polling the main looper through TestUtil.waitFor. Preference values are
 * read back through the application context.
 */
package cn.dorridex.jingwu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import cn.dorridex.jingwu.fragment.MyFragment;
import cn.dorridex.jingwu.stub.StubServer;
import cn.norvemex.purchase.base.MyApplication;
import cn.norvemex.purchase.utils.SharedPreference;
import cn.norvemex.purchase.widget.MyCheckBox;

@RunWith(RobolectricTestRunner.class)
public class MyFragmentTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /** Signs mobile in and opens the 我的 tab of the main screen. */
    static ActivityController<MainActivity> openMyTab(String mobile) throws Exception {
        // login only clicks. waitForStarted returns once the login answer has been handled and
        // MainActivity's Intent has been queued.
        TestUtil.waitForStarted(TestUtil.login(mobile, "123456"));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.ll_my).performClick();
        // Idling applies the tab's fragment transaction before callers look up the page view.
        ShadowLooper.idleMainLooper();
        return main;
    }

    /** The 我的 page's own views (the home page has views of the same ids). */
    static View page(MainActivity main) {
        // Searching inside the fragment's own view keeps findViewById from hitting the home page's
        // views with the same ids. The result is null if no MyFragment has been added, so callers
        // would then fail on their first lookup.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MyFragment) {
                return f.getView();
            }
        }
        return null;
    }

    static boolean waitForText(final View root, final int id, final String text) throws Exception {
        return TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // If the view is missing, the cast or lookup throws inside call(), and the
                // exception leaves waitFor because it declares Exception.
                return text.equals(((TextView) root.findViewById(id)).getText().toString());
            }
        });
    }

    @Test
    public void resumeRefreshesTheProfileKeepsTheTokenAndLevelOneHasNoDutyRow() throws Exception {
        // This mobile's record is level one, so the duty row must end up GONE.
        TestUtil.waitForStarted(TestUtil.login("13800000001", "123456"));
        String token = MyApplication.getInstance().getUserToken();
        // A stale nickname is planted so the test can show that resuming overwrites it with the
        // server's name.
        SharedPreference.saveToSP(app, "nickname", "旧名字");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.ll_my).performClick();
        ShadowLooper.idleMainLooper();
        View my = page(main);

        assertTrue(waitForText(my, R.id.tv_name, "张所长"));
        assertEquals("职位：派出所管理员", ((TextView) my.findViewById(R.id.tv_zhiwei)).getText().toString());
        // The profile refresh must leave the login token unchanged.
        assertEquals(token, MyApplication.getInstance().getUserToken());
        assertEquals("张所长", SharedPreference.getString(app, "nickname"));
        assertEquals(View.GONE, my.findViewById(R.id.rl_work).getVisibility());
    }

    @Test
    public void switchesStoreTheStateTheyShow() throws Exception {
        MainActivity main = openMyTab("13800000002").get();
        View my = page(main);
        MyCheckBox wifi = (MyCheckBox) my.findViewById(R.id.checkbox_wifi);
        MyCheckBox login = (MyCheckBox) my.findViewById(R.id.checkbox_login);
        assertTrue(wifi.isChecked());
        wifi.performClick();
        assertFalse(wifi.isChecked());
        // The defaults passed here are the opposite of the expected values, so each check passes
        // only if a value was actually stored.
        assertFalse(SharedPreference.getBoolean(app, "is_wifi", true));
        wifi.performClick();
        assertTrue(SharedPreference.getBoolean(app, "is_wifi", false));

        login.performClick();
        assertFalse(login.isChecked());
        assertFalse(SharedPreference.getBoolean(app, "is_login", true));
    }

    @Test
    public void goingOnDutyIsSentAtOnceAndGoingOffDutyAsksFirst() throws Exception {
        // The returned handle's store is read later to see what the page sent for this user.
        StubServer server = StubServer.startForTests();
        MainActivity main = openMyTab("13800000003").get();
        View my = page(main);
        final MyCheckBox work = (MyCheckBox) my.findViewById(R.id.checkbox_work);
        assertFalse(work.isChecked());
        assertEquals("下班中", ((TextView) my.findViewById(R.id.tv_work)).getText().toString());

        work.performClick();
        // The box stays unchecked right after the click, because it flips only once the server has
        // answered, and that answer is what waitForText waits for.
        assertFalse(work.isChecked());
        assertTrue(waitForText(my, R.id.tv_work, "上班中"));
        assertTrue(work.isChecked());
        assertTrue(SharedPreference.getBoolean(app, "offwork", false));
        // Going on duty stores "offwork" true locally and "1" in the server record; going off duty
        // stores false and "2".
        assertEquals("1", server.store.findBy("users", "mobile", "13800000003").get("offwork").getAsString());

        // off duty: 取消 keeps the box on, 下班 sends "2"
        work.performClick();
        // Going off duty first shows a confirmation dialog instead of sending, and getLatestDialog
        // returns it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("下班后将收不到求助爆料信息，是否确认下班",
                ((TextView) dialog.findViewById(R.id.tv_yes_or_no_message)).getText().toString());
        dialog.findViewById(R.id.tv_yes_or_no_cancel).performClick();
        // Idling runs anything the cancel button posted before the box is checked to be still on.
        ShadowLooper.idleMainLooper();
        assertTrue(work.isChecked());

        work.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_yes_or_no_ok).performClick();
        // After OK the box stays on until the server's answer arrives.
        assertTrue(work.isChecked());
        assertTrue(waitForText(my, R.id.tv_work, "下班中"));
        assertFalse(work.isChecked());
        assertFalse(SharedPreference.getBoolean(app, "offwork", true));
        assertEquals("2", server.store.findBy("users", "mobile", "13800000003").get("offwork").getAsString());
    }

    @Test
    public void aboutAndSuggestionOpenTheirScreens() throws Exception {
        MainActivity main = openMyTab("13800000002").get();
        View my = page(main);
        my.findViewById(R.id.rela_about).performClick();
        // The click starts the screen synchronously, and getNextStartedActivity takes the Intent
        // off the queue, so the next check sees only the suggest Intent.
        assertEquals(AboutUsActivity.class.getName(),
                Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        my.findViewById(R.id.rela_suggest).performClick();
        assertEquals(SuggestActivity.class.getName(),
                Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logoutClearsTheUserAndTheDutyStateAndOpensLogin() throws Exception {
        MainActivity main = openMyTab("13800000002").get();
        View my = page(main);
        // Going on duty first means the logout has duty state to clear.
        my.findViewById(R.id.checkbox_work).performClick();
        assertTrue(waitForText(my, R.id.tv_work, "上班中"));
        // Clearing the queue means waitForStarted can only return the Intent started by logout.
        Shadows.shadowOf(main).clearNextStartedActivities();
        my.findViewById(R.id.rela_login_out).performClick();
        assertEquals(LoginActivity.class.getName(), TestUtil.waitForStarted(main).getComponent().getClassName());
        assertTrue(main.isFinishing());
        // a profile answer still on its way may store the user again, but never a token
        assertEquals("", MyApplication.getInstance().getUserToken());
        // Logout starts exactly one screen.
        assertNull(Shadows.shadowOf(main).getNextStartedActivity());

        // Another user who signs in afterwards must see the off-duty state, so the previous user's
        // on-duty state did not carry over.
        View next = page(openMyTab("13800000003").get());
        assertEquals("下班中", ((TextView) next.findViewById(R.id.tv_work)).getText().toString());
        assertFalse(((MyCheckBox) next.findViewById(R.id.checkbox_work)).isChecked());
    }
}
