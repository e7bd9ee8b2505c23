/*
 * Robolectric tests that drive the account screens against a stub server started for the tests:
 * changing the avatar from the profile page, resetting a password with an SMS code, and
 * registering a user who then waits for review. Helpers click the real views, answer started
 * activities with results and poll with TestUtil.waitFor for asynchronous work. The checks read
 * the server's store, the shared preferences and the toasts, and the users the tests add are
 * deleted after each test.
 */
package cn.dorridex.jingwu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.dorridex.jingwu.fragment.MyFragment;
import cn.dorridex.jingwu.stub.StubServer;
import cn.norvemex.purchase.utils.SharedPreference;
import cn.norvemex.purchase.widget.PickerView;

/** PersonCenterActivivty (avatar), UpdatepswActivivty (password reset) and RegisterActivivty. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * JUnit makes a new instance per test method, so this runs once for each test.
     */
    private final StubServer server = StubServer.startForTests();

    /** Answers the picker activity started with a 50x30 picture, then crops it in ClipingActivity (30x30). */
    private static void pickAndCrop(Activity activity) throws Exception {
        ShadowActivity shadow = Shadows.shadowOf(activity);
        Intent pick = shadow.getNextStartedActivity();
        // The screen must have started PickNativePics asking for exactly one picture.
        assertEquals(PickNativePics.class.getName(), pick.getComponent().getClassName());
        assertEquals(1, pick.getIntExtra("picsLimit", 0));
        Bitmap picture = Bitmap.createBitmap(50, 30, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.GREEN);
        File file = new File(activity.getCacheDir(), "avatar.png");
        FileOutputStream out = new FileOutputStream(file);
        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // Answered as the picker would: a "photos" list holding the path of the PNG just written.
        shadow.receiveResult(pick, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("photos", new ArrayList<String>(Arrays.asList(file.getAbsolutePath()))));

        // After getting the picture the screen starts ClipingActivity; the test runs it with that
        // intent, taps bt_ok and passes its result back, and the later checks expect the 30 pixel
        // wide crop.
        Intent clip = shadow.getNextStartedActivity();
        ClipingActivity cliping = Robolectric.buildActivity(ClipingActivity.class, clip).setup().get();
        cliping.findViewById(R.id.bt_ok).performClick();
        ShadowActivity clipShadow = Shadows.shadowOf(cliping);
        shadow.receiveResult(clip, clipShadow.getResultCode(), clipShadow.getResultIntent());
    }

    /** Waits until iv shows a bitmap width pixels wide. */
    private static boolean waitForImage(final ImageView iv, final int width) throws Exception {
        return TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Drawable d = iv.getDrawable();
                // Checking the width tells the cropped picture apart from whatever the view showed
                // before.
                return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == width;
            }
        });
    }

    private static boolean waitForFinish(final Activity activity) throws Exception {
        return TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
    }

    /** Taps 获取验证码 and returns the code the stub server keeps for mobile. */
    private String requestCode(Activity activity, String mobile) throws Exception {
        final Button bt = (Button) activity.findViewById(R.id.bt_check_code);
        bt.performClick();
        assertTrue(TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The button's text starting with 剩余 shows that the code request has gone through.
                return bt.getText().toString().startsWith("剩余");
            }
        }));
        // The code is read from the stub server's sms_codes, so no SMS is needed.
        return server.store.findBy("sms_codes", "mobile", mobile).get("code").getAsString();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Opens the picker dialog of row, turns the wheel to item (null: as it opens) and taps 确定. */
    private static void pick(Activity activity, int row, String item) throws Exception {
        // Counted first so the wait accepts only a newly shown dialog holding a pick_view, not an
        // earlier one still listed.
        final int before = ShadowDialog.getShownDialogs().size();
        activity.findViewById(row).performClick();
        assertTrue(TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null
                        && ShadowDialog.getLatestDialog().findViewById(R.id.pick_view) != null
                        && ShadowDialog.getShownDialogs().size() > before;
            }
        }));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // setSelected takes the whole entry, "+id" included; with null the wheel keeps the item it
        // opened at.
        if (item != null) {
            ((PickerView) dialog.findViewById(R.id.pick_view)).setSelected(item);
        }
        dialog.findViewById(R.id.btn_wheel_view_ok).performClick();
    }

    @Test
    public void newAvatarIsUploadedAndShownByTheProfilePage() throws Exception {
        ActivityController<MainActivity> controller = MyFragmentTest.openMyTab("13800000002");
        MainActivity main = controller.get();
        MyFragmentTest.page(main).findViewById(R.id.view_person).performClick();
        Intent open = Shadows.shadowOf(main).getNextStartedActivity();
        final PersonCenterActivivty person = Robolectric.buildActivity(PersonCenterActivivty.class, open).setup().get();

        // Saving before an avatar is chosen is refused with a toast.
        person.findViewById(R.id.bt_title_right).performClick();
        assertEquals("请选择头像", ShadowToast.getTextOfLatestToast());
        person.findViewById(R.id.rela_icon).performClick();
        pickAndCrop(person);
        assertTrue(waitForImage((ImageView) person.findViewById(R.id.iv_icon), 30));

        person.findViewById(R.id.bt_title_right).performClick();
        assertTrue(waitForFinish(person));
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        // The saved avatar_url must serve the 30 pixel wide cropped picture, proving the crop and
        // not the original was uploaded.
        String url = SharedPreference.getString(person, "avatar_url");
        InputStream in = new URL(url).openStream();
        assertEquals(30, BitmapFactory.decodeStream(in).getWidth());
        in.close();
        assertTrue(MyFragment.isInfoChange);

        // back on 我的: the new avatar is shown
        controller.pause().resume();
        assertTrue(waitForImage((ImageView) MyFragmentTest.page(main).findViewById(R.id.iv_img), 30));
    }

    @Test
    public void passwordResetNeedsTheSmsCodeThenOnlyTheNewPasswordLogsIn() throws Exception {
        // Copies an existing user under a new mobile; dropping id lets the store give the copy its
        // own, and the copy keeps the source's password, 123456.
        JsonObject user = server.store.findBy("users", "mobile", "13800000002").deepCopy();
        user.remove("id");
        user.addProperty("mobile", "13800000021");
        server.store.insert("users", user);

        UpdatepswActivivty activity = Robolectric.buildActivity(UpdatepswActivivty.class).setup().get();
        Button ok = (Button) activity.findViewById(R.id.bt_ok);
        type(activity, R.id.et_phone, "13800000021");
        String code = requestCode(activity, "13800000021");
        // A wrong code (first digit dropped) keeps 确定 disabled, as does the right code with a
        // five-character password; six characters enable it.
        type(activity, R.id.et_checkcode, code.substring(1));
        type(activity, R.id.et_password, "654321");
        assertFalse(ok.isEnabled());
        type(activity, R.id.et_checkcode, code);
        type(activity, R.id.et_password, "65432");
        assertFalse(ok.isEnabled());
        type(activity, R.id.et_password, "654321");
        assertTrue(ok.isEnabled());
        ok.performClick();
        assertTrue(waitForFinish(activity));
        assertEquals("执行成功", ShadowToast.getTextOfLatestToast());

        // After the reset the old password is refused with a toast and the login screen stays
        // open.
        final LoginActivity old = TestUtil.login("13800000021", "123456");
        assertTrue(TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "手机号或密码错误".equals(ShadowToast.getTextOfLatestToast());
            }
        }));
        assertFalse(old.isFinishing());
        // The new password reaches MainActivity.
        assertEquals(MainActivity.class.getName(),
                TestUtil.waitForStarted(TestUtil.login("13800000021", "654321")).getComponent().getClassName());
    }

    @Test
    public void registrationWaitsForReviewAndCannotLogInYet() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.tv_register).performClick();
        RegisterActivivty activity = Robolectric.buildActivity(RegisterActivivty.class,
                Shadows.shadowOf(login).getNextStartedActivity()).setup().get();
        final Button ok = (Button) activity.findViewById(R.id.bt_ok);
        type(activity, R.id.et_phone, "13800000077");
        type(activity, R.id.et_checkcode, requestCode(activity, "13800000077"));
        type(activity, R.id.et_password, "abc123");
        type(activity, R.id.et_name, "吴保安");
        pick(activity, R.id.rela_shenfen, "物业保安");
        // Entries carry a "+id" suffix that the wheel hides.
        pick(activity, R.id.rela_paichusuo, "城西派出所+2");
        pick(activity, R.id.rela_jingwushi, "北港警务室+3");
        pick(activity, R.id.rela_xiaoqu, "翠苑小区+3");
        pick(activity, R.id.rela_work_fanwei, "保安");
        // the wheel opens at the range chosen before
        pick(activity, R.id.rela_work_fanwei, null);
        assertEquals("保安", ((TextView) activity.findViewById(R.id.tv_work_fanwei)).getText().toString());
        // Still disabled because no avatar was chosen; et_username opens the picture picker.
        assertFalse(ok.isEnabled());

        activity.findViewById(R.id.et_username).performClick();
        pickAndCrop(activity);
        assertTrue(TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ok.isEnabled();
            }
        }));
        ok.performClick();
        // Submitting returns to LoginActivity with a toast and finishes the form.
        assertEquals(LoginActivity.class.getName(), TestUtil.waitForStarted(activity).getComponent().getClassName());
        assertEquals("已经成功提交审核，请耐心等待结果", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        JsonObject user = server.store.findBy("users", "mobile", "13800000077");
        assertEquals("2", user.get("status").getAsString());
        assertEquals("5", user.get("level").getAsString());
        // Names are stored without the "+id" suffix.
        assertEquals("北港警务室", user.get("room_name").getAsString());
        assertEquals("翠苑小区", user.get("village_name").getAsString());
        assertEquals("保安", user.get("work_range").getAsString());
        InputStream in = new URL(user.get("avatar_url").getAsString()).openStream();
        assertEquals(30, BitmapFactory.decodeStream(in).getWidth());
        in.close();

        // The new account is refused with 账号审核中 until reviewed.
        TestUtil.login("13800000077", "abc123");
        assertTrue(TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "账号审核中".equals(ShadowToast.getTextOfLatestToast());
            }
        }));

        // 注册审核 (待处理) lists it with its type
        TestUtil.waitForStarted(TestUtil.login("13800000001", "123456"));
        // An existing account logs in, and the review list is opened as the app starts it, with
        // type 7 and the title 注册审核.
        JingqingActivity review = Robolectric.buildActivity(JingqingActivity.class, new Intent(login, JingqingActivity.class)
                .putExtra("type", 7).putExtra("title", "注册审核")).setup().get();
        final ListView list = (ListView) review.findViewById(R.id.listview);
        assertTrue(TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Footer rows are left out; each row is built through the adapter and the new
                // user's row must show the chosen identity.
                for (int i = 0; i < list.getCount() - list.getFooterViewsCount(); i++) {
                    View row = list.getAdapter().getView(i, null, list);
                    if ("吴保安".equals(((TextView) row.findViewById(R.id.tv_name)).getText().toString())) {
                        return "物业保安".equals(((TextView) row.findViewById(R.id.tv_content)).getText().toString());
                    }
                }
                return false;
            }
        }));
    }

    @After
    public void removeAddedUsers() {
        // Removes both users the tests may add, so the store is left as found; a test that failed
        // before inserting leaves null here.
        for (String mobile : new String[] {"13800000021", "13800000077"}) {
            JsonObject user = server.store.findBy("users", "mobile", mobile);
            if (user != null) {
                server.store.delete("users", user.get("id").getAsString());
            }
        }
    }
}
