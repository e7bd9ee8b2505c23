/*
 * A request that hands the envelope's data to the listener unparsed, for callers that read the
 * JSON themselves.
 */
package cn.norvemex.purchase.network;

import android.content.Context;

import com.google.gson.JsonElement;

import cn.norvemex.purchase.network.entity.MamaHaoServerError;

public class JsonElementRequest<E extends MamaHaoServerError> extends AbstractRequest<JsonElement, E> {

    public JsonElementRequest(Context context, String url, RequestListener listener) {
        super(context, url, listener);
    }

    @Override
    protected JsonElement parse(JsonElement data) {
        // Passes the element through unchanged, so absent data arrives as JsonNull, not Java null.
        return data;
    }
}
