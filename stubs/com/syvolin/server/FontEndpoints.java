/*
 * Stand-in for the font store host (GetFontTTFSingleInstance's catalogue URLs, setting fonts.host):
 * serves the font files it holds at /ttf/<file name>. Tests add files with add(name, bytes); a file
 * not added answers 404.
 */
package com.syvolin.server;

public final class FontEndpoints {
    private static ApiServer server;

    static void register(final ApiServer s) {
        server = s;
        System.setProperty("fonts.host", s.url());
    }

    /** Serves data at /ttf/name from now on. */
    public static synchronized void add(String name, final byte[] data) {
        server.on("/ttf/" + name, r -> {
            r.contentType = "font/ttf";
            return data;
        });
    }
}
