/*
 * Each call starts a new thread that connects, reads the status and disconnects, then posts
 * exactly one result to a main-looper Handler. As a result, the listener runs on the main thread
 * after the connection is closed.
 */
package com.dalnolia.djremixsalamtresnofullbass;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a URL's server, on a worker thread, what it serves there, and answers on the main thread:
 * onLoaded, or onError with -1 for a failed connection and -3 for an HTTP error status.
 */
final class StreamInfoLoader {
    interface Listener {
        void onLoaded(StreamInfo info);

        void onError(String message, int code);
    }

    static void load(final String url, final Listener listener) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                String message = null;
                int code;
                long length = -1;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    int status = connection.getResponseCode();
                    // Only statuses of 400 and above are errors; any lower final status counts as
                    // a success.
                    if (status >= 400) {
                        message = status + " " + connection.getResponseMessage();
                        code = -3;
                    } else {
                        // getContentLengthLong gives -1 when the server sends no usable length,
                        // which is how a live stream ends up reported as -1.
                        length = connection.getContentLengthLong();
                        code = 0;
                    }
                } catch (IOException e) {
                    message = e.toString();
                    code = -1;
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                // Copied into finals for the posted Runnable. On any error, length stays -1 and
                // code is -3 (status text) or -1 (exception text); code 0 means success.
                final String errorMessage = message;
                final int errorCode = code;
                final StreamInfo info = new StreamInfo(length);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (errorCode == 0) {
                            listener.onLoaded(info);
                        } else {
                            listener.onError(errorMessage, errorCode);
                        }
                    }
                });
            }
        }).start();
    }
}
