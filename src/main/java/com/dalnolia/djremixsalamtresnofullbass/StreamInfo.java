package com.dalnolia.djremixsalamtresnofullbass;

/**
 * What a server says of a URL: the length of what it serves there, or -1 for a live stream,
 * which has none.
 */
final class StreamInfo {
    final long length;

    StreamInfo(long length) {
        this.length = length;
    }
}
