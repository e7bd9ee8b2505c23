package cn.dorridex.jingwu.stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Stand-in for the server's account calls: _login_001 and _logout_001.
 */
class AccountApi {

    static void register(final StubServer s) {
        s.on("_login_001", new StubServer.Handler() {
            @Override
            public boolean needsLogin() {
                return false;
            }

            @Override
            public JsonElement handle(StubServer.Call c) {
                JsonObject user = c.store.findBy("users", "mobile", c.require("mobile"));
                if (user == null || !Store.str(user, "login_pwd").equals(c.require("login_pwd"))) {
                    throw new StubServer.Fail(400, "手机号或密码错误");
                }
                if ("3".equals(Store.str(user, "status"))) {
                    throw new StubServer.Fail(400, "账号审核未通过");
                }
                if (!"1".equals(Store.str(user, "status"))) {
                    throw new StubServer.Fail(400, "账号审核中");
                }
                JsonObject data = user.deepCopy();
                data.remove("login_pwd");
                data.addProperty("userToken", s.startSession(user));
                return data;
            }
        });
        s.on("_logout_001", new StubServer.Handler() {
            @Override
            public JsonElement handle(StubServer.Call c) {
                s.endSession(c.param("userToken"));
                return null;
            }
        });
    }
}
