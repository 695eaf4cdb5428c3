package com.dalnolia.djremixsalamtresnofullbass;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the AudioCacheMap registered under FILENAME to the app's file of that name, then answers
 * SAVED, or ERROR when no map is registered or the write fails.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = FileDownloader.EXTRA + "FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The saver and the updater are started with startForegroundService, so each must call
     * startForeground. The notification goes to the channel that AudioCacheService creates.
     */
    static void startWorkerForeground(Service service) {
        service.startForeground(1, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startWorkerForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = "ERROR";
        try {
            if (cache != null) {
                cache.write(getFileStreamPath(filename));
                result = "SAVED";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent answer = new Intent("com.exampledev.djremixsalamtresnofullbass.AudioCacheSaver.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
