/*
 * Holds a playlist's metadata, the defaults its tracks fall back on, and its AudioItem tracks, and
 * moves it between two other forms. PlaylistFile writes it with DataOutputStream as a format tag,
 * ten nullable strings and a counted list of four-string tracks, and open reads that same sequence
 * back. PlaylistExpander assembles one from parallel string arrays. Both build a fresh Playlist
 * and publish it only if no cancel arrived during the track loop. Both keep volatile state flags
 * that another thread can poll.
 */
package com.dalnolia.djremixsalamtresnofullbass;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.StreamCorruptedException;
import java.util.ArrayList;

/**
 * A playlist: what it is, the defaults its tracks fall back on, and its tracks. PlaylistFile keeps
 * one in an app-private file, and PlaylistExpander builds one from string arrays.
 */
public class Playlist {
    String id;
    String name;
    String description;
    String imageName;
    String author;
    String copyright;
    String basePath;
    String defaultTitle;
    String defaultDescription;
    String defaultTrackType;
    /**
     * Tracks keep insertion order, and that order is the order write saves them and open restores
     * them.
     */
    final ArrayList<AudioItem> tracks = new ArrayList<>();

    /**
     * A playlist in an app-private file: open reads it, write writes it. Setting cancelReason from
     * another thread stops a read between tracks.
     */
    static class PlaylistFile {
        /**
         * Any non-null value cancels a read; the shown code treats STOPPED and CANCELLED alike.
         */
        enum CancelReason { STOPPED, CANCELLED }

        /**
         * Written first and compared on read, so a file without this exact tag is rejected before
         * any field is parsed.
         */
        private static final String FORMAT = "playlist 1";

        volatile CancelReason cancelReason;
        /**
         * Taken from the file's timestamp at open, so a caller can compare it with the file's
         * current time later.
         */
        long lastModifiedMillis;
        private Playlist playlist;
        /**
         * Set only by an IOException inside the try, so a missing file thrown by openFileInput
         * leaves it false.
         */
        private boolean failed;
        private volatile boolean reading;
        private volatile boolean writing;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * A missing file throws FileNotFoundException. Content that is not a written playlist
         * throws an IOException (the managers' ERROR_LOADING) and makes hasFailed true.
         */
        void open(Context context, String filename) throws IOException {
            // openFileInput runs before the try, so FileNotFoundException escapes without touching
            // reading, failed or playlist.
            DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
            this.lastModifiedMillis = context.getFileStreamPath(filename).lastModified();
            this.reading = true;
            try {
                if (!FORMAT.equals(in.readUTF())) {
                    throw new StreamCorruptedException(filename + " is not a playlist file");
                }
                Playlist read = new Playlist();
                read.id = readString(in);
                read.name = readString(in);
                read.description = readString(in);
                read.imageName = readString(in);
                read.author = readString(in);
                read.copyright = readString(in);
                read.basePath = readString(in);
                read.defaultTitle = readString(in);
                read.defaultDescription = readString(in);
                read.defaultTrackType = readString(in);
                // A zero or negative count reads no tracks, and a cancel is checked before each
                // track, so a read can stop partway through the list.
                for (int count = in.readInt(); count > 0 && !isCancelled(); count--) {
                    // Java evaluates the four arguments left to right, which reads url, title,
                    // description and trackType in the order write saved them.
                    read.tracks.add(new AudioItem(readString(in), readString(in), readString(in), readString(in)));
                }
                // A cancelled read returns normally but keeps the previously held playlist, so a
                // half-read list is never published.
                if (!isCancelled()) {
                    this.playlist = read;
                }
            } catch (IOException e) {
                this.failed = true;
                throw e;
            } finally {
                // Cleared in finally so a failed or cancelled read never leaves isReading true.
                this.reading = false;
                in.close();
            }
        }

        /**
         * Returns what open last published or what the constructor was given, or null if neither
         * happened.
         */
        Playlist readPlaylist(Context context) {
            return this.playlist;
        }

        void write(Context context, String filename) throws IOException {
            this.writing = true;
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    context.openFileOutput(filename, Context.MODE_PRIVATE)));
            try {
                out.writeUTF(FORMAT);
                writeString(out, this.playlist.id);
                writeString(out, this.playlist.name);
                writeString(out, this.playlist.description);
                writeString(out, this.playlist.imageName);
                writeString(out, this.playlist.author);
                writeString(out, this.playlist.copyright);
                writeString(out, this.playlist.basePath);
                writeString(out, this.playlist.defaultTitle);
                writeString(out, this.playlist.defaultDescription);
                writeString(out, this.playlist.defaultTrackType);
                // The count goes before the tracks because open's loop relies on it to know how
                // many four-string records follow.
                out.writeInt(this.playlist.tracks.size());
                for (AudioItem track : this.playlist.tracks) {
                    writeString(out, track.url);
                    writeString(out, track.title);
                    writeString(out, track.description);
                    writeString(out, track.trackType);
                }
            } finally {
                this.writing = false;
                out.close();
            }
        }

