/*
 * A request whose data element Gson maps onto a single object of the class given at construction.
 * The five-argument constructor ignores its last flag.
 */
package cn.norvemex.purchase.network;

import android.content.Context;

import com.google.gson.JsonElement;

import cn.norvemex.purchase.network.entity.MamaHaoServerError;

public class BeanRequest<T, E extends MamaHaoServerError> extends AbstractRequest<T, E> {

    private final Class<T> cls;

    public BeanRequest(Context context, String url, RequestListener listener, Class<T> cls) {
        this(context, url, listener, cls, true);
    }

    /** shouldCache has no effect: answers are not cached. */
    public BeanRequest(Context context, String url, RequestListener listener, Class<T> cls, boolean shouldCache) {
        super(context, url, listener);
        this.cls = cls;
    }

    @Override
    protected T parse(JsonElement data) {
        // Gson maps the element's fields onto cls by name. A JsonNull data gives null, and
        // NetworkManager still reports that as a success.
        return GSON.fromJson(data, cls);
    }
}
