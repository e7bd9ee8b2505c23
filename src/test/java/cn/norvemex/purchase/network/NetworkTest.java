/*
 * Runs requests end to end against a local test server and checks which callback gets each answer
 * and on which thread. Host and Page do nothing but record callbacks into their answers lists.
 * signed sets the params and then adds a token computed over them. await polls until a list
 * reaches an exact size, while login queues a sign-in and pops its answer. setUp starts the
 * server, registers the extra _test_stations apiCode and builds a fresh Host before each test, so
 * every test starts with empty answers.
 */
package cn.norvemex.purchase.network;

import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.gson.JsonElement;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.dorridex.jingwu.stub.StubServer;
import cn.dorridex.jingwu.stub.Store;
import cn.norvemex.purchase.base.BaseActivity;
import cn.norvemex.purchase.base.BaseFragment;
import cn.norvemex.purchase.domain.LoginData;
import cn.norvemex.purchase.network.entity.DefaultMamahaoServerError;
import cn.norvemex.purchase.network.entity.MamaHaoServerError;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    /**
     * Activity that records callbacks: each success payload and each failure object is added to
     * answers in arrival order. answerThread keeps the thread of the latest success, so a test can
     * check that delivery happened on the main looper.
     */
    public static class Host extends BaseActivity {
        final List<Object> answers = new ArrayList<Object>();
        Thread answerThread;

        @Override
        protected void initView() {
        }

        @Override
        protected void initData() {
        }

        @Override
        protected void processClick(View v) {
        }

        @Override
        protected void onResponseSuccess(ReqTag tag, Object data) {
            answers.add(data);
            answerThread = Thread.currentThread();
        }

        @Override
        protected void onResponseFailure(ReqTag tag, MamaHaoServerError error, AbstractRequest.MamaHaoError clientError) {
            // A server error is preferred over a client error, so each failure adds exactly one
            // entry; if both are null, null is added.
            answers.add(error != null ? error : clientError);
        }
    }

    /**
     * Fragment that counts onFirstUserVisible calls and records success payloads. It does not
     * override onResponseFailure, so no failure is added to its answers.
     */
    public static class Page extends BaseFragment {
        final List<Object> answers = new ArrayList<Object>();
        int firstVisible;

        @Override
        protected View initView(LayoutInflater inflater, ViewGroup container) {
            // A bare FrameLayout gives the fragment a view without inflating a layout, so it can
            // be added to android.R.id.content.
            return new FrameLayout(getActivity());
        }

        @Override
        protected void initData(Bundle savedInstanceState) {
        }

        @Override
        protected void processClick(View v) {
        }

        @Override
        protected void onFirstUserVisible() {
            firstVisible++;
        }

        @Override
        protected void onResponseSuccess(ReqTag tag, Object data) {
            answers.add(data);
        }
    }

    /**
     * Element type for the station list; the tests read name from the first parsed element.
     */
    public class Station {
        String id, name;
    }

    private Host host;

    @Before
    public void setUp() {
        // needsLogin false lets _test_stations answer without a session, so the list requests
        // below need no userToken.
        StubServer server = StubServer.startForTests();
        server.on("_test_stations", new StubServer.Handler() {
            @Override
            public boolean needsLogin() {
                return false;
            }

            @Override
            public JsonElement handle(StubServer.Call c) {
                // Pages the whole stations collection by the page and size params. The first test
                // expects page 1 of size 10 to hold the stations and page 2 to be empty.
                return Store.page(c.store.all("stations"), c.param("page"), c.param("size"));
            }
        });
        // setup() drives the activity through its lifecycle to resumed before any test queues a
        // request.
        host = Robolectric.buildActivity(Host.class).setup().get();
    }

    /**
     * Takes params as name/value pairs: params[0] is a name and params[1] its value, and so on.
     * The token is computed from the params set so far, so any param set after this call is not
     * covered by it; tokenSignsEveryParamAndWrongOnesAreRefused relies on this. An odd count
     * throws ArrayIndexOutOfBoundsException on the last name.
     */
    private <R extends AbstractRequest<?, ?>> R signed(R req, String... params) {
        for (int i = 0; i < params.length; i += 2) {
            req.setParam(params[i], params[i + 1]);
        }
        req.setParam("token", NetworkManager.getInstance().getPostToken(req.getParam()));
        return req;
    }

    /**
     * Sleeps 50 ms up to 200 times, about 10 s in all. Each round idles the main looper so
     * callbacks posted to the main thread can run. The final check is exact, so extra answers fail
     * too: n = 2 with three answers gives assertEquals(2, 3).
     */
    private static void await(List<?> answers, int n) throws InterruptedException {
        for (int i = 0; i < 200 && answers.size() < n; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(n, answers.size());
    }

    /**
     * Waits for one answer more than host already holds and removes that newest one, so
     * host.answers returns to its earlier size. The result is LoginData on success or the error
     * object on failure.
     */
    private Object login(String pwd, ReqTag.Builder builder) throws InterruptedException {
        host.addRequestQueue(signed(new BeanRequest<LoginData, DefaultMamahaoServerError>(host, "", host, LoginData.class),
                "apiCode", "_login_001", "mobile", "13800000002", "login_pwd", pwd), 0, builder);
        await(host.answers, host.answers.size() + 1);
        return host.answers.remove(host.answers.size() - 1);
    }

    @Test
    public void answersReachTheBuilderOnTheMainThread() throws Exception {
        LoginData user = (LoginData) login("123456", new ReqTag.Builder().handleSimpleRes(true));
        assertEquals("2", user.getLevel());
        assertFalse(user.getUserToken().isEmpty());
        // The callback's thread must be the main looper's thread even though the request ran
        // elsewhere.
        assertSame(Looper.getMainLooper().getThread(), host.answerThread);

        Page page = new Page();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commit();
        // Runs the add at once, so page is attached before it is used as a request listener.
        host.getSupportFragmentManager().executePendingTransactions();
        // page is passed as the listener, so the list lands in page.answers and not in
        // host.answers.
        host.addRequestQueue(signed(new PureListRequest<Station, MamaHaoServerError>(host, "", page, Station.class),
                "apiCode", "_test_stations", "page", "1", "size", "10"), 1);
        await(page.answers, 1);
        List<Station> stations = (List<Station>) page.answers.get(0);
        assertEquals("南湖派出所", stations.get(0).name);
        assertTrue(stations instanceof ArrayList);
        host.addRequestQueue(signed(new PureListRequest<Station, MamaHaoServerError>(host, "", page, Station.class),
                "apiCode", "_test_stations", "page", "2", "size", "10"), 1);
        await(page.answers, 2);
        assertTrue(((List<?>) page.answers.get(1)).isEmpty());
        // host.answers is expected to be empty here: login removed its own answer and both list
        // answers went to page.
        assertTrue(host.answers.isEmpty());

        // Logs out with the token from the first login; the answer is expected as a raw
        // JsonElement.
        host.addRequestQueue(signed(new JsonElementRequest<DefaultMamahaoServerError>(host, "", host),
                "apiCode", "_logout_001", "userToken", user.getUserToken()), 2);
        await(host.answers, 1);
        assertTrue(host.answers.get(0) instanceof JsonElement);
    }

    @Test
    public void serverErrorReachesFailureAndIsToastedOnlyWithHandleSimpleRes() throws Exception {
        host.showProgressBar(null);
        // The progress bar is shown twice, yet after the single failed answer the latest dialog is
        // expected to be hidden.
        host.showProgressBar(null);
        MamaHaoServerError error = (MamaHaoServerError) login("wrong", new ReqTag.Builder().handleSimpleRes(true));
        assertEquals(400, error.getCode());
        // With handleSimpleRes(true) the server's message is shown as a toast.
        assertEquals(error.getMsg(), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        int toasts = ShadowToast.shownToastCount();
        login("wrong", new ReqTag.Builder());
        // Without handleSimpleRes, the same failure adds no toast.
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void tokenSignsEveryParamAndWrongOnesAreRefused() throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        params.put("apiCode", "_login_001");
        params.put("mobile", "13800000002");
        String token = NetworkManager.getInstance().getPostToken(params);
        params.put("id", null);
        params.put("token", "x");
        // Adding a null-valued param and a token param leaves the token unchanged, so both are
        // left out of the signature. Changing mobile's value does change it.
        assertEquals(token, NetworkManager.getInstance().getPostToken(params));
        params.put("mobile", "13800000003");
        assertNotEquals(token, NetworkManager.getInstance().getPostToken(params));

        BeanRequest<LoginData, DefaultMamahaoServerError> req = signed(new BeanRequest<LoginData, DefaultMamahaoServerError>(
                host, "", host, LoginData.class), "apiCode", "_login_001", "mobile", "13800000002");
        // login_pwd is set after signing, so the token no longer matches the params and the server
        // is expected to answer 401.
        req.setParam("login_pwd", "123456");
        host.addRequestQueue(req, 0);
        await(host.answers, 1);
        assertEquals(401, ((MamaHaoServerError) host.answers.get(0)).getCode());
        host.addRequestQueue(signed(new JsonElementRequest<DefaultMamahaoServerError>(host, "", host),
                "apiCode", "_logout_001", "userToken", "ended"), 1);
        await(host.answers, 2);
        assertEquals(403, ((MamaHaoServerError) host.answers.get(1)).getCode());
    }

    @Test
    public void onFirstUserVisibleFiresOnceWhenFirstShown() {
        Page a = new Page(), b = new Page(), c = new Page();
        c.setUserVisibleHint(false);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, a)
                .add(android.R.id.content, b).hide(b).add(android.R.id.content, c).commit();
        host.getSupportFragmentManager().executePendingTransactions();
        assertEquals(1, a.firstVisible);
        assertEquals(0, b.firstVisible);
        assertEquals(0, c.firstVisible);

        host.getSupportFragmentManager().beginTransaction().hide(a).show(b).commit();
        host.getSupportFragmentManager().executePendingTransactions();
        host.getSupportFragmentManager().beginTransaction().show(a).hide(b).commit();
        host.getSupportFragmentManager().executePendingTransactions();
        host.getSupportFragmentManager().beginTransaction().show(b).commit();
        host.getSupportFragmentManager().executePendingTransactions();
        // Setting the hint true, false and true again is expected to fire c only once, and
        // re-showing a adds nothing, so each count stays at 1.
        c.setUserVisibleHint(true);
        c.setUserVisibleHint(false);
        c.setUserVisibleHint(true);
        assertEquals(1, a.firstVisible);
        assertEquals(1, b.firstVisible);
        assertEquals(1, c.firstVisible);
    }
}
