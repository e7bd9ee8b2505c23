/*
 * Robolectric tests drive JingqingActivity's waiting and handled lists and the detail screens they
 * open, against an in-process StubServer. setUp logs in before any screen is built. Every record a
 * test adds goes through insert or onto inserted, so tearDown removes it before the next test.
 * Helpers build each screen with the extras it reads: type and title for the list, data and isWait
 * for a record, id and isWait for an alarm. Loads, dialogs and finishes happen asynchronously, so
 * each check polls through TestUtil.waitFor instead of asserting at once.
 */
package cn.dorridex.jingwu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import cn.dorridex.jingwu.fragment.JingqingFragment;
import cn.dorridex.jingwu.stub.StubServer;
import cn.norvemex.purchase.domain.JingqingData;
import cn.norvemex.purchase.utils.FileUtils;

@RunWith(RobolectricTestRunner.class)
public class JingqingActivityTest {

    /**
     * Started fresh for each test; its store is read and changed directly by the tests and by the
     * screens through their requests.
     */
    private StubServer server;
    /**
     * Each entry is {collection, id}. insert adds one and so does the copied alarm, so tearDown
     * can delete exactly these records.
     */
    private final List<String[]> inserted = new ArrayList<String[]>();

    @Before
    public void setUp() throws Exception {
        server = StubServer.startForTests();
        // The login has to complete before any test builds a screen, so waitForStarted blocks
        // until it has.
        TestUtil.waitForStarted(TestUtil.login("13800000001", "123456"));
    }

    @After
    public void tearDown() {
        // @After runs even when a test fails, so records added by a failing test are still
        // deleted.
        for (String[] rec : inserted) {
            server.store.delete(rec[0], rec[1]);
        }
    }

    @Test
    public void eachTypeListsWaitingAndHandledRecordsAndOpensItsDetail() throws Exception {
        // The four arrays are parallel. Index i pairs a type with its seeded waiting name, handled
        // name and detail class; for example, i = 0 pairs type 1 with 刘女士, 孙先生 and
        // JingqingDetailActivity.
        int[] types = {1, 3, 4, 11, 7, 13, 14, 15};
        String[] waiting = {"刘女士", "吴师傅", "褚先生", "冯先生", "周协警", "南湖五金厂", "阳光小区 3幢201", "南湖旅馆"};
        String[] handled = {"孙先生", "郑阿姨", "卫女士", "陈女士", "张所长", "东栅餐饮店", "幸福家园 5幢302", "东栅客栈"};
        Class<?>[] details = {JingqingDetailActivity.class, DanweiYuanGongDengjiDetailActivity.class,
                WuzhengDetailActivity.class, ZukeDengjiDetailActivity.class, ZhucheShenheDetailActivity.class,
                QiyerenzhengDetailActivity.class, FangdongrenzhengDetailActivity.class, BinguanrenzhengDetailActivity.class};
        for (int i = 0; i < types.length; i++) {
            JingqingActivity activity = open(types[i]).get();
            // open passes "title" + type as the title extra, so the header must echo it, e.g.
            // "title13".
            assertEquals("title" + types[i], text(activity, R.id.title_name));
            ListView list = list(activity, 0, 1);
            View row = row(list, 0);
            assertEquals(waiting[i], text(row, R.id.tv_name));
            assertEquals("待处理", text(row, R.id.tv_status));
            // Only type 1 rows show the tv_red mark; every other type hides it with GONE.
            assertEquals(types[i] == 1 ? View.VISIBLE : View.GONE, row.findViewById(R.id.tv_red).getVisibility());
            list.performItemClick(null, 0, 0);
            // The click starts no activity inside the test; the intent is only recorded, so its
            // target class and its isWait extra are read from the shadow.
            Intent detail = Shadows.shadowOf(activity).getNextStartedActivity();
            assertEquals(details[i].getName(), detail.getComponent().getClassName());
            assertTrue(detail.getBooleanExtra("isWait", false));

            // ll_02 switches to the handled tab. Its list is child 1 of fragment_container, and
            // the waiting list at child 0 must then be GONE.
            activity.findViewById(R.id.ll_02).performClick();
            row = row(list(activity, 1, 1), 0);
            assertEquals(handled[i], text(row, R.id.tv_name));
            assertEquals("已处理", text(row, R.id.tv_status));
            assertEquals(View.GONE, ((ViewGroup) activity.findViewById(R.id.fragment_container)).getChildAt(0).getVisibility());
        }
    }

