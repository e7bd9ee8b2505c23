// Stand-in for the NetEase IM chat-room demo (not the real service): only the member the app calls.
package com.netease.nim.chatroom.demo.im.config;

public class AuthPreferences {

    public static void saveUserToken(String token) {
    }
}
