/*
 * Exercises the patrol check and vehicle capture forms against a stub server: filling fields,
 * attaching photos through a faked gallery result, recording voice and adding companions, then
 * uploading and reading each record back in look mode. Every upload goes to the uploaded list
 * screen; `openRow` taps its newest row to get the look-mode Intent, which then builds the same
 * form read-only. Asynchronous work is waited on through `waitFor`, and the voice and photo files
 * are written by the test itself where Robolectric produces none. The last test checks the
 * uploaded list's paging and how pull-to-refresh recovers from an expired login.
 */
package cn.dorridex.jingwu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import cn.dorridex.jingwu.fragment.YishangchuanFragment;
import cn.dorridex.jingwu.stub.StubServer;
import cn.norvemex.purchase.base.MyApplication;
import cn.norvemex.purchase.utils.FileUtils;
import cn.norvemex.purchase.utils.RecordManager;
import cn.norvemex.purchase.utils.SharedPreference;
import cn.norvemex.purchase.utils.VoicePlayClickListener;
import in.srain.cube.views.ptr.PtrFrameLayout;

/**
 * Each test starts its own stub server and logs in only when it needs to upload.
 */
@RunWith(RobolectricTestRunner.class)
public class XunluoCheliangTest {
    /**
     * Fixed bytes written as the first recording; playback in look mode must download exactly
     * these bytes.
     */
    private static final byte[] VOICE = "#!AMR\n voice frames".getBytes();
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.startForTests();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Uploads take their address from the app's location object, so a known address is set
        // before any form is built.
        MyApplication.getInstance().getLocation().setAddress("南湖路1号");
    }

    @Test
    public void patrolWithTwoCompanionsIsUploadedAndReadBack() throws Exception {
        TestUtil.waitForStarted(TestUtil.login("13800000003", "123456"));
        XunluoPanchaActivity form = Robolectric.buildActivity(XunluoPanchaActivity.class).setup().get();
        // `type` works on any TextView, so these fill EditTexts directly without key events.
        type(form, R.id.et_card, "330402199001011234");
        type(form, R.id.et_phone, "13900000031");
        type(form, R.id.et_beizhu, "夜查");
        // Ticking the card box is stored later as is_have_id 1.
        form.findViewById(R.id.checkbox_card).performClick();
        pick(form, R.id.iv_img01, "card.jpg");
        pick(form, R.id.iv_img02, "person.jpg");
        // Puts a plain file where the image folder should be, so saving the photos fails and the
        // form reports a failed execution.
        File images = new File(FileUtils.getImageFolder());
        images.delete();
        images.createNewFile();
        form.findViewById(R.id.bt_ok).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The progress dialog closing marks the end of the failed attempt.
                return !ShadowDialog.getLatestDialog().isShowing();
            }
        });
        assertTrue(ShadowToast.showedToast("执行失败"));
        // Removes the blocking file so the next upload can create the folder.
        images.delete();

        View talk = form.findViewById(R.id.bt_record_voice);
        // Pressing the talk button starts the recorder, which creates its file path.
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Robolectric's recorder writes nothing, so the test fills the recorder's own file itself.
        Files.write(recording(form), VOICE);
        // Advances the main looper three seconds so the form's timer counts the length.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // Release at event time 3000 inside the view keeps the recording and labels it 3 seconds.
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 3000, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals("3秒", text(form, R.id.tv_voice));
        // A second recording released at y -10, above the view, is dropped; look mode still shows
        // 3 seconds and plays the first bytes.
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        Files.write(recording(form), "discarded".getBytes());
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 10, -10, 0));

        form.findViewById(R.id.rl_tongxing).performClick();
        // Position 2 in the count dialog gives two companion rows, as the row count below shows.
        choose(2);
        ShadowActivity shadow = Shadows.shadowOf(form);
        // The companions screen is built from the Intent the form started.
        Intent tongxing = shadow.getNextStartedActivity();
        final XunluoTingxingActivity companions = Robolectric.buildActivity(XunluoTingxingActivity.class, tongxing)
                .setup().get();
        ViewGroup rows = (ViewGroup) companions.findViewById(R.id.ll_proples);
        assertEquals(2, rows.getChildCount());
        for (int i = 0; i < 2; i++) {
            // Cards end in 0000 and 0001 and phones in 40 and 41, so each row can be told apart on
            // read-back.
            type(rows.getChildAt(i), R.id.et_card, "33040219900101000" + i);
            type(rows.getChildAt(i), R.id.et_phone, "1390000004" + i);
        }
        GridView photos = (GridView) companions.findViewById(R.id.photos_gridview);
        // Photo item 1 belongs to the second companion; the first has none, so its stored img is
        // empty.
        photos.performItemClick(null, 1, 1);
        // Answers the gallery request with one image, as the form's own picker would.
        Shadows.shadowOf(companions).receiveResult(Shadows.shadowOf(companions).getNextStartedActivity(),
                Activity.RESULT_OK, photos(image("companion.png")));
        companions.findViewById(R.id.bt_ok).performClick();
        waitFinishing(companions);
        // The result must be passed back by hand, since the two screens were built separately.
        shadow.receiveResult(tongxing, Activity.RESULT_OK, Shadows.shadowOf(companions).getResultIntent());
        assertEquals("2人", text(form, R.id.tv_tongxing));

        // The second submit now succeeds and opens the uploaded list; `waitForStarted` returns
        // that Intent.
        form.findViewById(R.id.bt_ok).performClick();
        Intent list = TestUtil.waitForStarted(form);
        assertEquals("上传成功", ShadowToast.getTextOfLatestToast());
        // Type 5 selects the patrol list in the uploaded screen, and type 6 the vehicle list.
        assertEquals(5, list.getIntExtra("type", 0));
        Intent row = openRow(list);
        JsonObject saved = server.store.find("patrols", row.getStringExtra("id"));
        assertEquals("1", saved.get("is_have_id").getAsString());
        assertEquals("南湖路1号", saved.get("patorl_adress").getAsString());
        assertEquals("2", saved.get("pator_person_num").getAsString());

        // The row's Intent reopens the same form in look mode, loading the record by id.
        final XunluoPanchaActivity look = Robolectric.buildActivity(XunluoPanchaActivity.class, row).setup().get();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(look, R.id.et_card).length() > 0;
            }
        });
        assertEquals("330402199001011234", text(look, R.id.et_card));
        assertEquals("夜查", text(look, R.id.et_beizhu));
        // Look mode shows the bare count, without the unit shown on the edit form.
        assertEquals("2", text(look, R.id.tv_tongxing));
        assertEquals("3秒", text(look, R.id.tv_voice));
        // Playback downloads to this fixed path; deleting it first means the bytes read come from
        // this run.
        File voice = new File(Environment.getExternalStorageDirectory(), "audiorecordlook.amr");
        voice.delete();
        // Registers a 3000 ms duration for that path so the shadow player can prepare and start
        // it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        look.findViewById(R.id.iv_voice).performClick();
        // Byte-for-byte equality shows the first recording was uploaded and the discarded one was
        // not.
        assertArrayEquals(VOICE, Files.readAllBytes(voice.toPath()));
        assertTrue(VoicePlayClickListener.isPlaying);

        look.findViewById(R.id.rl_tongxing).performClick();
        XunluoTingxingActivity seen = Robolectric.buildActivity(XunluoTingxingActivity.class,
                Shadows.shadowOf(look).getNextStartedActivity()).setup().get();
        rows = (ViewGroup) seen.findViewById(R.id.ll_proples);
        assertEquals(2, rows.getChildCount());
        assertEquals("330402199001010001", text(rows.getChildAt(1), R.id.et_card));
        assertEquals("13900000040", text(rows.getChildAt(0), R.id.et_phone));
        // Companions opened from a look-mode record are read-only.
        assertFalse(rows.getChildAt(0).findViewById(R.id.et_card).isEnabled());
        JsonArray people = saved.getAsJsonArray("pator_person_info");
        // Only the companion with a photo gets an uploaded URL, which starts with the stub
        // server's base address.
        assertEquals("", people.get(0).getAsJsonObject().get("img").getAsString());
        assertTrue(people.get(1).getAsJsonObject().get("img").getAsString().startsWith(System.getProperty("jingwu.server")));
    }

    @Test
    public void vehicleIsUploadedWithItsRemarkAndReadBack() throws Exception {
        TestUtil.waitForStarted(TestUtil.login("13800000003", "123456"));
        CheliangcaijiActivity form = Robolectric.buildActivity(CheliangcaijiActivity.class).setup().get();
        // Spaces around the plate are trimmed before upload, as the read-back value shows.
        type(form, R.id.et_num, " 浙F88888 ");
        type(form, R.id.et_beizhu, "夜间停放");
        pick(form, R.id.iv_img01, "car.jpg");
        form.findViewById(R.id.rl_color).performClick();
        // Colour position 2 is shown as silver.
        choose(2);
        assertEquals("银色", text(form, R.id.tv_color));
        form.findViewById(R.id.bt_ok).performClick();
        Intent list = TestUtil.waitForStarted(form);
        // Type 6 is the vehicle list.
        assertEquals(6, list.getIntExtra("type", 0));

        final CheliangcaijiActivity look = Robolectric.buildActivity(CheliangcaijiActivity.class, openRow(list))
                .setup().get();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(look, R.id.et_num).length() > 0;
            }
        });
        assertEquals("浙F88888", text(look, R.id.et_num));
        assertEquals("夜间停放", text(look, R.id.et_beizhu));
        assertEquals("银色", text(look, R.id.tv_color));
        assertEquals("南湖路1号", text(look, R.id.tv_address));
        // Look mode hides the submit button.
        assertEquals(View.GONE, look.findViewById(R.id.bt_ok).getVisibility());
    }

    @Test
    public void vehicleFormRefusesMissingFieldsInOrder() throws Exception {
        // No login is needed: every check here fails before any request is sent.
        CheliangcaijiActivity form = Robolectric.buildActivity(CheliangcaijiActivity.class).setup().get();
        form.findViewById(R.id.bt_ok).performClick();
        assertEquals("请输入车牌号码", ShadowToast.getTextOfLatestToast());
        type(form, R.id.et_num, "浙F88888");
        form.findViewById(R.id.bt_ok).performClick();
        assertEquals("请输入拍摄汽车正面车牌", ShadowToast.getTextOfLatestToast());
        pick(form, R.id.iv_img01, "car.jpg");
        form.findViewById(R.id.bt_ok).performClick();
        assertEquals("请选择车辆颜色", ShadowToast.getTextOfLatestToast());
        // Runs pending main-thread work, so a late start would still be seen before the check
        // below.
        ShadowLooper.idleMainLooper();
        assertNull(Shadows.shadowOf(form).getNextStartedActivity());
    }

    @Test
    public void uploadedListPagesAndClosesItsHeaderOnFailure() throws Exception {
        TestUtil.waitForStarted(TestUtil.login("13800000002", "123456"));
        // Twelve records for user 2, two more than fit on the first page of ten.
        for (int i = 0; i < 12; i++) {
            JsonObject car = new JsonObject();
            car.addProperty("user_id", "2");
            car.addProperty("car_number", "浙F100" + i);
            car.addProperty("car_color", "白色");
            server.store.insert("cars", car);
        }
        // Built directly with type 6, without going through a form upload.
        YishangchuanActivity activity = Robolectric.buildActivity(YishangchuanActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), YishangchuanActivity.class).putExtra("type", 6))
                .setup().get();
        assertEquals("已上传", text(activity, R.id.title_name));
        final ListView listview = (ListView) activity.findViewById(R.id.listview);
        waitRows(listview, 10);
        View row = listview.getAdapter().getView(0, null, listview);
        // The first row is the last one inserted, so the list shows newest first.
        assertEquals("浙F10011", text(row, R.id.tv_name));
        ((YishangchuanFragment) activity.getSupportFragmentManager().getFragments().get(0)).onSrollToBottom();
        // Scrolling to the bottom loads the second page, bringing the total to twelve.
        waitRows(listview, 12);

        // The stub server rejects this token, so the refresh fails and asks the user to log in
        // again.
        SharedPreference.saveToSP(activity, "userToken", "expired");
        final PtrFrameLayout ptr = (PtrFrameLayout) activity.findViewById(R.id.list_view_with_empty_view_fragment_ptr_frame);
        // the header's scroll animations never end on Robolectric's still clock
        ptr.setDurationToClose(0);
        ptr.setDurationToCloseHeader(0);
        // Starts the refresh by code; the failure toast marks the reply.
        ptr.autoRefresh();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "请重新登录".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // Lets the zero-length close animation run on the main looper.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertFalse(ptr.isRefreshing());
        // The failed refresh keeps the rows already loaded.
        assertEquals(12, listview.getCount() - listview.getFooterViewsCount());
    }

    /** Opens the uploaded list and taps its first (newest) row; returns the look-mode Intent. */
    private static Intent openRow(Intent list) throws Exception {
        // Built from the Intent the form started, so the list shows the type the form passed.
        YishangchuanActivity activity = Robolectric.buildActivity(YishangchuanActivity.class, list).setup().get();
        ListView listview = (ListView) activity.findViewById(R.id.listview);
        waitRows(listview, 1);
        // Position 0 is the newest row, the record just uploaded.
        listview.performItemClick(null, 0, 0);
        return Shadows.shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Footer views such as a loading row are not counted as data rows.
     */
    private static void waitRows(final ListView listview, final int n) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return listview.getCount() - listview.getFooterViewsCount() >= n;
            }
        });
        assertEquals(n, Math.min(n, listview.getCount() - listview.getFooterViewsCount()));
    }

    /** The file the form's recorder writes; Robolectric's MediaRecorder writes none, so the test does. */
    private static Path recording(XunluoPanchaActivity form) throws Exception {
        // Reads the private recorder field and its private file field by reflection to find the
        // path it records to.
        Field recorder = XunluoPanchaActivity.class.getDeclaredField("voiceRecorder");
        Field file = RecordManager.class.getDeclaredField("file");
        recorder.setAccessible(true);
        file.setAccessible(true);
        return ((File) file.get(recorder.get(form))).toPath();
    }

    /**
     * Accepts an Activity or a View, so the same helpers serve the form and the companion rows.
     */
    private static TextView find(Object parent, int id) {
        return (TextView) (parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id));
    }

    private static String text(Object parent, int id) {
        return find(parent, id).getText().toString();
    }

    private static void type(Object parent, int id, String s) {
        find(parent, id).setText(s);
    }

    private static void waitFinishing(final Activity activity) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
    }

    /**
     * Fails the test if the condition is not met before `TestUtil.waitFor` gives up.
     */
    private static void waitFor(Callable<Boolean> cond) throws Exception {
        assertTrue(TestUtil.waitFor(cond));
    }

    /**
     * Taps an item in the latest dialog's grid, used for both the companion count and the colour
     * dialogs.
     */
    private static void choose(int position) {
        ((GridView) ShadowDialog.getLatestDialog().findViewById(R.id.gridview)).performItemClick(null, position, position);
    }

    /** Taps the photo view and answers the picker with a fresh image file. */
    private static void pick(Activity activity, int viewId, String name) throws Exception {
        // Tapping the photo view starts the gallery; the started Intent is answered as if one
        // image was picked.
        activity.findViewById(viewId).performClick();
        ShadowActivity shadow = Shadows.shadowOf(activity);
        shadow.receiveResult(shadow.getNextStartedActivity(), Activity.RESULT_OK, photos(image(name)));
    }

    /**
     * Wraps one path in the "photos" list extra the pickers return.
     */
    private static Intent photos(File image) {
        return new Intent().putStringArrayListExtra("photos", new ArrayList<String>(Arrays.asList(image.getAbsolutePath())));
    }

    /**
     * Writes a 4x4 JPEG at quality 90 under the public DCIM folder, creating the folder first, and
     * returns the file.
     */
    private static File image(String name) throws Exception {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), name);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file;
    }
}
