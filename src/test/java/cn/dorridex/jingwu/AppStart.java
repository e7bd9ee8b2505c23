/*
 * Runs the app end to end under Robolectric against the stub server. It starts the server, builds
 * the login screen, types a seed phone and password, and taps OK. It then builds the main screen
 * from the intent that login started. At each stage, show prints the visible texts found by the
 * recursive print and renders the window's decor view to a PNG. The main looper is idled between
 * steps so work posted to it runs before anything is read or drawn.
 */
package cn.dorridex.jingwu;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import cn.dorridex.jingwu.stub.StubServer;

/**
 * Starts the app: the stub server, then the launcher under Robolectric; signs a seed user in and
 * shows the main screen. Prints the texts on each screen and writes target/login.png and
 * target/main.png. Run with: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        StubServer.startForTests();
        System.out.println("server " + System.getProperty("jingwu.server"));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Runs the tasks that setup posted to the main looper, so the first dump and screenshot
        // see the settled login screen.
        ShadowLooper.idleMainLooper();
        show(login, "target/login.png");

        ((EditText) login.findViewById(R.id.et_phone)).setText("13800000001");
        ((EditText) login.findViewById(R.id.et_password)).setText("123456");
        login.findViewById(R.id.bt_ok).performClick();
        // A null result means the tap on OK started no activity, so the run stops here with a
        // clear message.
        Intent next = TestUtil.waitForStarted(login);
        if (next == null) {
            throw new AssertionError("login did not open the main screen");
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // lets the main screen's own first requests (banners, counts) arrive
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper();
            // Sleeping lets other threads finish and post back, and idling runs what they posted.
            // Forty rounds of 50 ms give them about two seconds in total.
            Thread.sleep(50);
        }
        show(main, "target/main.png");
    }

    private static void show(Activity activity, String png) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName());
        print(root);
        // The bitmap takes the decor view's laid-out size, so the view must already be measured; a
        // zero width or height would make createBitmap throw.
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        FileOutputStream out = new FileOutputStream(png);
        // The finally block closes the file even when compress throws.
        try {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        System.out.println("screenshot " + png);
    }

    /**
     * Walks the view tree depth first. A view that is INVISIBLE or GONE cuts off its whole
     * subtree. TextView is tested before ViewGroup, so text-bearing widgets such as EditText and
     * Button are printed rather than descended into.
     */
    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            // An empty field falls back to its hint, so an unfilled phone box prints its
            // placeholder; a view with neither prints nothing.
            CharSequence text = tv.getText().length() > 0 ? tv.getText() : tv.getHint();
            if (text != null && text.length() > 0) {
                System.out.println("  " + text);
            }
        } else if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                print(g.getChildAt(i));
            }
        }
    }
}
