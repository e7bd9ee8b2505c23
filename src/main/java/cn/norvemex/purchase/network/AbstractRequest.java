package cn.norvemex.purchase.network;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.util.LinkedHashMap;
import java.util.Map;

import cn.norvemex.purchase.network.entity.MamaHaoServerError;

/**
 * A POST to the app's API: form params, the listener that gets the answer, and how the
 * envelope's data is parsed.
 */
public abstract class AbstractRequest<R, E extends MamaHaoServerError> {

    /** Failures found on this side: no answer, or an answer that does not parse. */
    public enum MamaHaoError {
        NETWORK_ERROR("网络连接失败，请稍后重试"),
        PARSE_ERROR("数据解析失败");

        private final String msg;

        MamaHaoError(String msg) {
            this.msg = msg;
        }

        public String getMsg() {
            return msg;
        }
    }

    static final Gson GSON = new Gson();

    private final String url;
    private final RequestListener listener;
    private final Map<String, String> params = new LinkedHashMap<String, String>();

    public AbstractRequest(Context context, String url, RequestListener listener) {
        this.url = url;
        this.listener = listener;
    }

    public void setParam(String key, String value) {
        params.put(key, value);
    }

    public Map<String, String> getParam() {
        return params;
    }

    public String getUrl() {
        return url;
    }

    public RequestListener getListener() {
        return listener;
    }

    /** Turns the envelope's data (JsonNull when absent) into what the listener receives. */
    protected abstract R parse(JsonElement data);
}
