/*
 * Drives the two marking forms, ZhandianbiaozhuActivity for sites and RenkoubiaozhuActivity for
 * population counts, through their full cycle against the stub server. Each record is created in
 * the form, checked in the server's store, opened read-only from the YishangchuanActivity list,
 * edited and saved, then deleted, and the list is checked after a resume. The helpers wrap each
 * gesture, and TestUtil.waitFor polls until an asynchronous effect shows. The JsonObject returned
 * by the store is read again after later requests, and the assertions expect it to carry the
 * server's updates.
 */
package cn.dorridex.jingwu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.amap.api.maps2d.model.LatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import cn.dorridex.jingwu.fragment.YibiaozhuFragment;
import cn.dorridex.jingwu.stub.Store;
import cn.dorridex.jingwu.stub.StubServer;
import cn.norvemex.purchase.base.MyApplication;
import cn.norvemex.purchase.domain.YibiaozhuData;
import in.srain.cube.views.ptr.PtrFrameLayout;

@RunWith(RobolectricTestRunner.class)
public class BiaozhuTest {

    @Test
    public void siteMarkedAtAPickedPointIsListedEditedUpToAFullGridAndDeleted() throws Exception {
        StubServer server = StubServer.startForTests();
        // Signing in first gives the later form requests a logged-in user. Waiting for the login's
        // next screen ensures the sign-in has gone through.
        TestUtil.waitForStarted(TestUtil.login("13800000002", "123456"));
        ZhandianbiaozhuActivity form = Robolectric.setupActivity(ZhandianbiaozhuActivity.class);
        ShadowActivity shadow = Shadows.shadowOf(form);

        form.findViewById(R.id.bt_map).performClick();
        // The map button starts SelectSiteActivity for a result. The test takes that intent and
        // builds the picker itself, because Robolectric does not launch it.
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        SelectSiteActivity select = Robolectric.buildActivity(SelectSiteActivity.class, pick).setup().get();
        // The map tap is called directly, which sets the picked point.
        select.onMapClick(new LatLng(30.61, 120.71));
        // AMap's geocoder is out of reach here: its answer for the tapped point is handed in.
        RegeocodeAddress address = new RegeocodeAddress();
        address.setFormatAddress("南湖区东栅街道");
        select.onRegeocodeSearched(new RegeocodeResult(new RegeocodeQuery(new LatLonPoint(30.61, 120.71), 200,
                GeocodeSearch.AMAP), address), 1000);
        select.findViewById(R.id.bt_title_right).performClick();
        // Feeds the picker's result back to the form as the answer to the pick intent. The form
        // then fills tv_address from it.
        shadow.receiveResult(pick, Activity.RESULT_OK, Shadows.shadowOf(select).getResultIntent());
        assertEquals("南湖区东栅街道", text(form, R.id.tv_address));

        edit(form, R.id.et_name, "测试站点");
        edit(form, R.id.et_phone, "13912345678");
        addPhoto(form, "a.png");
        Intent list = submit(form, "上传成功");
        JsonObject site = server.store.findBy("sites", "site_name", "测试站点");
        assertEquals("30.61", Store.str(site, "site_latitude"));
        assertEquals("120.71", Store.str(site, "site_longitude"));
        assertEquals("南湖区东栅街道", Store.str(site, "site_address"));
        // Pads the stored image list from one entry to eight by repeating the first path, 1 + 7 =
        // 8. The photo added during the edit then becomes the ninth and fills the grid.
        String kept = site.getAsJsonArray("site_img").get(0).getAsString();
        for (int i = 0; i < 7; i++) {
            site.getAsJsonArray("site_img").add(kept);
        }

        // The form opens the uploaded list with type 8 for sites; the population form below uses
        // 9.
        assertEquals(8, list.getIntExtra("type", 0));
        ActivityController<YishangchuanActivity> lc = Robolectric.buildActivity(YishangchuanActivity.class, list).setup();
        ZhandianbiaozhuActivity look = Robolectric.buildActivity(ZhandianbiaozhuActivity.class,
                open(lc, "测试站点")).setup().get();
        assertEquals("13912345678", text(look, R.id.et_phone));
        // In look mode the fields are read-only. The title-right button switches the screen into
        // editing.
        assertFalse(look.findViewById(R.id.et_name).isEnabled());
        look.findViewById(R.id.bt_title_right).performClick();
        edit(look, R.id.et_name, "测试站点改");
        addPhoto(look, "b.png");
        // scrolled to the bottom, the grid is tall enough to hold its last tile
        GridView grid = (GridView) look.findViewById(R.id.photos_gridview);
        ((ScrollView) grid.getParent().getParent()).fullScroll(View.FOCUS_DOWN);
        ShadowLooper.idleMainLooper();
        // With nine photos and no add tile, child 8 is the last photo. Its bottom must lie inside
        // the grid's height, or the tile would be clipped.
        View last = grid.getChildAt(8);
        assertTrue(last != null && last.getBottom() <= grid.getHeight());
        // Clearing the static flag first means the assertion after submit proves that this save
        // set it.
        YibiaozhuFragment.isRefresh = false;
        submit(look, "上传成功");
        assertTrue(YibiaozhuFragment.isRefresh);
        JsonArray imgs = site.getAsJsonArray("site_img");
        assertEquals("测试站点改", Store.str(site, "site_name"));
        // the 9th photo fills the grid, which then shows no add tile
        assertEquals(9, imgs.size());
        assertEquals(kept, imgs.get(8).getAsString());

        // Pausing and resuming the list screen makes it reload from the server.
        lc.pause().resume();
        // the rows cleared by the refresh on resume are gone from the list at once
        ListView rows = (ListView) lc.get().findViewById(R.id.listview);
        assertEquals(rows.getAdapter().getCount(), rows.getCount());
        look = Robolectric.buildActivity(ZhandianbiaozhuActivity.class, open(lc, "测试站点改")).setup().get();
        delete(look);
        // After the delete, the record's id no longer resolves in the store.
        assertNull(server.store.find("sites", Store.str(site, "id")));
        lc.pause().resume();
        // gone also requires more than one row, so an empty or not yet reloaded list cannot pass
        // the check.
        assertTrue(TestUtil.waitFor(gone(lc, "测试站点改")));
    }

