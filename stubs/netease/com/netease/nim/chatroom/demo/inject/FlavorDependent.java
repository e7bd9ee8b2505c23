// Stand-in for the NetEase IM chat-room demo (not the real service): only the members the app calls.
package com.netease.nim.chatroom.demo.inject;

public class FlavorDependent {

    private static final FlavorDependent instance = new FlavorDependent();

    public static FlavorDependent getInstance() {
        return instance;
    }

    public void onLogout() {
    }
}
