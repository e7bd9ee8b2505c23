package cn.norvemex.purchase.network;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import cn.norvemex.purchase.network.entity.MamaHaoServerError;

/**
 * Parses the data array into a list; an absent or empty data gives an empty list, never null.
 */
public class PureListRequest<T, E extends MamaHaoServerError> extends AbstractRequest<List<T>, E> {

    private final Class<T> cls;

    public PureListRequest(Context context, String url, RequestListener listener, Class<T> cls) {
        super(context, url, listener);
        this.cls = cls;
    }

    @Override
    protected List<T> parse(JsonElement data) {
        if (!data.isJsonArray()) {
            return new ArrayList<T>();
        }
        return GSON.fromJson(data, TypeToken.getParameterized(ArrayList.class, cls).getType());
    }
}
