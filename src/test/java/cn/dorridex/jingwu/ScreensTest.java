/*
 * Starts every activity declared in the app's package info and checks that each one shows a
 * layout. Each screen gets extras from a table keyed by simple class name. Any other name
 * containing "Detail" gets a JingqingData "data" and "isWait", and the rest get no extras.
 * Failures are either an empty content view or any Throwable, reported with its deepest cause and
 * its first app frame. They are gathered into one list, so a single run reports every broken
 * screen.
 */
package cn.dorridex.jingwu;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.view.ViewGroup;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import cn.dorridex.jingwu.stub.StubServer;
import cn.norvemex.purchase.domain.JingqingData;
import cn.norvemex.purchase.domain.WaijidengjiData;
import cn.norvemex.purchase.domain.Yijinghuodong;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void everyDeclaredActivityStartsWithItsCallersExtrasAndShowsItsLayout() throws Exception {
        // The server handle supplies the port for the WebViewActivity URI, and the login stores a
        // session before any screen starts.
        StubServer server = StubServer.startForTests();
        TestUtil.waitForStarted(TestUtil.login("13800000001", "123456"));
        // A real 40×30 PNG in the cache folder is given to ClipingActivity as "path".
        File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.png");
        FileOutputStream out = new FileOutputStream(image);
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        Gson gson = new Gson();
        // One JSON string feeds three data classes; Gson skips properties a class does not
        // declare.
        String json = "{\"id\":\"1\",\"status\":\"2\",\"img\":[],\"head_img\":[],\"head_imgs\":[],\"cert_img\":[],"
                + "\"population_img\":[],\"pass_img\":[],\"visa_img\":[],\"entry_img\":[],\"lease_img\":[]}";
        // Extras as the callers give them; any other *Detail* screen gets a JingqingData "data" and "isWait".
        Object[][] table = {
                {"JingqingActivity", "type", 1, "title", "求助爆料"},
                {"NanhuyijingActivity", "type", 16, "title", "南湖义警"},
                {"JingqingDetailActivity", "id", "1", "isWait", true},
                {"YijingshenheDetailActivity", "id", "1", "isWait", true},
                {"WaijidengjiDetailActivity", "data", gson.fromJson(json, WaijidengjiData.class), "status", 2},
                {"YijinghuodongActivity", "data", gson.fromJson(json, Yijinghuodong.class)},
                {"LocationActivity", "lat", 30.75, "lon", 120.78},
                {"SelectSiteActivity", "lat", 30.75, "lon", 120.78},
                {"XunluoTingxingActivity", "num", 2},
                {"YishangchuanActivity", "type", 5},
                {"PickNativePics", "picsLimit", 1},
                {"ClipingActivity", "path", image.getPath()},
                {"WebViewActivity", "URI", "http://127.0.0.1:" + server.getPort() + "/Police_app/index.html",
                        "title", "更多"},
                {"WeipaiActivity", "station_id", "1", "station_name", "南湖派出所", "room_id", "1", "room_name", "东栅警务室"},
        };
        // Each row is its screen name followed by alternating key and value pairs.
        Map<String, Object[]> extras = new HashMap<>();
        for (Object[] row : table) {
            extras.put((String) row[0], row);
        }
        // Slot 0 is left null because the name is not needed for the shared Detail row.
        Object[] detail = {null, "data", gson.fromJson(json, JingqingData.class), "isWait", true};

        List<String> failures = new ArrayList<>();
        ActivityInfo[] activities = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_ACTIVITIES)
                .activities;
        for (ActivityInfo info : activities) {
            // For example, "a.b.JingqingActivity" becomes "JingqingActivity".
            String name = info.name.substring(info.name.lastIndexOf('.') + 1);
            // A table entry wins over the "Detail" rule, so JingqingDetailActivity gets "id" and
            // "isWait" rather than "data". A one-slot row makes the extras loop run zero times.
            Object[] row = extras.containsKey(name) ? extras.get(name) : name.contains("Detail") ? detail : new Object[1];
            Intent intent = new Intent().setClassName(info.packageName, info.name);
            for (int i = 1; i < row.length; i += 2) {
                // a Bundle keeps the value as given, so getIntExtra/getBooleanExtra/... read it back alike
                intent.putExtra((String) row[i], (Serializable) row[i + 1]);
            }
            try {
                Activity activity = Robolectric.buildActivity(
                        Class.forName(info.name).asSubclass(Activity.class), intent).setup().get();
                // Idling twice also runs work that the first pass posted.
                ShadowLooper.idleMainLooper();
                ShadowLooper.idleMainLooper();
                // An empty content frame means the activity never set a content view.
                if (((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount() == 0) {
                    failures.add(name + ": no layout shown");
                }
            } catch (Throwable e) {
                Throwable cause = e;
                // Wrapped exceptions are unwound to the deepest cause, where the real failure was
                // thrown.
                while (cause.getCause() != null) {
                    cause = cause.getCause();
                }
                StackTraceElement at = null;
                // at takes the first frame and is replaced only by the first frame whose class
                // starts with "cn.", which ends the search. For example, frames java.X, android.Y,
                // cn.Z give cn.Z, and with no such frame the top frame is kept.
                for (StackTraceElement frame : cause.getStackTrace()) {
                    if (at == null || frame.getClassName().startsWith("cn.")) {
                        at = frame;
                        if (frame.getClassName().startsWith("cn.")) {
                            break;
                        }
                    }
                }
                failures.add(name + ": " + cause + " at " + at);
            }
        }
        // Comparing with an empty list makes the failure message print every collected entry.
        assertEquals(new ArrayList<String>(), failures);
    }
}
