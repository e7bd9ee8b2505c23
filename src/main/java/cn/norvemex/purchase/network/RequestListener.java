package cn.norvemex.purchase.network;

import cn.norvemex.purchase.network.entity.MamaHaoServerError;

/**
 * Receives the answer of a request on the main thread; BaseActivity and BaseFragment forward it
 * to their onResponseSuccess/onResponseFailure.
 */
public interface RequestListener {

    void onRequestSuccess(ReqTag tag, Object data);

    void onRequestFailure(ReqTag tag, MamaHaoServerError error, AbstractRequest.MamaHaoError clientError);
}
