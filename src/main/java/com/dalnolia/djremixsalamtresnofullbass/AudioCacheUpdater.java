/*
 * Marks one track as downloaded in a named cache and saves that cache to its file. It works on the
 * live registered map when there is one, so memory and file agree; otherwise it uses the map read
 * from the file, or a new empty one. The answer broadcast echoes KEY, PATH and the two autoplay
 * extras whether saving worked or not.
 */
package com.dalnolia.djremixsalamtresnofullbass;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a download that belongs to another cache file: KEY is flagged downloaded in the map of
 * AUDIO_CACHE_FILENAME (the registered one, else the one in its file) and that file is rewritten.
 * Answers SAVED, or ERROR, with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = FileDownloader.EXTRA;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startWorkerForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored and gets no answer.
        if (!"com.exampledev.djremixsalamtresnofullbass.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        File file = getFileStreamPath(filename);
        String result = "SAVED";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                // A map made here has no listeners and the default capacity, so adding a key past
                // that evicts the least recently used entry and deletes its file.
                cache = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
            }
            // The key is parsed as a URI for its extension, so a key ending in /song.MP3 is stored
            // with .mp3 and later maps to a path ending in .mp3.
            cache.setExtension(key, cache.makeExtension(key));
            cache.setFlag(key, true);
            // On a registered map, this notifies its status listener unless the status was already
            // DOWNLOADED.
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            cache.write(file);
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent answer = new Intent("com.exampledev.djremixsalamtresnofullbass.AudioCacheUpdater.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(EXTRA + "KEY", key);
        answer.putExtra(EXTRA + "PATH", intent.getStringExtra(EXTRA + "PATH"));
        answer.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        answer.putExtra(EXTRA + "AUTOPLAY_INTENT", (Parcelable) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