    @Test
    public void approveAndRejectMoveRecordsFromWaitingToHandled() throws Exception {
        // insert gives both records status "2", so both land in the waiting list. Only the first
        // has a phone, for the dial check.
        insert("hotelcerts", "name", "甲宾馆", "phone", "13900000091");
        insert("hotelcerts", "name", "乙宾馆");
        ActivityController<JingqingActivity> controller = open(15);
        JingqingActivity activity = controller.get();
        // Waiting for at least 3 rows ensures the two new hotels have loaded alongside the seeded
        // one.
        final ListView waiting = list(activity, 0, 3);

        BinguanrenzhengDetailActivity agree = detail(activity, waiting, "甲宾馆", BinguanrenzhengDetailActivity.class);
        agree.findViewById(R.id.iv_call).performClick();
        // The call button dials the record's phone as a tel: URI.
        assertEquals("tel:13900000091", Shadows.shadowOf(agree).getNextStartedActivity().getData().toString());
        agree.findViewById(R.id.tv_ok).performClick();
        waitFinishing(agree);
        assertEquals("完成审核", ShadowToast.getTextOfLatestToast());

        BinguanrenzhengDetailActivity reject = detail(activity, waiting, "乙宾馆", BinguanrenzhengDetailActivity.class);
        reject.findViewById(R.id.tv_cancel).performClick();
        // Rejecting first asks for confirmation; tv_yes_or_no_ok confirms it, and only then does
        // the reject request go out.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_yes_or_no_ok).performClick();
        waitFinishing(reject);
        assertEquals("驳回完成", ShadowToast.getTextOfLatestToast());

        // Pausing and resuming the list screen makes it refresh, after which both reviewed hotels
        // must leave the waiting list.
        controller.pause().resume();
        assertTrue(TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return position(waiting, "甲宾馆") < 0 && position(waiting, "乙宾馆") < 0;
            }
        }));
        activity.findViewById(R.id.ll_02).performClick();
        ListView handled = list(activity, 1, 3);
        assertEquals("已处理", text(row(handled, position(handled, "甲宾馆")), R.id.tv_status));
        // An approved record is labelled 已处理 in the handled list, and a rejected one 已驳回.
        assertEquals("已驳回", text(row(handled, position(handled, "乙宾馆")), R.id.tv_status));
    }

    @Test
    public void approvedRegistrationCanLogInAndRejectedCannot() throws Exception {
        // The status check on no below reads this same object back, so the test expects the store
        // to update the inserted record itself.
        JsonObject ok = insert("users", "mobile", "13811110001", "login_pwd", "123456", "nickname", "新协警",
                "level", "3", "level_name", "协辅警", "room_name", "东栅警务室");
        JsonObject no = insert("users", "mobile", "13811110002", "login_pwd", "123456", "nickname", "新保安",
                "level", "5", "level_name", "物业保安", "work_range", "保安");
        ZhucheShenheDetailActivity agree = review(ZhucheShenheDetailActivity.class, ok, true);
        // The detail screen shows level_name and room_name from the record it was given.
        assertEquals("协辅警", text(agree, R.id.tv_zhuce_type));
        assertEquals("东栅警务室", text(agree, R.id.tv_jingwushi));
        agree.findViewById(R.id.tv_ok).performClick();
        waitFinishing(agree);
        ZhucheShenheDetailActivity reject = review(ZhucheShenheDetailActivity.class, no, true);
        // The level 5 record, which has a work_range, shows the ll_fanwei row.
        assertEquals(View.VISIBLE, reject.findViewById(R.id.ll_fanwei).getVisibility());
        reject.findViewById(R.id.tv_cancel).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_yes_or_no_ok).performClick();
        waitFinishing(reject);
        // "3" is the status the rejection leaves on the record.
        assertEquals("3", no.get("status").getAsString());

        // Only the approved account gets through login. The rejected one stays on the login screen
        // with the 账号审核未通过 toast.
        assertNotNull(TestUtil.waitForStarted(TestUtil.login("13811110001", "123456")));
        TestUtil.login("13811110002", "123456");
        assertTrue(TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "账号审核未通过".equals(ShadowToast.getTextOfLatestToast());
            }
        }));
    }

    @Test
    public void handledAlarmShowsItsLogWithDelegatedUsers() throws Exception {
        // Seeded alarm 2 is already handled, so it is opened with isWait false and the delegate
        // button is hidden.
        JingqingDetailActivity activity = openAlarm("2", false);
        assertEquals("孙先生", text(activity, R.id.tv_name));
        assertEquals(View.GONE, activity.findViewById(R.id.bt_weipai).getVisibility());
        ViewGroup logs = (ViewGroup) activity.findViewById(R.id.ll_log);
        // The handled alarm has two log entries; the second one is the delegation.
        assertEquals(2, logs.getChildCount());
        View log = logs.getChildAt(1);
        assertEquals("委派人", text(log, R.id.tv_type));
        assertEquals("张所长", text(log, R.id.tv_user));
        // The delegated person is shown as name, two spaces, then phone.
        assertEquals("王协警  13800000003", text(log, R.id.tv_delegation));
    }

    @Test
    public void delegationThroughWeipaiHandsTheAlarmToTheChosenPeople() throws Exception {
        // Seeded alarm 1 is copied rather than changed, so other tests still see it unaltered.
        // Removing the id lets the store assign a new one, which is then registered for cleanup.
        JsonObject alarm = server.store.find("alarms", "1").deepCopy();
        alarm.remove("id");
        server.store.insert("alarms", alarm);
        inserted.add(new String[]{"alarms", alarm.get("id").getAsString()});
        final JingqingDetailActivity detail = openAlarm(alarm.get("id").getAsString(), true);
        detail.findViewById(R.id.bt_weipai).performClick();
        ShadowActivity shadow = Shadows.shadowOf(detail);
        // The same picker intent builds WeipaiActivity below and later carries its result back to
        // the detail screen.
        Intent pick = shadow.getNextStartedActivityForResult().intent;

        WeipaiActivity weipai = Robolectric.buildActivity(WeipaiActivity.class, pick).setup().get();
        assertEquals("东栅警务室", text(weipai, R.id.tv_jingwushi));
        weipai.findViewById(R.id.bt_title_right).performClick();
        // Confirming with nobody selected is refused with a toast.
        assertEquals("请至少选择一个委派对象", ShadowToast.getTextOfLatestToast());
        ListView police = page(weipai, 0, 1);
        assertEquals("李民警", text(row(police, 0), R.id.tv_name));
        police.performItemClick(null, 0, 0);
        // The selection mark is read from a freshly built row view, so it reflects the adapter's
        // selection state.
        assertEquals(View.VISIBLE, row(police, 0).findViewById(R.id.iv_sel).getVisibility());
        ((ViewPager) weipai.findViewById(R.id.tag_page_viewpager)).setCurrentItem(2);
        // n = 0 only fetches page 2's list. Its rows appear after a village is picked;
        // setCurrentItem(2) first makes the pager create that page.
        View community = page(weipai, 2, 0);
        ((View) community.getParent()).findViewById(R.id.rela_xiaoqu).performClick();
        assertTrue(TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog().findViewById(R.id.btn_wheel_view_ok) != null;
            }
        }));
        // Accepts the wheel's default village, which fills the community list.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_wheel_view_ok).performClick();
        ListView guards = page(weipai, 2, 1);
        assertEquals("陈保安", text(row(guards, 0), R.id.tv_name));
        guards.performItemClick(null, 0, 0);
        weipai.findViewById(R.id.bt_title_right).performClick();
        Intent result = Shadows.shadowOf(weipai).getResultIntent();
        // The result joins the picked ids with commas in the order they were picked: the police
        // officer, then the guard.
        assertEquals("2,5", result.getStringExtra("id"));

        // The flag is reset first, so the later true value proves this delegation set it.
        JingqingFragment.isRefresh2 = false;
        // Delivers the picker's result to the detail screen's onActivityResult, which sends the
        // delegation.
        shadow.receiveResult(pick, Activity.RESULT_OK, result);
        waitFinishing(detail);
        assertEquals("委派成功", ShadowToast.getTextOfLatestToast());
        assertTrue(JingqingFragment.isRefresh2);
        // After delegation the alarm's status is "1". Its newest log entry lists the delegated
        // people in the order they were picked.
        assertEquals("1", alarm.get("status").getAsString());
        JsonArray logs = alarm.getAsJsonArray("alarmlog");
        JsonArray people = logs.get(logs.size() - 1).getAsJsonObject().getAsJsonArray("delegation_user");
        assertEquals("李民警", people.get(0).getAsJsonObject().get("name").getAsString());
        assertEquals("陈保安", people.get(1).getAsJsonObject().get("name").getAsString());
    }

    @Test
    public void openingWaitingStaffAndTenantRecordsMarksThemSeen() throws Exception {
        // Both records start waiting (status "2"). Opening each one's waiting detail must set its
        // status to "1" and raise JingqingFragment.isRefresh2.
        final JsonObject worker = insert("workers", "name", "新员工");
        final JsonObject tenant = insert("tenants", "name", "新租客");
        JingqingFragment.isRefresh2 = false;
        review(DanweiYuanGongDengjiDetailActivity.class, worker, true);
        review(ZukeDengjiDetailActivity.class, tenant, true);
        assertTrue(TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "1".equals(worker.get("status").getAsString()) && "1".equals(tenant.get("status").getAsString());
            }
        }));
        assertTrue(TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return JingqingFragment.isRefresh2;
            }
        }));
    }

    @Test
    public void stayApprovalSendsCodeAndPhotoAndDialsTheShownPhone() throws Exception {
        // Marks external storage as mounted so the DCIM photo and the image folder can be used.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final JsonObject stay = insert("stays", "name", "新住客", "phone", "13900000099", "phone_num", "0");
        WuzhengDetailActivity activity = review(WuzhengDetailActivity.class, stay, true);
        activity.findViewById(R.id.iv_call).performClick();
        // The dial target must match the phone shown on screen.
        assertEquals("tel:" + text(activity, R.id.tv_phone), Shadows.shadowOf(activity).getNextStartedActivity().getData().toString());

        activity.findViewById(R.id.tv_ok).performClick();
        activity.findViewById(R.id.bt_handle).performClick();
        // Submitting with neither a stay code nor a photo is refused with this prompt.
        assertEquals("请输入住宿码或者上传授权书照片", ShadowToast.getTextOfLatestToast());
        ((TextView) activity.findViewById(R.id.et_beizhu)).setText(" ZS0601 ");
        activity.findViewById(R.id.iv_img01).performClick();
        ShadowActivity shadow = Shadows.shadowOf(activity);
        // Answers the photo picker with the path of the small JPEG written by image().
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra("photos", new ArrayList<String>(Arrays.asList(image().getAbsolutePath()))));
        // A plain file replaces the image folder, so saving the photo fails. That submit must show
        // 执行失败 and open no new dialog.
        File images = new File(FileUtils.getImageFolder());
        images.delete();
        images.createNewFile();
        Dialog before = ShadowDialog.getLatestDialog();
        activity.findViewById(R.id.bt_handle).performClick();
        assertTrue(TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.showedToast("执行失败");
            }
        }));
        // Lets anything posted late reach the main looper before checking that no further dialog
        // appeared.
        Thread.sleep(100);
        ShadowLooper.idleMainLooper();
        assertSame(before, ShadowDialog.getLatestDialog());
        // With the blocking file gone, the same submit succeeds and finishes the screen.
        images.delete();
        activity.findViewById(R.id.bt_handle).performClick();
        waitFinishing(activity);
        assertEquals("ZS0601", stay.get("code").getAsString());
        // The uploaded photo's address starts with the server base taken from the jingwu.server
        // system property.
        assertTrue(stay.get("audit_img").getAsString().startsWith(System.getProperty("jingwu.server")));

        // The same record is reopened as handled. Because rec was updated in place, the screen
        // shows the saved code and hides the bottom action bar.
        WuzhengDetailActivity handled = review(WuzhengDetailActivity.class, stay, false);
        assertEquals(View.GONE, handled.findViewById(R.id.view_bootom).getVisibility());
        assertEquals("ZS0601", text(handled, R.id.tv_code));
        GridView code = (GridView) handled.findViewById(R.id.listview_code);
        code.performItemClick(null, 0, 0);
        // Tapping a code cell opens a popup window.
        assertTrue(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
    }

    @Test
    public void oldRegistrationReviewPicksTheFourthTypeWithNoRooms() throws Exception {
        // The seeded rooms are copied out and the store's own list is emptied, so the screen loads
        // no rooms. The finally block puts them back.
        List<JsonObject> rooms = new ArrayList<JsonObject>(server.store.all("rooms"));
        server.store.all("rooms").clear();
        try {
            final ZhucheShenheDetailActivityOld old = review(ZhucheShenheDetailActivityOld.class,
                    insert("users", "mobile", "13811110003", "nickname", "新群防"), true);
            assertTrue(TestUtil.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // A non-null adapter shows the screen has finished loading its (empty) room
                    // list.
                    return ((ListView) old.findViewById(R.id.listview)).getAdapter() != null;
                }
            }));
            old.findViewById(R.id.rl_04).performClick();
            assertEquals(View.VISIBLE, old.findViewById(R.id.iv_04).getVisibility());
            // Picking the fourth type marks iv_04 and hides the first type's mark as INVISIBLE,
            // not GONE.
            assertEquals(View.INVISIBLE, old.findViewById(R.id.iv_01).getVisibility());
        } finally {
            server.store.all("rooms").addAll(rooms);
        }
    }

    @Test
    public void scrollingToTheEndLoadsTheSecondPage() throws Exception {
        // The first page holds 20 rows. The full list is 22: the 21 inserted records plus the
        // seeded waiting record of type 13.
        for (int i = 0; i < 21; i++) {
            insert("enterprisecerts", "name", "企业" + i);
        }
        JingqingActivity activity = open(13).get();
        final ListView list = list(activity, 0, 20);
        assertEquals(20, rows(list));
        // Selecting the last loaded row reaches the end of the list, which requests the next page.
        list.setSelection(19);
        assertTrue(TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows(list) == 22;
            }
        }));
    }

    /**
     * Builds a waiting record (status "2") with a fixed time. Field-value pairs are applied in
     * order and can override those defaults; an odd count throws ArrayIndexOutOfBoundsException.
     * The id is read back after the store assigns it, then registered for cleanup.
     */
    private JsonObject insert(String collection, String... fieldValues) {
        JsonObject rec = new JsonObject();
        rec.addProperty("status", "2");
        rec.addProperty("time", "2024-06-01 08:00");
        for (int i = 0; i < fieldValues.length; i += 2) {
            rec.addProperty(fieldValues[i], fieldValues[i + 1]);
        }
        server.store.insert(collection, rec);
        inserted.add(new String[]{collection, rec.get("id").getAsString()});
        return rec;
    }

    /**
     * setup() runs create, start and resume, so the screen begins loading as soon as this returns.
     */
    private static ActivityController<JingqingActivity> open(int type) {
        return Robolectric.buildActivity(JingqingActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                JingqingActivity.class).putExtra("type", type).putExtra("title", "title" + type)).setup();
    }

    /**
     * The record is converted with Gson into the JingqingData the screens read from the data
     * extra. Later changes to rec are seen only by screens built afterwards.
     */
    private static <T extends Activity> T review(Class<T> cls, JsonObject rec, boolean isWait) {
        return Robolectric.buildActivity(cls, new Intent(RuntimeEnvironment.getApplication(), cls)
                .putExtra("data", new Gson().fromJson(rec, JingqingData.class)).putExtra("isWait", isWait)).setup().get();
    }

    /**
     * Clicks the row with the given name and builds the activity that click recorded. An absent
     * name yields position -1.
     */
    private static <T extends Activity> T detail(Activity list, ListView listview, String name, Class<T> cls) {
        listview.performItemClick(null, position(listview, name), 0);
        return Robolectric.buildActivity(cls, Shadows.shadowOf(list).getNextStartedActivity()).setup().get();
    }

    private static JingqingDetailActivity openAlarm(String id, boolean isWait) throws Exception {
        final JingqingDetailActivity activity = Robolectric.buildActivity(JingqingDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), JingqingDetailActivity.class)
                        .putExtra("id", id).putExtra("isWait", isWait)).setup().get();
        // A filled ll_log means the alarm has been fetched and drawn.
        assertTrue(TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((ViewGroup) activity.findViewById(R.id.ll_log)).getChildCount() > 0;
            }
        }));
        return activity;
    }

    /** The list of tab (0 待处理, 1 已处理) once it shows at least n rows. */
    private static ListView list(JingqingActivity activity, int tab, int n) throws Exception {
        // Pending fragment transactions are run so both tab fragments' views are attached. Child
        // index tab in fragment_container is that tab's fragment.
        activity.getSupportFragmentManager().executePendingTransactions();
        ViewGroup container = (ViewGroup) activity.findViewById(R.id.fragment_container);
        ListView list = (ListView) container.getChildAt(tab).findViewById(R.id.listview);
        waitRows(list, n);
        return list;
    }

    /** The list of WeipaiActivity's page once it shows at least n rows. */
    private static ListView page(WeipaiActivity activity, int index, int n) throws Exception {
        // FragmentPagerAdapter tags each page "android:switcher:<pager id>:<index>", so only pages
        // the pager has already created can be found.
        ListView list = (ListView) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.tag_page_viewpager + ":" + index).getView()
                .findViewById(R.id.listview);
        waitRows(list, n);
        return list;
    }

    private static void waitRows(final ListView list, final int n) throws Exception {
        assertTrue(TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows(list) >= n;
            }
        }));
    }

    private static int rows(ListView list) {
        // The count leaves out footer views such as a loading footer, so only data rows are
        // counted.
        return list.getCount() - list.getFooterViewsCount();
    }

    private static View row(ListView list, int position) {
        // A new view is built from the adapter with no convertView, so it shows the current data
        // rather than what happens to be on screen.
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Scans the data rows for the first whose tv_name matches exactly; returns -1 if none does.
     */
    private static int position(ListView list, String name) {
        for (int i = 0; i < rows(list); i++) {
            if (name.equals(text(row(list, i), R.id.tv_name))) {
                return i;
            }
        }
        return -1;
    }

    private static String text(Object parent, int id) {
        // Accepts either an Activity or a View as the root, and assumes the id is a TextView.
        View v = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    private static void waitFinishing(final Activity activity) throws Exception {
        assertTrue(TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        }));
    }

    private static File image() throws Exception {
        // Writes a 4×4 JPEG at quality 90 as stay.jpg under the public DCIM folder, creating the
        // folder first if it is missing.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "stay.jpg");
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file;
    }
}
