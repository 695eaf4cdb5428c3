package com.dalnolia.djremixsalamtresnofullbass;

/**
 * Keeps the playlist that the player plays from. The playlist managers hand it over when they
 * load or expand one.
 */
final class AudioService {
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
