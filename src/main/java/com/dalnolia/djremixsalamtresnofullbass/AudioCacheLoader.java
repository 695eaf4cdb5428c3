/*
 * Turns a saved cache file into a live AudioCacheMap registered with AudioCacheService, handling
 * one intent at a time on the IntentService worker thread. It reports the outcome as a local
 * broadcast whose action ends in LOADED, FILE_NOT_FOUND or ERROR, and echoes the filename and the
 * MERGE_AND_DELETE flag so the receiver can match the answer to its request.
 */
package com.dalnolia.djremixsalamtresnofullbass;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app's cache file FILENAME into a map, registers it with AudioCacheService under that
 * name and answers LOADED; FILE_NOT_FOUND or ERROR otherwise. MERGE_AND_DELETE is copied into the
 * answer.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = FileDownloader.EXTRA + "FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = FileDownloader.EXTRA + "MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        File file = getFileStreamPath(filename);
        // Stays LOADED unless the file is missing or reading fails. IllegalArgumentException
        // covers a stored status name that CacheItem.Status.valueOf rejects.
        String result = "LOADED";
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheService.registerCache(filename, AudioCacheMap.read(file));
            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent answer = new Intent("com.exampledev.djremixsalamtresnofullbass.AudioCacheLoader.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(EXTRA_FILENAME, filename);
        answer.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
