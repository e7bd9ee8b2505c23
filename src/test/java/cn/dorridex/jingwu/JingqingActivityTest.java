package cn.dorridex.jingwu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import cn.dorridex.jingwu.fragment.JingqingFragment;
import cn.dorridex.jingwu.stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class JingqingActivityTest {

    @Test
    public void tabsShowPendingFirstAndSwitchToHandled() {
        JingqingActivity activity = Robolectric.buildActivity(JingqingActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), JingqingActivity.class)
                        .putExtra("type", 1).putExtra("title", "求助爆料")).setup().get();
        assertEquals("求助爆料", ((TextView) activity.findViewById(R.id.title_name)).getText().toString());
        ViewGroup container = (ViewGroup) activity.findViewById(R.id.fragment_container);
        assertEquals(1, container.getChildCount());

        activity.findViewById(R.id.ll_02).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        assertEquals(2, container.getChildCount());
        assertEquals(View.GONE, container.getChildAt(0).getVisibility());
        assertEquals(View.VISIBLE, container.getChildAt(1).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.title_divide02).getVisibility());

        activity.findViewById(R.id.ll_01).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        assertEquals(2, container.getChildCount());
        assertEquals(View.VISIBLE, container.getChildAt(0).getVisibility());
        assertEquals(View.GONE, container.getChildAt(1).getVisibility());
    }

    private static JingqingDetailActivity openDetail(String id, boolean isWait) throws Exception {
        final JingqingDetailActivity activity = Robolectric.buildActivity(JingqingDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), JingqingDetailActivity.class)
                        .putExtra("id", id).putExtra("isWait", isWait)).setup().get();
        assertTrue(TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((ViewGroup) activity.findViewById(R.id.ll_log)).getChildCount() > 0;
            }
        }));
        return activity;
    }

    @Test
    public void handledAlarmShowsItsLogWithDelegatedUsers() throws Exception {
        TestUtil.waitForStarted(TestUtil.login("13800000001", "123456"));
        JingqingDetailActivity activity = openDetail("2", false);
        assertEquals("孙先生", ((TextView) activity.findViewById(R.id.tv_name)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.bt_weipai).getVisibility());
        ViewGroup logs = (ViewGroup) activity.findViewById(R.id.ll_log);
        assertEquals(2, logs.getChildCount());
        View log = logs.getChildAt(1);
        assertEquals("委派人", ((TextView) log.findViewById(R.id.tv_type)).getText().toString());
        assertEquals("张所长", ((TextView) log.findViewById(R.id.tv_user)).getText().toString());
        assertEquals("王协警  13800000003", ((TextView) log.findViewById(R.id.tv_delegation)).getText().toString());
    }

    @Test
    public void delegationSendsTheChosenUsersAndHandlesTheAlarm() throws Exception {
        StubServer server = StubServer.startForTests();
        JsonObject alarm = server.store.find("alarms", "1").deepCopy();
        alarm.remove("id");
        final String id = server.store.insert("alarms", alarm).get("id").getAsString();
        TestUtil.waitForStarted(TestUtil.login("13800000001", "123456"));
        final JingqingDetailActivity activity = openDetail(id, true);

        activity.findViewById(R.id.bt_weipai).performClick();
        ShadowActivity shadow = Shadows.shadowOf(activity);
        Intent weipai = shadow.getNextStartedActivityForResult().intent;
        assertEquals(WeipaiActivity.class.getName(), weipai.getComponent().getClassName());
        assertEquals("1", weipai.getStringExtra("station_id"));
        assertEquals("东栅警务室", weipai.getStringExtra("room_name"));

        JingqingFragment.isRefresh2 = false;
        shadow.receiveResult(weipai, Activity.RESULT_OK, new Intent().putExtra("id", "2,3"));
        assertTrue(TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        }));
        assertEquals("委派成功", ShadowToast.getTextOfLatestToast());
        assertTrue(JingqingFragment.isRefresh2);
        assertEquals("1", alarm.get("status").getAsString());
        JsonArray logs = alarm.getAsJsonArray("alarmlog");
        JsonObject log = logs.get(logs.size() - 1).getAsJsonObject();
        assertEquals("3", log.get("type").getAsString());
        assertEquals("李民警", log.getAsJsonArray("delegation_user").get(0).getAsJsonObject().get("name").getAsString());
        assertEquals(2, log.getAsJsonArray("delegation_user").size());
        server.store.delete("alarms", id);
    }
}
