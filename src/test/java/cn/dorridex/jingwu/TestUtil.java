package cn.dorridex.jingwu;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import cn.dorridex.jingwu.stub.StubServer;

/** Shared test helpers: waiting for network answers and signing a seed user in. */
public class TestUtil {

    /** Idles the main looper until cond holds, for up to about 10 s; returns whether it held. */
    public static boolean waitFor(Callable<Boolean> cond) throws Exception {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            if (cond.call()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** Waits until activity has started another one and returns that Intent (null after ~10 s). */
    public static Intent waitForStarted(Activity activity) throws Exception {
        final ShadowActivity shadow = Shadows.shadowOf(activity);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadow.peekNextStartedActivity() != null;
            }
        });
        return shadow.getNextStartedActivity();
    }

    /** Signs in through LoginActivity against the stub server; the stored user is then the server's. */
    public static LoginActivity login(String mobile, String password) throws Exception {
        StubServer.startForTests();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.et_phone)).setText(mobile);
        ((EditText) activity.findViewById(R.id.et_password)).setText(password);
        activity.findViewById(R.id.bt_ok).performClick();
        return activity;
    }
}
