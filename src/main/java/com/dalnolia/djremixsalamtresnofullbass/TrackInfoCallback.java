package com.dalnolia.djremixsalamtresnofullbass;

/**
 * Hears, on the main thread, the tags read from a track's file.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
