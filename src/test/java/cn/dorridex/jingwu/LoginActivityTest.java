/*
 * Robolectric tests of the login screen, each driven through TestUtil.login, which starts the stub
 * server, fills the phone and password fields and clicks OK. A good seed login must open
 * MainActivity, finish the login screen and store the mobile, level and a non-empty token. An
 * empty field or a wrong password must show a toast and start nothing. A stored token must skip
 * the form unless "is_login" has been saved as false.
 */
package cn.dorridex.jingwu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.norvemex.purchase.base.MyApplication;
import cn.norvemex.purchase.domain.LoginData;
import cn.norvemex.purchase.utils.SharedPreference;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void seedUserLogsInAndOpensMainScreen() throws Exception {
        // login only clicks; the answer arrives later, so waitForStarted idles the main looper
        // until MainActivity's Intent is queued.
        LoginActivity activity = TestUtil.login("13800000002", "123456");
        Intent next = TestUtil.waitForStarted(activity);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertEquals("13800000002", SharedPreference.getString(activity, "mobile"));
        // The level comes from the stub server's record for this mobile, because the stored user
        // is the server's.
        assertEquals(2, MyApplication.getInstance().getLevel());
        assertFalse(MyApplication.getInstance().getUserToken().isEmpty());
    }

    @Test
    public void emptyFieldsAndWrongPasswordAreRefused() throws Exception {
        final LoginActivity activity = TestUtil.login("", "123456");
        // The empty phone is refused before any request is made, so the toast is already the
        // latest one and no waiting is needed.
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
        ((EditText) activity.findViewById(R.id.et_phone)).setText("13800000002");
        ((EditText) activity.findViewById(R.id.et_password)).setText("");
        activity.findViewById(R.id.bt_ok).performClick();
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        // nothing was sent: no loading dialog was ever shown
        assertNull(ShadowDialog.getLatestDialog());

        ((EditText) activity.findViewById(R.id.et_password)).setText("654321");
        activity.findViewById(R.id.bt_ok).performClick();
        // The wrong-password answer arrives asynchronously. Three toasts means missing phone,
        // missing password and then the server's refusal, so the count shows that the third one
        // has been shown.
        assertTrue(TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.shownToastCount() == 3;
            }
        }));
        assertEquals("手机号或密码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertNull(Shadows.shadowOf(activity).getNextStartedActivity());
        // A failed login leaves the token as an empty string, not null.
        assertEquals("", MyApplication.getInstance().getUserToken());
    }

    @Test
    public void storedTokenSkipsTheFormUnlessAutoLoginIsOff() {
        LoginData user = new LoginData();
        user.setUserToken("stored-token");
        // setup() runs the activity through onResume, and the assertions follow it with no
        // waiting, so the stored-token check happens during creation.
        SharedPreference.saveUserData(RuntimeEnvironment.getApplication(), user);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(),
                Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // The token stays stored; only the flag differs, and that alone keeps the form open.
        SharedPreference.saveToSP(RuntimeEnvironment.getApplication(), "is_login", false);
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertNull(Shadows.shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }
}
