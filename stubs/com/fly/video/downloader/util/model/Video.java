// Stand-in for the video downloader library's Video model: a shared video's id and file address.
package com.fly.video.downloader.util.model;

public class Video {
    private final String id;
    private final String url;

    public Video(String id, String url) {
        this.id = id;
        this.url = url;
    }

    public String getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }
}
