// Stand-in for the NetEase IM SDK (not the real service): only the member the app calls.
package com.netease.nimlib.sdk.auth;

public interface AuthService {
    void logout();
}