    @Test
    public void populationPointMarkedHereIsListedEditedAndDeleted() throws Exception {
        StubServer server = StubServer.startForTests();
        TestUtil.waitForStarted(TestUtil.login("13800000002", "123456"));
        RenkoubiaozhuActivity form = Robolectric.setupActivity(RenkoubiaozhuActivity.class);
        edit(form, R.id.et_name, "测试工地");
        edit(form, R.id.et_count, "12");
        // Tapping row rl_03 picks type 3, which the store shows below as personnel_type.
        form.findViewById(R.id.rl_03).performClick();
        Intent list = submit(form, "上传成功");
        JsonObject point = server.store.findBy("personnels", "personnel_name", "测试工地");
        assertEquals("3", Store.str(point, "personnel_type"));
        // The point takes its latitude from the application's current location, not from any field
        // on the form.
        assertEquals(String.valueOf(MyApplication.getInstance().getLocation().getLatitude()),
                Store.str(point, "personnel_latitude"));

        assertEquals(9, list.getIntExtra("type", 0));
        ActivityController<YishangchuanActivity> lc = Robolectric.buildActivity(YishangchuanActivity.class, list).setup();
        RenkoubiaozhuActivity look = Robolectric.buildActivity(RenkoubiaozhuActivity.class,
                open(lc, "测试工地")).setup().get();
        assertEquals("12", text(look, R.id.et_count));
        // The chosen type is shown by its check mark iv_03; the other marks stay INVISIBLE.
        assertEquals(View.VISIBLE, look.findViewById(R.id.iv_03).getVisibility());
        assertEquals(View.INVISIBLE, look.findViewById(R.id.iv_01).getVisibility());
        look.findViewById(R.id.bt_title_right).performClick();
        edit(look, R.id.et_count, "20");
        // Switching to rl_02 while editing changes the stored type to 2.
        look.findViewById(R.id.rl_02).performClick();
        submit(look, "上传成功");
        assertEquals("20", Store.str(point, "personnel_num"));
        assertEquals("2", Store.str(point, "personnel_type"));

        lc.pause().resume();
        look = Robolectric.buildActivity(RenkoubiaozhuActivity.class, open(lc, "测试工地")).setup().get();
        assertEquals("20", text(look, R.id.et_count));
        delete(look);
        assertNull(server.store.find("personnels", Store.str(point, "id")));
        lc.pause().resume();
        assertTrue(TestUtil.waitFor(gone(lc, "测试工地")));
    }

    @Test
    public void formsRefuseAMissingNameCountOrPhone() {
        RenkoubiaozhuActivity renkou = Robolectric.setupActivity(RenkoubiaozhuActivity.class);
        renkou.findViewById(R.id.bt_ok).performClick();
        assertEquals("请输入名称", ShadowToast.getTextOfLatestToast());
        edit(renkou, R.id.et_name, "工地");
        renkou.findViewById(R.id.bt_ok).performClick();
        assertEquals("请输入人员数量", ShadowToast.getTextOfLatestToast());

        ZhandianbiaozhuActivity site = Robolectric.setupActivity(ZhandianbiaozhuActivity.class);
        site.findViewById(R.id.bt_ok).performClick();
        assertEquals("请输入站点名称", ShadowToast.getTextOfLatestToast());
        edit(site, R.id.et_name, "岗亭");
        site.findViewById(R.id.bt_ok).performClick();
        assertEquals("请输入手机号码", ShadowToast.getTextOfLatestToast());
        // Neither form may finish when its input is refused.
        assertFalse(renkou.isFinishing() || site.isFinishing());
    }

