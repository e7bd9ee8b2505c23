/*
 * Tests the home tab of MainActivity against the stub server. It covers the banner pager and its
 * dots, the waiting-count badges, the tile grids shown for each user level, scrolling every tile
 * into view, and the 更多 page opened with the user token. main signs a seed user in and builds the
 * screen, and home finds the HomeFragment's view. titles and badge ask the grid's adapter for a
 * fresh tile each time, so they read the adapter's current data rather than a view already on
 * screen. Tests that change the server's store put the data back in finally blocks.
 */
package cn.dorridex.jingwu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import cn.dorridex.jingwu.fragment.HomeFragment;
import cn.dorridex.jingwu.stub.StubServer;
import cn.norvemex.purchase.base.MyApplication;
import cn.norvemex.purchase.utils.SharedPreference;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    /** Signs mobile in and opens the main screen on its 首页 tab. */
    private static ActivityController<MainActivity> main(String mobile) throws Exception {
        TestUtil.waitForStarted(TestUtil.login(mobile, "123456"));
        // Built without an intent, the screen opens on its first tab.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static View home(MainActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof HomeFragment) {
                return f.getView();
            }
        }
        // Fails the test when the main screen holds no HomeFragment.
        throw new AssertionError("no HomeFragment");
    }

    private static GridView grid(View home, int id) {
        return (GridView) home.findViewById(id);
    }

    private static View tile(GridView g, int i) {
        // A null convertView makes the adapter build a new tile from its current data.
        return g.getAdapter().getView(i, null, g);
    }

    private static List<String> titles(GridView g) {
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < g.getAdapter().getCount(); i++) {
            out.add(((TextView) tile(g, i).findViewById(R.id.tv_title)).getText().toString());
        }
        return out;
    }

    /** The badge as shown: "" when hidden. */
    private static String badge(GridView g, int i) {
        TextView tv = (TextView) tile(g, i).findViewById(R.id.tv_num);
        return tv.getVisibility() == View.VISIBLE ? tv.getText().toString() : "";
    }

    @Test
    public void bannersLoopWithDotsOpenTheirPageAndAnEmptyListHidesThePager() throws Exception {
        final StubServer server = StubServer.startForTests();
        MainActivity activity = main("13800000002").get();
        View home = home(activity);
        final ViewPager vp = (ViewPager) home.findViewById(R.id.vp_banners);
        // The pager gets its adapter only once the banners have loaded.
        assertTrue(TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return vp.getAdapter() != null;
            }
        }));
        final ViewGroup dots = (ViewGroup) home.findViewById(R.id.dot_views);
        // One dot per banner: the stub serves three.
        assertEquals(3, dots.getChildCount());
        ShadowActivity shadow = Shadows.shadowOf(activity);
        // The banner tagged "1" starts nothing, while "0" opens WebViewActivity with its page
        // address.
        vp.findViewWithTag("1").performClick();
        assertNull(shadow.getNextStartedActivity());
        vp.findViewWithTag("0").performClick();
        Intent web = shadow.getNextStartedActivity();
        String url = System.getProperty("jingwu.server") + "/Police_app/index.html?banner=1";
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(url, web.getStringExtra("URI"));
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, web).setup().get();
        // The web screen loads the address it was given, unchanged.
        assertEquals(url, Shadows.shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());

        // auto-advance after 5 s moves the pager and its red dot
        assertTrue(TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return vp.getCurrentItem() == 1;
            }
        }));
        // Comparing constant states checks which drawable resource is set, since two Drawable
        // objects from one resource are not equal.
        assertEquals(activity.getResources().getDrawable(R.drawable.dot_red_7).getConstantState(),
                dots.getChildAt(1).getBackground().getConstantState());
        assertEquals(activity.getResources().getDrawable(R.drawable.dot_gray_7).getConstantState(),
                dots.getChildAt(0).getBackground().getConstantState());

        // Emptying the store's banner list makes a newly built main screen hide its pager. The
        // list is restored afterwards, so the store ends as it began.
        List<JsonObject> banners = server.store.all("banners");
        List<JsonObject> saved = new ArrayList<JsonObject>(banners);
        banners.clear();
        try {
            final ViewPager empty = (ViewPager) home(Robolectric.buildActivity(MainActivity.class).setup().get())
                    .findViewById(R.id.vp_banners);
            assertTrue(TestUtil.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return empty.getVisibility() == View.GONE;
                }
            }));
        } finally {
            banners.addAll(saved);
        }
    }

    @Test
    public void badgesShowTheWaitingCountsAndAreAskedAgainOnResume() throws Exception {
        final StubServer server = StubServer.startForTests();
        ActivityController<MainActivity> main = main("13800000001");
        View home = home(main.get());
        final GridView g1 = grid(home, R.id.listview), g2 = grid(home, R.id.listview2);
        // The collections line up with tiles 0 to 4 of the first and second grids. Each badge must
        // equal that collection's count of status "2".
        final String[] c1 = {"alarms", "workers", "tenants", "stays", "foreigners"};
        final String[] c2 = {"enterprisecerts", "landlordcerts", "hotelcerts", "obligations", "users"};
        Callable<Boolean> shown = new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (int i = 0; i < 5; i++) {
                    if (!expected(server, c1[i]).equals(badge(g1, i)) || !expected(server, c2[i]).equals(badge(g2, i))) {
                        return false;
                    }
                }
                return true;
            }
        };
        assertTrue(TestUtil.waitFor(shown));

        List<JsonObject> alarms = server.store.all("alarms");
        List<JsonObject> saved = new ArrayList<JsonObject>(alarms);
        List<JsonObject> users = new ArrayList<JsonObject>();
        // The store's lists are changed while holding the store's lock, so other code that locks
        // the store never sees them half changed.
        synchronized (server.store) {
            alarms.clear();
            // A hundred waiting users pushes the count past 99, so the last tile of the second
            // grid shows "···".
            for (int i = 0; i < 100; i++) {
                JsonObject u = new JsonObject();
                u.addProperty("id", "w" + i);
                u.addProperty("status", "2");
                users.add(server.store.insert("users", u));
            }
        }
        try {
            // Resuming the screen must fetch the counts again; the alarms badge then goes blank
            // and the users badge saturates.
            main.pause().resume();
            assertTrue(TestUtil.waitFor(shown));
            assertEquals("", badge(g1, 0));
            assertEquals("···", badge(g2, 4));
        } finally {
            synchronized (server.store) {
                alarms.addAll(saved);
                server.store.all("users").removeAll(users);
            }
        }
    }

    private static String expected(StubServer server, String collection) {
        int n = server.store.count(collection, "status", "2");
        // 0 gives "" (hidden), 5 gives "5", and 100 gives "···".
        return n > 99 ? "···" : n > 0 ? String.valueOf(n) : "";
    }

    @Test
    public void tilesFollowTheLevelAndOpenTheirScreens() throws Exception {
        // Each row holds a mobile number, then the titles of the first and second grids joined by
        // commas; the empty string means the second grid shows no tiles.
        String[][] levels = {
                {"13800000001", "求助爆料,单位员工登记,租客登记,无证住宿登记,外籍登记,更多", "单位认证,房东认证,宾馆认证,南湖义警,注册审核"},
                {"13800000002", "求助爆料,单位员工登记,租客登记,外籍登记,更多", "单位认证,房东认证,南湖义警"},
                {"13800000005", "求助爆料,更多", ""}};
        for (String[] level : levels) {
            // Clearing stored user data keeps one level's login from carrying into the next.
            SharedPreference.clearUserData(RuntimeEnvironment.getApplication());
            MainActivity activity = main(level[0]).get();
            View home = home(activity);
            assertEquals("东栅警务室", ((TextView) home.findViewById(R.id.title_name)).getText().toString());
            GridView g1 = grid(home, R.id.listview);
            assertEquals(Arrays.asList(level[1].split(",")), titles(g1));
            // join is used for the second grid because "".split(",") gives one empty string, not
            // an empty list.
            assertEquals(level[2], join(titles(grid(home, R.id.listview2))));
            assertEquals("巡逻盘查,车辆采集,站点标注,人口数量标注", join(titles(grid(home, R.id.listview3))));

            // The first tile, 求助爆料, opens JingqingActivity with type 1 and its title.
            g1.performItemClick(null, 0, 0);
            Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
            assertEquals(JingqingActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(1, next.getIntExtra("type", 0));
            assertEquals("求助爆料", next.getStringExtra("title"));
        }
    }

    @Test
    public void everyTileScrollsIntoViewAndATapInRowThreeOpensThePatrol() throws Exception {
        MainActivity activity = main("13800000001").get();
        View home = home(activity);
        // The grids sit inside one ScrollView, the grandparent of the third grid.
        ScrollView scroll = (ScrollView) home.findViewById(R.id.listview3).getParent().getParent();
        int[] ids = {R.id.listview, R.id.listview2, R.id.listview3};
        // 6, 5 and 4 tiles are what the level of 13800000001 shows, so every tile must be laid out
        // as a child.
        int[] counts = {6, 5, 4};
        Rect shown = new Rect();
        for (int g = 0; g < 3; g++) {
            GridView grid = grid(home, ids[g]);
            assertEquals(counts[g], grid.getChildCount());
            for (int i = 0; i < counts[g]; i++) {
                View tile = grid.getChildAt(i);
                // Asking for the tile's full rectangle with immediate set scrolls at once; the
                // tile then counts as shown only if its whole height is visible.
                tile.requestRectangleOnScreen(new Rect(0, 0, tile.getWidth(), tile.getHeight()), true);
                ShadowLooper.idleMainLooper();
                assertTrue(tile.getGlobalVisibleRect(shown));
                assertEquals(tile.getHeight(), shown.height());
            }
        }
        // Reaching the lower tiles must have moved the scroll view.
        assertTrue(scroll.getScrollY() > 0);

        // a real tap on 巡逻盘查, in row 3 that is now in view
        View patrol = grid(home, R.id.listview3).getChildAt(0);
        int[] at = new int[2];
        patrol.getLocationInWindow(at);
        // The tap point is the tile's centre in window coordinates.
        float x = at[0] + patrol.getWidth() / 2f, y = at[1] + patrol.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // A DOWN and an UP at the same point 50 ms apart make a tap, dispatched from the decor
        // view as a real touch would be.
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Advancing the looper lets the click, which is posted rather than run inside the UP
        // event, start the patrol screen.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(XunluoPanchaActivity.class.getName(),
                Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private static String join(List<String> parts) {
        // Parts are joined with commas, so an empty list gives "".
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            sb.append(sb.length() > 0 ? "," : "").append(p);
        }
        return sb.toString();
    }

    @Test
    public void moreOpensTheServersPageWithTheTokenAndLevelFourTapsNothingElse() throws Exception {
        // At level four, the first tile of each grid starts nothing.
        MainActivity activity = main("13800000004").get();
        View home = home(activity);
        GridView g1 = grid(home, R.id.listview);
        ShadowActivity shadow = Shadows.shadowOf(activity);
        g1.performItemClick(null, 0, 0);
        grid(home, R.id.listview2).performItemClick(null, 0, 0);
        grid(home, R.id.listview3).performItemClick(null, 0, 0);
        assertNull(shadow.getNextStartedActivity());

        // The last tile of the first grid is 更多, which opens the server's page with the user token
        // in the query.
        g1.performItemClick(null, g1.getAdapter().getCount() - 1, 0);
        Intent web = shadow.getNextStartedActivity();
        String url = "http://127.0.0.1:" + StubServer.startForTests().getPort() + "/Police_app/index.html?userToken="
                + MyApplication.getInstance().getUserToken();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(url, web.getStringExtra("URI"));
        // The address is fetched directly to check that the stub serves an HTML page there.
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, page.getResponseCode());
        assertTrue(page.getContentType().startsWith("text/html"));
        page.disconnect();
        WebViewActivity webView = Robolectric.buildActivity(WebViewActivity.class, web).setup().get();
        assertEquals(url, Shadows.shadowOf((WebView) webView.findViewById(R.id.webview)).getLastLoadedUrl());
        // The web screen's title reads 详情.
        assertEquals("详情", ((TextView) webView.findViewById(R.id.title_name)).getText().toString());
    }
}
