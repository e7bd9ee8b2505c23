/*
 * Drives the foreign-resident registration and volunteer-police screens end to end against a stub
 * server, tapping real views and checking both the UI and the server's stored JSON records. Each
 * test copies a seed record under a fresh name, opens it from the list screen through `open` or
 * `review`, works the wheel pickers through `picker`, `day` and `ok`, and submits. Because the
 * list and detail screens are built separately, the helpers take each started Intent and build the
 * next screen from it by hand. Loading is asynchronous, so every check on list rows, dialogs or
 * closing screens goes through `TestUtil.waitFor` polling.
 */
package cn.dorridex.jingwu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.dorridex.jingwu.fragment.YijinghuodongFragment;
import cn.dorridex.jingwu.stub.StubServer;
import cn.norvemex.purchase.domain.WaijidengjiData;
import cn.norvemex.purchase.domain.Yijinghuodong;
import cn.norvemex.purchase.utils.Base64;
import cn.norvemex.purchase.widget.PickerView;

/** 外籍登记 (appointments, handling) and 南湖义警 (application review, activities). */
@RunWith(RobolectricTestRunner.class)
public class WaijiYijingTest {
    /**
     * Started again before every test, so records a test inserts or changes do not leak into the
     * next test.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // The mounted external-storage state lets the screens write photo files under the public
        // DCIM folder.
        server = StubServer.startForTests();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The tests need a logged-in user; the login is finished before any screen is built.
        TestUtil.waitForStarted(TestUtil.login("13800000002", "123456"));
    }

    @Test
    public void appointmentIsMadeThenChanged() throws Exception {
        // Copies the seed under a new name, so the seed record stays unchanged and the row can be
        // found by name.
        String id = copy("foreigners", "1", "Appoint One");
        WaijidengjiActivity list = Robolectric.buildActivity(WaijidengjiActivity.class).setup().get();
        WaijidengjiDetailActivity detail = open(list, "Appoint One", WaijidengjiDetailActivity.class);
        assertEquals("预约上门时间", text(detail, R.id.bt_ok));
        // Tapping the bottom bar shows the handling panel with the time row and submit button.
        detail.findViewById(R.id.view_bootom).performClick();
        // Computed before the wheel opens: accepting the wheel's default selection should give
        // today at the next half-hour slot.
        String slot = today() + " " + nextSlot();
        detail.findViewById(R.id.rela_time).performClick();
        ok(ShadowDialog.getLatestDialog());
        assertEquals(slot, text(detail, R.id.tv_chuli_yuyue_time));
        detail.findViewById(R.id.bt_handle).performClick();
        waitFinishing(detail);
        assertEquals("已提交预约时间", ShadowToast.getTextOfLatestToast());
        // Reads the stored object; the second submission is checked through this same reference,
        // so the test expects the store to update this object in place.
        JsonObject rec = server.store.find("foreigners", id);
        assertEquals("3", rec.get("status").getAsString());
        assertEquals("1", rec.get("member_status").getAsString());
        assertEquals(slot, rec.get("appointment_time").getAsString());
        assertEquals("李民警", rec.get("appointment_user").getAsString());

        // The record now has status 3, so it is listed under this tab, not the first one.
        list.findViewById(R.id.ll_03).performClick();
        detail = open(list, "Appoint One", WaijidengjiDetailActivity.class);
        assertEquals("修改上门时间", text(detail, R.id.bt_ok));
        assertEquals("对方未确认", text(detail, R.id.tv_status));
        assertEquals(slot, text(detail, R.id.tv_chuli_yuyue_time));
        detail.findViewById(R.id.view_bootom).performClick();
        detail.findViewById(R.id.rela_time).performClick();
        // Date index 1 is tomorrow, since index 0 is today, as `day` and the assertion below show.
        Dialog wheel = ShadowDialog.getLatestDialog();
        ((PickerView) wheel.findViewById(R.id.date_pick_view)).setSelected(1);
        ((PickerView) wheel.findViewById(R.id.time_pick_view)).setSelected("10:30");
        ok(wheel);
        ((TextView) detail.findViewById(R.id.et_phone)).setText("1390000");
        // The 7-digit number is refused with a toast, and the screen stays open.
        detail.findViewById(R.id.bt_handle).performClick();
        assertEquals("请输入合理的电话", ShadowToast.getTextOfLatestToast());
        ((TextView) detail.findViewById(R.id.et_phone)).setText("13900000999");
        detail.findViewById(R.id.bt_handle).performClick();
        waitFinishing(detail);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        // The expected value is rebuilt the same way: tomorrow's date plus the chosen 10:30 time.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(tomorrow.getTime()) + " 10:30",
                rec.get("appointment_time").getAsString());
        assertEquals("13900000999", rec.get("appointment_user_phone").getAsString());
    }

    @Test
    public void handlingClosesTheRecordIntoTheHandledTab() throws Exception {
        String id = copy("foreigners", "3", "Handle One");
        // The controller is kept so the list can be paused and resumed later, which reloads its
        // tab.
        ActivityController<WaijidengjiActivity> controller = Robolectric.buildActivity(WaijidengjiActivity.class).setup();
        WaijidengjiActivity list = controller.get();
        list.findViewById(R.id.ll_03).performClick();
        WaijidengjiDetailActivity detail = open(list, "Handle One", WaijidengjiDetailActivity.class);
        assertEquals("已处理", text(detail, R.id.bt_ok));
        // For a status-3 record the bottom bar shows the second panel, the handling one, not the
        // appointment panel.
        detail.findViewById(R.id.view_bootom).performClick();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.view_handle2).getVisibility());
        detail.findViewById(R.id.rela_time2).performClick();
        ok(ShadowDialog.getLatestDialog());
        assertEquals("3个工作日后", text(detail, R.id.tv_chuli_yuyue_time2));

        // The station wheel is loaded from the server; selecting index 1 and confirming should
        // also change the room list loaded next.
        Dialog stations = picker(detail, R.id.rela_paichusuo);
        ((PickerView) stations.findViewById(R.id.pick_view)).setSelected(1);
        ok(stations);
        // Reopening and confirming with no change must keep the earlier station and close the
        // dialog.
        Dialog again = picker(detail, R.id.rela_paichusuo);
        ok(again);
        assertFalse(again.isShowing());
        assertEquals("城西派出所", text(detail, R.id.tv_paichusuo));
        // Accepts the first room the server offers for the chosen station; its id comes back as
        // handle_room_id 3.
        ok(picker(detail, R.id.rela_jingwushi));
        assertEquals("北港警务室", text(detail, R.id.tv_jingwushi));
        detail.findViewById(R.id.bt_handle2).performClick();
        waitFinishing(detail);
        assertEquals("完成处理", ShadowToast.getTextOfLatestToast());
        JsonObject rec = server.store.find("foreigners", id);
        assertEquals("1", rec.get("status").getAsString());
        assertEquals("3", rec.get("handle_room_id").getAsString());

        // Pausing and resuming reloads the tab, so the handled record must disappear from the
        // pending list before it is found under the handled tab.
        controller.pause().resume();
        waitFor(list, "Handle One", false);
        list.findViewById(R.id.ll_04).performClick();
        detail = open(list, "Handle One", WaijidengjiDetailActivity.class);
        // Handled records are read-only: the action bar is gone and the handler's name and phone
        // are shown.
        assertEquals(View.GONE, detail.findViewById(R.id.view_bootom).getVisibility());
        assertEquals("李民警-13800000002", text(detail, R.id.tv_chuli_name));
    }

    @Test
    public void applicationsAreApprovedAndRejected() throws Exception {
        // Two copies of one application seed: one goes through approval and the other through
        // rejection.
        String approved = copy("obligations", "1", "Approve Me");
        String rejected = copy("obligations", "1", "Reject Me");
        NanhuyijingActivity nanhu = Robolectric.buildActivity(NanhuyijingActivity.class).setup().get();
        // Id "0" has no record, so the detail has no phone number; tapping either call control
        // must start nothing.
        YijingshenheDetailActivity failed = Robolectric.buildActivity(YijingshenheDetailActivity.class,
                new Intent().putExtra("id", "0")).setup().get();
        failed.findViewById(R.id.iv_call).performClick();
        failed.findViewById(R.id.tv_phone).performClick();
        assertNull(Shadows.shadowOf(failed).getNextStartedActivity());
        YijingshenheDetailActivity detail = review(nanhu, "Approve Me");
        assertEquals("正在进行", text(detail, R.id.tv_act_state));
        // With a loaded record, tapping the number starts a dial Intent carrying a tel: URI.
        detail.findViewById(R.id.tv_phone).performClick();
        assertEquals("tel:13900000201", Shadows.shadowOf(detail).getNextStartedActivity().getData().toString());
        // Selects the approve choice; submitting without a remark is refused before any request is
        // sent.
        detail.findViewById(R.id.tv_ok).performClick();
        detail.findViewById(R.id.bt_handle).performClick();
        assertEquals("请输入备注", ShadowToast.getTextOfLatestToast());
        ((TextView) detail.findViewById(R.id.et_beizhu)).setText("符合条件");
        // Approvals carry a photo; the reviewed detail later shows it as the grid's single item.
        addPhoto(detail);
        detail.findViewById(R.id.bt_handle).performClick();
        waitFinishing(detail);
        assertEquals("完成审核", ShadowToast.getTextOfLatestToast());

        detail = review(nanhu, "Reject Me");
        // Selects the reject choice; a remark is still needed, so one is typed before submitting.
        detail.findViewById(R.id.tv_cancel).performClick();
        ((TextView) detail.findViewById(R.id.et_beizhu)).setText("名额已满");
        detail.findViewById(R.id.bt_handle).performClick();
        waitFinishing(detail);
        assertEquals("驳回完成", ShadowToast.getTextOfLatestToast());
        // Rejection stores status 3 and approval stores status 1.
        assertEquals("3", server.store.find("obligations", rejected).get("status").getAsString());
        assertEquals("1", server.store.find("obligations", approved).get("status").getAsString());

        // The reviewed tab lists both records; waiting for one row means the tab has loaded.
        nanhu.findViewById(R.id.ll_02).performClick();
        waitFor(nanhu, "Reject Me", true);
        detail = review(nanhu, "Approve Me");
        assertEquals(View.GONE, detail.findViewById(R.id.view_bootom).getVisibility());
        assertEquals("符合条件", text(detail, R.id.tv_remark));
        assertEquals(1, ((GridView) detail.findViewById(R.id.listview)).getAdapter().getCount());
    }

    @Test
    public void activityIsCreatedAfterItsChecks() throws Exception {
        // The controller is kept so the screen can be resumed after the new activity is saved.
        ActivityController<NanhuyijingActivity> controller = Robolectric.buildActivity(NanhuyijingActivity.class).setup();
        NanhuyijingActivity nanhu = controller.get();
        nanhu.findViewById(R.id.ll_03).performClick();
        waitFor(nanhu, "南湖景区巡逻", true);
        // The button on the visible activities page starts the creation screen; the Intent is
        // taken from the shadow and built here.
        visible(nanhu).findViewById(R.id.bt_ok).performClick();
        BuildActivity build = Robolectric.buildActivity(BuildActivity.class,
                Shadows.shadowOf(nanhu).getNextStartedActivity()).setup().get();
        // Submitting first with nothing picked shows the station prompt, so the station check runs
        // before any other field check.
        build.findViewById(R.id.bt_title_right).performClick();
        assertEquals("请选择所在派出所", ShadowToast.getTextOfLatestToast());
        // Default station, then default room; the room picker loads only after a station is set.
        ok(picker(build, R.id.rela_paichusuo));
        ok(picker(build, R.id.rela_jingwushi));
        // Date index 0 with the default time gives today at the next half-hour slot.
        day(build, R.id.rela_start_time, 0);
        assertEquals(today() + " " + nextSlot(), text(build, R.id.tv_start_time));
        // Start two days ahead and end one day ahead, so start is later than end and the submit is
        // refused with a toast.
        day(build, R.id.rela_start_time, 2);
        day(build, R.id.rela_end_time, 1);
        build.findViewById(R.id.bt_title_right).performClick();
        assertEquals("开始时间不得晚于结束时间", ShadowToast.getTextOfLatestToast());
        // An end three days ahead is later than the start, so the next submit passes the time
        // check.
        day(build, R.id.rela_end_time, 3);
        ((TextView) build.findViewById(R.id.et_name)).setText("植树活动");
        ((TextView) build.findViewById(R.id.et_content)).setText("社区植树");
        ((TextView) build.findViewById(R.id.et_number)).setText("8");
        ((TextView) build.findViewById(R.id.et_address)).setText("南湖公园");
        addPhoto(build);
        build.findViewById(R.id.bt_title_right).performClick();
        waitFinishing(build);
        assertEquals("新建活动成功", ShadowToast.getTextOfLatestToast());
        // The static flag tells the activities list to reload when it is shown again.
        assertTrue(YijinghuodongFragment.isRefresh);
        // Found by name because the server assigns the id; the room name comes from the default
        // room picked above.
        JsonObject rec = server.store.findBy("activities", "name", "植树活动");
        assertEquals("东栅警务室", rec.get("room_name").getAsString());
        assertEquals(1, rec.getAsJsonArray("img").size());

        controller.pause().resume();
        waitFor(nanhu, "植树活动", true);
    }

    @Test
    public void activityRowAndDetailShowStatusAndImages() throws Exception {
        // Gives the copy two stored images, so the detail grid must list both in order.
        String id = copy("activities", "1", "Show Images");
        JsonArray img = new JsonArray();
        // Each call stores one small JPEG and returns the value kept in the record; the grid later
        // shows that same value.
        img.add(server.saveMedia(jpeg(), ".jpg"));
        img.add(server.saveMedia(jpeg(), ".jpg"));
        server.store.find("activities", id).add("img", img);
        NanhuyijingActivity nanhu = Robolectric.buildActivity(NanhuyijingActivity.class).setup().get();
        nanhu.findViewById(R.id.ll_03).performClick();
        ListView lv = waitFor(nanhu, "Show Images", true);
        int row = position(lv, "Show Images");
        // Builds a row view straight from the adapter to read its status label and colour.
        TextView status = (TextView) lv.getAdapter().getView(row, null, lv).findViewById(R.id.tv_status);
        assertEquals("进行中", status.getText().toString());
        assertEquals(Color.parseColor("#006de3"), status.getCurrentTextColor());
        // The row id is passed as the position; only the started Intent is checked.
        lv.performItemClick(null, row, row);
        YijinghuodongActivity detail = Robolectric.buildActivity(YijinghuodongActivity.class,
                Shadows.shadowOf(nanhu).getNextStartedActivity()).setup().get();
        // Shown as joined count over the limit, here 0 of 10.
        assertEquals("0/10", text(detail, R.id.tv_number));
        assertEquals("南湖派出所-东栅警务室", text(detail, R.id.tv_address));
        GridView grid = (GridView) detail.findViewById(R.id.photos_gridview);
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals(img.get(1).getAsString(), grid.getAdapter().getItem(1));
    }

    /**
     * Deep copy, so the seed record stays unchanged; without the id the store assigns a new one,
     * which is returned.
     */
    private String copy(String collection, String seedId, String name) {
        JsonObject rec = server.store.find(collection, seedId).deepCopy();
        rec.remove("id");
        rec.addProperty("name", name);
        return server.store.insert(collection, rec).get("id").getAsString();
    }

