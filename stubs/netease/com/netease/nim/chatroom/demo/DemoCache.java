// Stand-in for the NetEase IM chat-room demo (not the real service): only the members the app calls.
package com.netease.nim.chatroom.demo;

public class DemoCache {

    private static final ImageLoaderKit imageLoaderKit = new ImageLoaderKit();

    public static ImageLoaderKit getImageLoaderKit() {
        return imageLoaderKit;
    }

    public static void clear() {
    }

    /** The demo's IM image cache; this app keeps none. */
    public static class ImageLoaderKit {
        public void clear() {
        }
    }
}
