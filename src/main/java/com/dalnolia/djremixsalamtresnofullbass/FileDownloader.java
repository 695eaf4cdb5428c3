/*
 * Fetches one URL into a file per request on the IntentService's single worker thread. Each stage
 * goes out as a local broadcast: DOWNLOADING, throttled PROGRESS, then DOWNLOADED, CANCELLED or
 * ERROR, each carrying FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME from the request. Cancellation
 * works by time: onStartCommand stores a cancel time per URI on the main thread, and the worker
 * checks it before connecting and before each write. A request stamped at or before the cancel is
 * dropped, while a later request for the same URI goes ahead.
 */
package com.dalnolia.djremixsalamtresnofullbass;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one request at a time on its worker thread, and
 * reports each step as a local broadcast. A CANCEL intent stops that URI's download, queued or
 * running.
 */
public class FileDownloader extends IntentService {
    /**
     * Prefix of every extra key, shared with the cache loader, saver and updater.
     */
    static final String EXTRA = "com.exampledev.djremixsalamtresnofullbass.extra.";
    private static final String PREFIX = "com.exampledev.djremixsalamtresnofullbass.FileDownloader.";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    /**
     * URI to the time of its last CANCEL. A download asked for before that time is cancelled.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here on the main thread, like the playlist managers' CANCEL: onHandleIntent would
        // only see it once the running download ends.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()) && intent.hasExtra(EXTRA + "FROM_URI")) {
            // A cancel without TIMESTAMP uses the current time. For example, a cancel at 1000
            // stops a request stamped 900 but not one stamped 1200. Entries are never removed,
            // only overwritten by a later cancel.
            this.cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"),
                    intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        }
        // The cancel intent is still queued; onHandleIntent returns at once for it.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = this.cancelTimes.get(request.getStringExtra(EXTRA + "FROM_URI"));
        // A request without TIMESTAMP counts as 0, so any recorded cancel for its URI stops it.
        return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA + "TIMESTAMP", 0);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // CANCEL was already acted on in onStartCommand; here it ends without a broadcast.
        if (request == null || ACTION_CANCEL.equals(request.getAction())) {
            return;
        }
        // Resolved before the try so the catch can delete a partial file.
        File file = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        HttpURLConnection connection = null;
        try {
            if (isCancelled(request)) {
                broadcast(request, "CANCELLED");
                return;
            }
            connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            if (request.hasExtra(EXTRA + "ACCEPT_HEADER")) {
                connection.setRequestProperty("Accept", request.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            }
            // getResponseCode sends the request. 4xx and 5xx codes become IOExceptions and so end
            // in ERROR.
            if (connection.getResponseCode() >= 400) {
                throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            String mimeType = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared, lower-cased: Audio/MPEG; charset=x is tested as
            // audio/mpeg, so the list must hold lower-case types.
            if (mimeType != null && unacceptable != null
                    && unacceptable.contains(mimeType.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Unacceptable mime type " + mimeType);
            }
            // This is -1 when the server sends no length, and it is passed on unchanged in
            // PROGRESS.
            long totalBytes = connection.getContentLengthLong();
            broadcast(request, "DOWNLOADING");
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long progressBytes = 0;
                long lastProgressTime = 0;
                for (int count; (count = in.read(buffer)) > 0; ) {
                    // Checked before each write, so a cancelled download writes no more bytes.
                    if (isCancelled(request)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    // At most four progress updates a second.
                    if (System.currentTimeMillis() - lastProgressTime >= 250) {
                        // lastProgressTime starts at 0, so the first chunk always sends PROGRESS.
                        // Chunks at 0, 100 and 260 ms after that send at 0 and 260.
                        lastProgressTime = System.currentTimeMillis();
                        send(answer(request, "PROGRESS")
                                .putExtra(EXTRA + "PROGRESS_BYTES", progressBytes)
                                .putExtra(EXTRA + "TOTAL_BYTES", totalBytes));
                    }
                }
            } finally {
                // Both streams close even when a write throws; the IOException then reaches the
                // catch.
                in.close();
                out.close();
            }
            if (cancelled) {
                // The partly written file is removed before CANCELLED goes out.
                file.delete();
                broadcast(request, "CANCELLED");
                return;
            }
            // Only DOWNLOADED passes the autoplay extras on.
            send(answer(request, "DOWNLOADED")
                    .putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false))
                    .putExtra(EXTRA + "AUTOPLAY_INTENT", (Parcelable) request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT")));
        } catch (IOException e) {
            // Deletes whatever was written, if anything. ERROR_MESSAGE holds the exception's class
            // name and message.
            file.delete();
            send(answer(request, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", e.toString()));
        } finally {
            if (connection != null) {
                // Runs on every path; on the early cancel return, connection is still null and
                // this is skipped.
                connection.disconnect();
            }
        }
    }

    private Intent answer(Intent request, String name) {
        Intent intent = new Intent(PREFIX + "broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        intent.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
        // Echoed unchanged; it is null when the request had none.
        intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        return intent;
    }

    private void broadcast(Intent request, String name) {
        send(answer(request, name));
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
