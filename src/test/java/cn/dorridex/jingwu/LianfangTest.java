/*
 * Robolectric tests cover MainActivity's 联防 page against the seeded StubServer: its three list
 * tabs, the village filter, the row buttons, the map, the track screen and recreation. Each test
 * logs in with a seeded mobile, opens the page through openLianfang and selects tabs through
 * tab(). The page's fragments expose neither their pages nor their data, so the helpers reach
 * private fields by reflection: tab pages, map lists and the AMap instance. Lists are compared as
 * "group/name" strings built by rendering every adapter row. Asynchronous loads are awaited with
 * TestUtil.waitFor.
 */
package cn.dorridex.jingwu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import cn.dorridex.jingwu.fragment.GuijiFragment;
import cn.dorridex.jingwu.fragment.LianfangMapFragment;
import cn.dorridex.jingwu.fragment.LianfangParentFragment;
import cn.dorridex.jingwu.stub.StubServer;
import cn.norvemex.purchase.domain.JingliData;

@RunWith(RobolectricTestRunner.class)
public class LianfangTest {

    @Test
    public void eachListTabShowsItsGroupsAndTheVillageFilterNarrowsCommunity() throws Exception {
        // Marks seeded user 2 as off work; the finally block removes the flag so later tests see
        // the seed unchanged.
        JsonObject onDuty = StubServer.startForTests().store.find("users", "2");
        onDuty.addProperty("offwork", "1");
        try {
            // 王协警: station 1 (both 警务室), room 2 (小区 幸福家园, where no community member lives)
            MainActivity activity = openLianfang("13800000003");
            ListView police = tab(activity, 0);
            assertTrue(rows(police).containsAll(Arrays.asList("东栅警务室/张所长", "东栅警务室/李民警", "新丰警务室/王协警")));
            // With user 2 flagged, 李民警's row shows tv_state, while 张所长's row, without the flag,
            // hides it.
            assertEquals(View.VISIBLE, row(police, "李民警").findViewById(R.id.tv_state).getVisibility());
            assertEquals(View.GONE, row(police, "张所长").findViewById(R.id.tv_state).getVisibility());

            final ListView shequ = tab(activity, 1);
            assertTrue(rows(shequ).contains("阳光小区/陈保安 保安"));
            // The village picker sits in the frame two levels above the community list.
            View frame = (View) shequ.getParent().getParent();
            frame.findViewById(R.id.rela_xiaoqu).performClick();
            assertTrue(TestUtil.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return ShadowDialog.getLatestDialog().findViewById(R.id.pick_view) != null;
                }
            }));
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_wheel_view_ok).performClick();
            // the rows cleared for the new village are gone from the list at once
            assertEquals(shequ.getAdapter().getCount(), shequ.getCount());
            // The latest dialog is now the progress shown while the new village loads; the checks
            // wait until it closes.
            final Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(TestUtil.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return !progress.isShowing();
                }
            }));
            assertEquals("幸福家园", ((TextView) frame.findViewById(R.id.tv_xiaoqu)).getText().toString());
            // After the filter, every row must fall under the picked village.
            for (String r : rows(shequ)) {
                assertTrue(r, r.startsWith("幸福家园/"));
            }

            assertTrue(rows(tab(activity, 2)).containsAll(Arrays.asList("东栅警务室/阳光小区门岗", "新丰警务室/新丰治安岗亭")));
        } finally {
            onDuty.remove("offwork");
        }
    }

    @Test
    public void rowButtonsDialACommunityMemberAndLocateASite() throws Exception {
        MainActivity activity = openLianfang("13800000001");
        // The phone button dials the community member's number, e.g. 陈保安's 13800000005.
        row(tab(activity, 1), "陈保安 保安").findViewById(R.id.iv_phone).performClick();
        assertEquals("tel:13800000005", Shadows.shadowOf(activity).getNextStartedActivity().getDataString());

        row(tab(activity, 2), "阳光小区门岗").findViewById(R.id.iv_location).performClick();
        Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(LocationActivity.class.getName(), intent.getComponent().getClassName());
        // The site's coordinates are passed as lat and lon extras, compared to within 1e-9.
        assertEquals(30.751, intent.getDoubleExtra("lat", 0), 1e-9);
        assertEquals(120.781, intent.getDoubleExtra("lon", 0), 1e-9);
        // isGuiji false makes LocationActivity show a single point, not a track.
        assertFalse(intent.getBooleanExtra("isGuiji", false));

        LocationActivity location = Robolectric.buildActivity(LocationActivity.class, intent).setup().get();
        Fragment point = location.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The point fragment's private aMap must hold exactly one marker, placed at the site's
        // position.
        List<Marker> markers = LianfangTest.<AMap>field(point, "aMap").getMapScreenMarkers();
        assertEquals(1, markers.size());
        assertEquals(new LatLng(30.751, 120.781), markers.get(0).getPosition());
    }

    @Test
    public void mapHoldsOneMarkerPerPointAndASwitchedOffCategoryStaysOffAfterRefresh() throws Exception {
        MainActivity activity = openLianfang("13800000002");
        final LianfangMapFragment map = openMap(activity);
        // The live showDatas list is kept and re-read after the toggle and refresh below, so those
        // checks see the fragment's later changes.
        List<JingliData> shown = field(map, "showDatas");
        // All three categories, 0, 1 and 2, are on the map at first.
        assertEquals(new HashSet<Integer>(Arrays.asList(0, 1, 2)), types(shown));
        Set<String> markerIds = new HashSet<String>();
        for (JingliData d : shown) {
            markerIds.add(d.getMapDialogId());
        }
        // Points without a marker id are dropped. The set then matches showDatas in size only if
        // every point has its own distinct marker.
        markerIds.remove(null);
        assertEquals(shown.size(), markerIds.size());

        // Clicking ll_01 in the map's view switches category 2 off, leaving 0 and 1.
        map.getView().findViewById(R.id.ll_01).performClick();
        assertEquals(new HashSet<Integer>(Arrays.asList(0, 1)), types(shown));
        // The title's left button refreshes the map. The switched-off category must still be
        // absent afterwards, and its label stays grey (#999999).
        activity.findViewById(R.id.bt_title_left).performClick();
        assertTrue(TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return !LianfangTest.<List<?>>field(map, "zhandianDatas").isEmpty();
            }
        }));
        assertEquals(new HashSet<Integer>(Arrays.asList(0, 1)), types(shown));
        assertEquals(Color.parseColor("#999999"), ((TextView) map.getView().findViewById(R.id.tv_01)).getCurrentTextColor());
    }

    @Test
    public void markerDialogDialsTheSitePhoneForASite() throws Exception {
        MainActivity activity = openLianfang("13800000002");
        LianfangMapFragment map = openMap(activity);
        activity.findViewById(R.id.ll_jingwushi).performClick();
        String siteMarker = null;
        // Looks up the site's marker id in showDatas, then finds the AMap marker with that id. The
        // last match wins in both loops.
        for (JingliData d : LianfangTest.<List<JingliData>>field(map, "showDatas")) {
            if ("阳光小区门岗".equals(d.getSite_name())) {
                siteMarker = d.getMapDialogId();
            }
        }
        Marker marker = null;
        for (Marker m : LianfangTest.<AMap>field(map, "aMap").getMapScreenMarkers()) {
            if (m.getId().equals(siteMarker)) {
                marker = m;
            }
        }
        assertNotNull(marker);
        // The marker click is called directly. The dialog it opens must show the site name, and
        // ll_loca dials the site phone and closes the dialog.
        map.onMarkerClick(marker);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("阳光小区门岗", ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
        dialog.findViewById(R.id.ll_loca).performClick();
        Intent dial = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13900000021", dial.getDataString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void trackButtonOpensTheUsersTrackForToday() throws Exception {
        MainActivity main = openLianfang("13800000001");
        // 李民警's row shows the track button. Its intent asks for a track (isGuiji true) for user id
        // "2".
        View guijiButton = row(tab(main, 0), "李民警").findViewById(R.id.iv_guiji);
        assertEquals(View.VISIBLE, guijiButton.getVisibility());
        guijiButton.performClick();
        Intent intent = Shadows.shadowOf(main).getNextStartedActivity();
        assertTrue(intent.getBooleanExtra("isGuiji", false));
        assertEquals("2", intent.getStringExtra("userId"));

        ActivityController<LocationActivity> controller = Robolectric.buildActivity(LocationActivity.class, intent).setup();
        final Fragment guiji = controller.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // latLngs2 holds the loaded track points; the list is kept so the loaded check can poll
        // it.
        final List<LatLng> points = field(guiji, "latLngs2");
        Callable<Boolean> loaded = new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !points.isEmpty();
            }
        };
        assertTrue(TestUtil.waitFor(loaded));
        // the seed's four points of today, not the one of 2024-05-01
        assertEquals(4, points.size());
        // The first and fourth of today's points, in the order loaded.
        assertEquals(new LatLng(30.746, 120.772), points.get(0));
        assertEquals(new LatLng(30.754, 120.785), points.get(3));
        // a step the timer posted before a new request cleared the points draws nothing
        Thread.sleep(1500);
        ((GuijiFragment) guiji).requestDatas(null);
        // Waits for the reload; it must again hold exactly four points.
        assertTrue(TestUtil.waitFor(loaded));
        assertEquals(4, points.size());
        controller.destroy();
    }

    @Test
    public void aRecreatedMainScreenShowsOnePageAtEachLevel() throws Exception {
        // Visits the community tab, recreates the activity, then opens the page and tab again.
        TestUtil.waitForStarted(TestUtil.login("13800000001", "123456"));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().findViewById(R.id.ll_lianfang).performClick();
        ShadowLooper.idleMainLooper();
        tab(controller.get(), 1);
        MainActivity activity = controller.recreate().get();
        activity.findViewById(R.id.ll_lianfang).performClick();
        ShadowLooper.idleMainLooper();
        tab(activity, 1);
        // After recreation, each level has exactly one visible fragment: the activity, the parent
        // page and the list holder. Restored copies must not sit alongside new ones.
        assertEquals(1, shown(activity.getSupportFragmentManager()));
        assertEquals(1, shown(parent(activity).getChildFragmentManager()));
        assertEquals(1, shown(LianfangTest.<Fragment>field(parent(activity), "lianfangFragment").getChildFragmentManager()));
    }

    private static int shown(FragmentManager fm) {
        int n = 0;
        // getFragments can hold null entries, so those are skipped along with fragments that are
        // hidden or not added.
        for (Fragment f : fm.getFragments()) {
            if (f != null && f.isAdded() && !f.isHidden()) {
                n++;
            }
        }
        return n;
    }

    private static MainActivity openLianfang(String mobile) throws Exception {
        TestUtil.waitForStarted(TestUtil.login(mobile, "123456"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.ll_lianfang).performClick();
        // Runs what the click posted to the main looper, so the page's fragments exist before
        // tests look for them.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static LianfangParentFragment parent(MainActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof LianfangParentFragment) {
                return (LianfangParentFragment) f;
            }
        }
        // Fails the test if MainActivity has no LianfangParentFragment.
        throw new AssertionError("no 联防 page");
    }

    /** Switches the list to tab index and waits for its first answer; returns its list view. */
    private static ListView tab(MainActivity activity, int index) throws Exception {
        // Tab ids ll_01, ll_02 and ll_03 map to indexes 0, 1 and 2; activity.findViewById returns
        // the first view with that id.
        activity.findViewById(new int[]{R.id.ll_01, R.id.ll_02, R.id.ll_03}[index]).performClick();
        ShadowLooper.idleMainLooper();
        // Follows lianfangFragment to its fragmentPages array and takes the page at index.
        Fragment lianfang = field(parent(activity), "lianfangFragment");
        final Fragment page = LianfangTest.<Fragment[]>field(lianfang, "fragmentPages")[index];
        final ListView lv = (ListView) page.getView().findViewById(R.id.listview);
        assertTrue(TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Done once the list has at least one row beyond its footers.
                return lv.getCount() > lv.getFooterViewsCount();
            }
        }));
        return lv;
    }

    /** Each row as "group/name", the group being the header shown on its group's first row. */
    private static List<String> rows(ListView lv) {
        List<String> out = new ArrayList<String>();
        // group starts empty and carries forward until the next visible header, so a row before
        // any header reads "/name". For example, 李民警 under the 东栅警务室 header becomes "东栅警务室/李民警".
        String group = "";
        for (int i = 0; i < lv.getCount() - lv.getFooterViewsCount(); i++) {
            View row = lv.getAdapter().getView(i, null, lv);
            if (row.findViewById(R.id.ll_title).getVisibility() == View.VISIBLE) {
                group = ((TextView) row.findViewById(R.id.tv_title)).getText().toString();
            }
            out.add(group + "/" + ((TextView) row.findViewById(R.id.tv_name)).getText());
        }
        return out;
    }

    /**
     * Returns the first data row whose tv_name exactly equals name, or fails the test if there is
     * none.
     */
    private static View row(ListView lv, String name) {
        for (int i = 0; i < lv.getCount() - lv.getFooterViewsCount(); i++) {
            View row = lv.getAdapter().getView(i, null, lv);
            if (((TextView) row.findViewById(R.id.tv_name)).getText().toString().equals(name)) {
                return row;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** Switches the 联防 page to its map and waits for the three lists. */
    private static LianfangMapFragment openMap(MainActivity activity) throws Exception {
        // The title's right button switches the 联防 page to its map.
        activity.findViewById(R.id.bt_title_right).performClick();
        ShadowLooper.idleMainLooper();
        final LianfangMapFragment map = field(parent(activity), "lianfangMapFragment");
        assertTrue(TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // A filled zhandianDatas list is the readiness check for the map.
                return !LianfangTest.<List<?>>field(map, "zhandianDatas").isEmpty();
            }
        }));
        return map;
    }

    private static Set<Integer> types(List<JingliData> shown) {
        Set<Integer> out = new HashSet<Integer>();
        for (JingliData d : shown) {
            out.add(d.getType());
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object o, String name) throws Exception {
        // getDeclaredField sees only fields declared on the object's own class, not inherited
        // ones. The unchecked cast fails only where the value is used as the wrong type.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o);
    }
}
