package com.dalnolia.djremixsalamtresnofullbass;

/**
 * The tags of a track's file; a tag the file lacks is "".
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String genre;

    TrackInfo(String artist, String album, String genre) {
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        this.genre = genre != null ? genre : "";
    }
}