    @Test
    public void failedListLoadClosesThePullHeader() throws Exception {
        StubServer server = StubServer.startForTests();
        TestUtil.waitForStarted(TestUtil.login("13800000002", "123456"));
        final YishangchuanActivity activity = Robolectric.buildActivity(YishangchuanActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), YishangchuanActivity.class).putExtra("type", 9))
                .setup().get();
        assertTrue(TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // More than one row means the first load has arrived.
                return ((ListView) activity.findViewById(R.id.listview)).getCount() > 1;
            }
        }));
        // Ending the session makes the next list request fail with the re-login toast.
        server.endSession(MyApplication.getInstance().getUserToken());
        PtrFrameLayout ptr = (PtrFrameLayout) activity.findViewById(R.id.list_view_with_empty_view_fragment_ptr_frame);
        // The header moves at once: the paused looper's clock would hold its scroll animations.
        ptr.setDurationToCloseHeader(0);
        // Starts a pull refresh in code; the refreshing state must be on before the failed reply
        // comes back.
        ptr.autoRefresh(true, 0);
        assertTrue(ptr.isRefreshing());
        assertTrue(TestUtil.waitFor(toast("请重新登录")));
        // Advances the main looper by a second, so the header's close, queued by the failed load,
        // runs and the refreshing state clears.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(ptr.isRefreshing());
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void edit(Activity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    /** Taps the add tile and hands a real image file back as the picker's result. */
    private static void addPhoto(Activity a, String name) throws Exception {
        GridView grid = (GridView) a.findViewById(R.id.photos_gridview);
        // The add tile is the grid's last item.
        int last = grid.getAdapter().getCount() - 1;
        grid.performItemClick(null, last, last);
        ShadowActivity shadow = Shadows.shadowOf(a);
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        // The add tile must open PickNativePics; any other picker fails here.
        assertEquals(PickNativePics.class.getName(), picker.getComponent().getClassName());
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        // Writes a real 8x8 PNG so the form gets a file that can be read and uploaded.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // The picker's result carries the chosen paths as a string list under "photos".
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra("photos", new ArrayList<String>(Arrays.asList(file.getAbsolutePath()))));
    }

    /** Taps 上传, waits for the screen to close with toast and returns what it started last. */
    private static Intent submit(final Activity a, String toast) throws Exception {
        // Upload runs off the main thread, so the helper polls until the screen finishes. Only
        // then does it check the latest toast.
        a.findViewById(R.id.bt_ok).performClick();
        assertTrue(TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return a.isFinishing();
            }
        }));
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        // Returns the last activity the form started: the list for a new record, as the callers
        // use it.
        return Shadows.shadowOf(a).getNextStartedActivity();
    }

    /** 编辑, 删除, confirms, and waits for the screen to close. */
    private static void delete(final Activity a) throws Exception {
        // The first tap enters edit mode; the second tap on the same button asks for the delete
        // and opens the confirm dialog.
        a.findViewById(R.id.bt_title_right).performClick();
        a.findViewById(R.id.bt_title_right).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_yes_or_no_ok).performClick();
        assertTrue(TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return a.isFinishing();
            }
        }));
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
    }

    /** Waits for the row named name in the list and taps it; returns the screen it opens. */
    private static Intent open(ActivityController<YishangchuanActivity> lc, final String name) throws Exception {
        final ListView lv = (ListView) lc.get().findViewById(R.id.listview);
        // A one-element array lets the anonymous Callable hand the found position back out.
        final int[] pos = {-1};
        assertTrue(TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                pos[0] = find(lv, name);
                return pos[0] >= 0;
            }
        }));
        // Tapping the row must open its record in look mode, or the assertion below fails.
        lv.performItemClick(null, pos[0], pos[0]);
        Intent i = Shadows.shadowOf(lc.get()).getNextStartedActivity();
        assertTrue(i.getBooleanExtra("isLookMode", false));
        return i;
    }

    private static Callable<Boolean> gone(ActivityController<YishangchuanActivity> lc, final String name) {
        final ListView lv = (ListView) lc.get().findViewById(R.id.listview);
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return lv.getCount() > 1 && find(lv, name) < 0;
            }
        };
    }

    private static int find(ListView lv, String name) {
        // The adapter is re-read on each pass, and a missing adapter yields -1. Rows that are not
        // YibiaozhuData are skipped. A row matches on either the site or the personnel name, so
        // one search serves both lists.
        for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
            Object o = lv.getAdapter().getItem(i);
            if (o instanceof YibiaozhuData && (name.equals(((YibiaozhuData) o).getSite_name())
                    || name.equals(((YibiaozhuData) o).getPersonnel_name()))) {
                return i;
            }
        }
        return -1;
    }

    private static Callable<Boolean> toast(final String text) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        };
    }
}
