// Stand-in for the NetEase IM chat-room demo (not the real service): there is no IM account server,
// so register() reports success on the main thread.
package com.netease.nim.chatroom.demo.im.business;

import android.os.Handler;
import android.os.Looper;

public class RegisterHttpClient {

    public interface ContactHttpCallback<T> {
        void onSuccess(T t);

        void onFailed(int code, String errorMsg);
    }

    private static final RegisterHttpClient instance = new RegisterHttpClient();

    public static RegisterHttpClient getInstance() {
        return instance;
    }

    public void register(String account, String nickName, String password, final ContactHttpCallback<Void> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(null);
            }
        });
    }
}
