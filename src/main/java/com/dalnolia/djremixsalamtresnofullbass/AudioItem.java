package com.dalnolia.djremixsalamtresnofullbass;

/**
 * One track of a playlist: the URL it streams from, what the list shows of it, and its type.
 */
public class AudioItem {
    final String url;
    final String title;
    final String description;
    final String trackType;

    AudioItem(String url, String title, String description, String trackType) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