    /**
     * Opens a review detail from the shown tab and waits until its title has loaded, since the
     * record comes in asynchronously.
     */
    private static YijingshenheDetailActivity review(Activity nanhu, String name) throws Exception {
        final YijingshenheDetailActivity detail = open(nanhu, name, YijingshenheDetailActivity.class);
        assertTrue(TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(detail, R.id.tv_act_title).length() > 0;
            }
        }));
        return detail;
    }

    /** Waits for the row named name in the shown tab, taps it and starts the screen it opens. */
    private static <T extends Activity> T open(Activity list, String name, Class<T> cls) throws Exception {
        // Waits for the row because the tab's list loads asynchronously; the position is found by
        // name, not assumed.
        ListView lv = waitFor(list, name, true);
        int row = position(lv, name);
        lv.performItemClick(null, row, row);
        Intent intent = Shadows.shadowOf(list).getNextStartedActivity();
        // Fails at once if the row starts the wrong screen, before it is built.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Waits until the shown tab's list has (or lacks) a row named name, and returns that list. */
    private static ListView waitFor(final Activity host, final String name, final boolean present) throws Exception {
        // Polls until the visible page exists and the row's presence matches the wanted state; a
        // hidden tab's list is never searched.
        assertTrue(TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View page = visible(host);
                return page != null && (position((ListView) page.findViewById(R.id.listview), name) >= 0) == present;
            }
        }));
        return (ListView) visible(host).findViewById(R.id.listview);
    }

    /**
     * Returns the first visible child of the fragment container, which is the shown tab, or null
     * when none is visible yet.
     */
    private static View visible(Activity host) {
        ViewGroup container = (ViewGroup) host.findViewById(R.id.fragment_container);
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i).getVisibility() == View.VISIBLE) {
                return container.getChildAt(i);
            }
        }
        return null;
    }

    private static int position(ListView lv, String name) {
        // A null adapter, because the list has not loaded yet, ends the loop at once and gives -1.
        for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
            Object item = lv.getAdapter().getItem(i);
            // Rows hold either registration data or volunteer activities; both are matched by
            // name, and any other item type never matches.
            if (item instanceof WaijidengjiData && name.equals(((WaijidengjiData) item).getName())
                    || item instanceof Yijinghuodong && name.equals(((Yijinghuodong) item).getName())) {
                return i;
            }
        }
        return -1;
    }

    /** Taps a picker row and waits for its (newly loaded) wheel dialog, not the progress dialog. */
    private static Dialog picker(Activity activity, int rowId) throws Exception {
        // Remembered so an older wheel still returned by the shadow is not mistaken for the new
        // one.
        final Dialog before = ShadowDialog.getLatestDialog();
        activity.findViewById(rowId).performClick();
        assertTrue(TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                // Only a new, showing dialog with the wheel OK button counts, which leaves out any
                // progress dialog shown while the choices load.
                return d != before && d.isShowing() && d.findViewById(R.id.btn_wheel_view_ok) != null;
            }
        }));
        return ShadowDialog.getLatestDialog();
    }

    /** Picks the date index days from today in the date and time wheel. */
    private static void day(Activity activity, int rowId, int days) throws Exception {
        // Only the date wheel is moved; the time stays at the wheel's default.
        Dialog wheel = picker(activity, rowId);
        ((PickerView) wheel.findViewById(R.id.date_pick_view)).setSelected(days);
        ok(wheel);
    }

    /**
     * Confirms the wheel's current selection; a null dialog fails here, not with a
     * NullPointerException.
     */
    private static void ok(Dialog dialog) {
        assertNotNull(dialog);
        dialog.findViewById(R.id.btn_wheel_view_ok).performClick();
    }

    /** Taps the photo grid's add tile and answers the picker with a real image file. */
    private static void addPhoto(Activity activity) throws Exception {
        ((GridView) activity.findViewById(R.id.photos_gridview)).performItemClick(null, 0, 0);
        ShadowActivity shadow = Shadows.shadowOf(activity);
        // The file must really exist with image bytes, since the screen reads the returned path.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "yj.jpg");
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        // Flag 0 is the default Base64 mode, decoding what `jpeg` encoded.
        out.write(android.util.Base64.decode(jpeg(), 0));
        out.close();
        // Answers the activity started for a result, as if the gallery returned this one path
        // under the "photos" key.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra("photos", new ArrayList<String>(Arrays.asList(file.getAbsolutePath()))));
    }

    /**
     * Builds a 4x4 bitmap, compresses it to JPEG at quality 90 and encodes the bytes with the
     * app's Base64 helper.
     */
    private static String jpeg() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return Base64.encode(out.toByteArray());
    }

    /**
     * Submitting closes the screen after the server replies, so finishing is the sign that the
     * request completed.
     */
    private static void waitFinishing(final Activity activity) throws Exception {
        assertTrue(TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        }));
    }

    /**
     * Casts to TextView, so the id must name a TextView or a subclass.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Same date format as the stored appointment and activity times.
     */
    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    /** The next half-hour slot after now, as the appointment wheel offers it for today. */
    private static String nextSlot() {
        // Adding 30 minutes and then rounding the minute down to 0 or 30 gives the next slot:
        // 14:10 becomes 14:40 and then 14:30; 14:40 becomes 15:10 and then 15:00.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, 30);
        c.set(Calendar.MINUTE, c.get(Calendar.MINUTE) < 30 ? 0 : 30);
        return new SimpleDateFormat("HH:mm").format(c.getTime());
    }
}