        /**
         * The boolean marker keeps null apart from an empty string: null reads back as null, and
         * "" reads back as "".
         */
        private static String readString(DataInputStream in) throws IOException {
            return in.readBoolean() ? in.readUTF() : null;
        }

        /**
         * A null costs one byte (false). "" costs three bytes: true followed by writeUTF's
         * two-byte length of 0. A string whose modified UTF-8 form exceeds 65535 bytes makes
         * writeUTF throw UTFDataFormatException.
         */
        private static void writeString(DataOutputStream out, String value) throws IOException {
            out.writeBoolean(value != null);
            if (value != null) {
                out.writeUTF(value);
            }
        }

        boolean isCancelled() {
            return this.cancelReason != null;
        }

        boolean hasFailed() {
            return this.failed;
        }

        boolean isReading() {
            return this.reading;
        }

        boolean isWriting() {
            return this.writing;
        }
    }

    /**
     * Builds a playlist from parallel arrays of files, titles, descriptions and track types. A
     * missing or empty title, description or type takes the default, and basePath prefixes each
     * file.
     */
    static class PlaylistExpander {
        final String id;
        final String name;
        String description;
        String imageName;
        String author;
        String copyright;
        String basePath;
        String defaultTitle;
        String defaultDescription;
        String defaultTrackType;
        private Playlist playlist;
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean cancelled;

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Copies the metadata fields as they are at call time, so changes made afterwards don't
         * reach the built playlist. It returns this so getPlaylist can be chained.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.started = true;
            Playlist expanded = new Playlist();
            expanded.id = this.id;
            expanded.name = this.name;
            expanded.description = this.description;
            expanded.imageName = this.imageName;
            expanded.author = this.author;
            expanded.copyright = this.copyright;
            expanded.basePath = this.basePath;
            expanded.defaultTitle = this.defaultTitle;
            expanded.defaultDescription = this.defaultDescription;
            expanded.defaultTrackType = this.defaultTrackType;
            // Only files decides the track count; a cancel from another thread is checked before
            // each track.
            for (int i = 0; i < files.length && !this.cancelled; i++) {
                expanded.tracks.add(new AudioItem(
                        this.basePath != null ? this.basePath + files[i] : files[i],
                        valueOrDefault(titles, i, this.defaultTitle),
                        valueOrDefault(descriptions, i, this.defaultDescription),
                        valueOrDefault(trackTypes, i, this.defaultTrackType)));
            }
            // A cancelled expansion leaves playlist null or at its earlier value.
            if (!this.cancelled) {
                this.playlist = expanded;
            }
            // Set even after a cancel, so isRunning turns false in both cases.
            this.finished = true;
            return this;
        }

        private static String valueOrDefault(String[] values, int index, String defaultValue) {
            // Example: with three files and titles {"A"}, track 0 gets "A" and tracks 1 and 2 get
            // defaultTitle. An entry that is null or "" also falls back to the default.
            return (index < values.length && values[index] != null && values[index].length() > 0)
                    ? values[index] : defaultValue;
        }

        Playlist getPlaylist() {
            return this.playlist;
        }

        void cancel() {
            this.cancelled = true;
        }

        boolean isCancelled() {
            return this.cancelled;
        }

        /**
         * True only between the start and end of expand; before the call isPending is true
         * instead.
         */
        boolean isRunning() {
            return this.started && !this.finished;
        }

        boolean isPending() {
            return !this.started;
        }
    }
}
