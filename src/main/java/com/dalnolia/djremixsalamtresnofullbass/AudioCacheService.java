/*
 * Runs the audio download cache as an Android service: it holds one AudioCacheMap for the current
 * cache file, starts FileDownloader work for each requested URI, and hands loading, saving and
 * cross-file updates to the AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater services.
 * Their results come back as local broadcasts to four inner receivers, which update the map, the
 * pending-key set and the foreground-notification counter, and then send this service's own
 * AudioCache broadcasts. A static registry maps cache filenames to maps and is shared across
 * instances, while lastChangeTime against lastSaveTime decides whether a save is needed. onCreate
 * must run before any command, because it attaches the status listener and registers the receivers
 * that close each operation.
 */
package com.dalnolia.djremixsalamtresnofullbass;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Process-wide registry of cache maps keyed by cache filename, outliving any one service
     * instance; it stays null until the first registerCache with a non-empty name, so getCache
     * returns null before that.
     */
    private static Map<String, AudioCacheMap> caches;
    LocalBroadcastManager localBroadcastManager;
    /**
     * When non-null, it receives each status change after the local STATUS_CHANGE broadcast has
     * been sent.
     */
    private AudioCacheApi.AudioCacheListener listener;
    /**
     * Counts downloads that hold the foreground notification: showForegroundNotification adds one,
     * and each terminal broadcast for a pending or current download takes one back. Example: two
     * enqueues give 2; the first DOWNLOADED gives 1 and the notification stays; the second gives
     * 0, which saves if changed and stops foreground.
     */
    private int activeDownloads = 0;
    /**
     * Name of the cache file whose map is cacheMap; "" means no file has been chosen yet, and
     * downloads enqueued then are tagged with "".
     */
    private String currentFilename = "";
    /**
     * Name of the load in flight; loadFile refuses to start the same name twice, and loader
     * broadcasts for other names are ignored except in merge mode.
     */
    private String loadingFilename;
    /**
     * Stamped whenever a status changes or a load or merge completes; hasUnsavedChanges compares
     * it against lastSaveTime, and both start at 0, so nothing counts as unsaved until the first
     * change.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * A filename to load once the save in flight ends; "" means none, and each of the three saver
     * outcomes checks it.
     */
    private String preloadFilename = "";
    /**
     * Built once and reused, so every progress update and the foreground notification share one
     * builder and one notification id.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Name of the save in flight; startSaving won't start a second save of the same name, and
     * saver broadcasts for other names are ignored.
     */
    private String savingFilename;
    /**
     * Keys of downloads this service started that have not reached a terminal broadcast; each
     * removal site sets the field back to null when the set empties, and isPending treats null as
     * empty.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Capacity given to every AudioCacheMap this service creates.
     */
    static int getDefaultCapacity() {
        return 1024;
    }

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Handles results from AudioCacheUpdater, which records downloads that finished for a cache
     * file other than the current one, and takes back the foreground count for keys still pending
     * here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String key;
            String path;
            PendingIntent autoplayIntent;
            String action = intent.getAction();
            // A SAVED result may fire the autoplay intent, then either closes a pending download
            // or, for a non-pending key, only tells listeners it was downloaded.
            if ("com.exampledev.djremixsalamtresnofullbass.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                key = intent.getStringExtra("com.exampledev.djremixsalamtresnofullbass.extra.KEY");
                if (key != null && key.length() > 0) {
                    path = intent.getStringExtra("com.exampledev.djremixsalamtresnofullbass.extra.PATH");
                    if (intent.getBooleanExtra("com.exampledev.djremixsalamtresnofullbass.extra.AUTOPLAY", false)) {
                        autoplayIntent = intent.getParcelableExtra("com.exampledev.djremixsalamtresnofullbass.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            // A canceled PendingIntent is swallowed, so a dead autoplay target
                            // still lets the bookkeeping below run.
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Only pending keys hold a count in activeDownloads, so only they may
                    // decrement it; the later broadcast is reached only for keys that are not
                    // pending.
                    if (AudioCacheService.this.isPending(key)) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        AudioCacheService.this.activeDownloads--;
                        // Clamped at zero so extra terminal broadcasts can't drive the counter
                        // negative; at zero, unsaved changes are saved before the notification is
                        // removed.
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                            return;
                        }
                        return;
                    }
                    AudioCacheService.this.broadcastDownloaded(key, path);
                }
            } else if ("com.exampledev.djremixsalamtresnofullbass.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("com.exampledev.djremixsalamtresnofullbass.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            } else if ("com.exampledev.djremixsalamtresnofullbass.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.exampledev.djremixsalamtresnofullbass.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Given to every map this service adopts; the map reports each deletion, and success becomes a
     * DELETED broadcast while failure becomes an ERROR broadcast naming the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String key, String path, boolean success) {
            if (success) {
                AudioCacheService.this.broadcastDeleted(key, path);
            } else {
                AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Built at field initialization with the delete listener, which is already set because it is
     * declared above; the status listener is declared further down and is still null here, so
     * onCreate attaches it.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCapacity(), this.deleteListener);
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Handles AudioCacheLoader results in two modes: a plain load of the current file, and a
     * merge-and-delete load started by preloadFile that folds another file into the current map.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.exampledev.djremixsalamtresnofullbass.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.exampledev.djremixsalamtresnofullbass.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Merge mode, which only preloadFile requests; it succeeds only when a map is
                    // registered under the loaded name and that name is not the current file.
                    if (intent.getBooleanExtra("com.exampledev.djremixsalamtresnofullbass.extra.MERGE_AND_DELETE", false)) {
                        // merge the loaded cache into the current one, then delete its file
                        boolean success = false;
                        if (filename.length() > 0 && !filename.equals(AudioCacheService.this.currentFilename)) {
                            final AudioCacheMap sourceCache = AudioCacheService.getCache(filename);
                            if (sourceCache != null) {
                                // The adopted map is rewired so its deletions and status changes
                                // report to this service.
                                sourceCache.deleteListener = AudioCacheService.this.deleteListener;
                                sourceCache.statusListener = AudioCacheService.this.statusListener;
                                // Unless the two are the same map or there is no current map, the
                                // current entries are merged into the loaded map, which then
                                // becomes current. Example: current "a", preloaded "b": b's map
                                // absorbs a's entries, is registered under "a", b's file is
                                // deleted, "b" is flagged not found and dropped from the registry.
                                if (!(sourceCache == AudioCacheService.this.cacheMap || AudioCacheService.this.cacheMap == null)) {
                                    sourceCache.merge(AudioCacheService.this.cacheMap);
                                }
                                AudioCacheService.this.cacheMap = sourceCache;
                                AudioCacheService.registerCache(AudioCacheService.this.currentFilename, AudioCacheService.this.cacheMap);
                                File cacheFile = AudioCacheService.this.getFileStreamPath(filename);
                                final String path = cacheFile.getAbsolutePath();
                                // Deletion runs asynchronously, and its result is not used.
                                if (cacheFile.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public final void onComplete(boolean success) {
                                            // nothing to do after the merged file is removed
                                        }
                                    }).execute(path);
                                }
                                // The persisted flag makes later preloadFile calls for this name
                                // skip the loader.
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);
                                if (filename.length() > 0 && AudioCacheService.caches != null) {
                                    AudioCacheService.caches.remove(filename);
                                }
                                success = true;
                            }
                        }
                        // Both outcomes return; only a successful merge stamps a change and
                        // broadcasts LOADED, and a failed merge is silent.
                        if (success) {
                            // Stamping the change makes the merged map count as unsaved, so the
                            // next saveIfChanged writes it under the current name.
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                            return;
                        }
                        return;
                    } else if (filename.equals(AudioCacheService.this.currentFilename)) {
                        // If the registry holds a map under this name that differs from cacheMap,
                        // the current entries are merged into it and it is adopted; if the
                        // registry holds cacheMap itself, nothing is merged.
                        AudioCacheService.this.switchCurrentFile(filename, true);
                        if (filename.equals(AudioCacheService.this.preloadFilename)) {
                            AudioCacheService.this.preloadFilename = "";
                        }
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                        // Clearing the in-flight name lets the same file be loaded again later.
                        AudioCacheService.this.loadingFilename = "";
                        return;
                    } else {
                        return;
                    }
                }
                // A LOADED result without a filename is ignored.
                return;
            }
            String filename;
            if ("com.exampledev.djremixsalamtresnofullbass.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.exampledev.djremixsalamtresnofullbass.extra.FILENAME");
                // Only the load in flight is reported as cancelled; clearing its name allows a
                // retry.
                if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.exampledev.djremixsalamtresnofullbass.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                filename = intent.getStringExtra("com.exampledev.djremixsalamtresnofullbass.extra.FILENAME");
                // A missing file in merge mode is only flagged, so preloadFile won't ask for it
                // again; no broadcast is sent.
                if (intent.getBooleanExtra("com.exampledev.djremixsalamtresnofullbass.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                    return;
                } else if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                    return;
                } else {
                    return;
                }
            } else if ("com.exampledev.djremixsalamtresnofullbass.AudioCacheLoader.broadcast.ERROR".equals(action) && !intent.getBooleanExtra("com.exampledev.djremixsalamtresnofullbass.extra.MERGE_AND_DELETE", false)) {
                filename = intent.getStringExtra("com.exampledev.djremixsalamtresnofullbass.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results for the save in flight: each outcome reports to listeners,
     * clears savingFilename, and then starts any load that was waiting for the save to finish.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;
            if ("com.exampledev.djremixsalamtresnofullbass.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra("com.exampledev.djremixsalamtresnofullbass.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    // After this stamp, hasUnsavedChanges stays false until a later change is
                    // stamped.
                    AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                    // Must run before savingFilename is cleared, because broadcastSaved reads that
                    // field for its FILENAME extra.
                    AudioCacheService.this.broadcastSaved();
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.preloadFilename != null && AudioCacheService.this.preloadFilename.length() > 0) {
                        // loadFile also clears preloadFilename when the names match, and the next
                        // line clears it regardless.
                        AudioCacheService.this.loadFile(AudioCacheService.this.preloadFilename);
                        AudioCacheService.this.preloadFilename = "";
                    }
                }
            } else if ("com.exampledev.djremixsalamtresnofullbass.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.exampledev.djremixsalamtresnofullbass.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.preloadFilename != null && AudioCacheService.this.preloadFilename.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.preloadFilename);
                        AudioCacheService.this.preloadFilename = "";
                    }
                }
            } else if ("com.exampledev.djremixsalamtresnofullbass.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.exampledev.djremixsalamtresnofullbass.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.preloadFilename != null && AudioCacheService.this.preloadFilename.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.preloadFilename);
                        AudioCacheService.this.preloadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts; each branch acts only when the download was tagged with
     * the current file or the current map already knows the key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String key;
            String path;
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.exampledev.djremixsalamtresnofullbass.extra.AUDIO_CACHE_FILENAME");
            // The tag is the currentFilename captured at enqueue time. Example: enqueued while "a"
            // was current, then switched to "b": isCurrent is false, and events are handled only
            // if b's map contains the key.
            boolean isCurrent = audioCacheFilename != null && audioCacheFilename.equals(AudioCacheService.this.currentFilename);
            // The key is added to pending even when it was queued by enqueueDownload; the set
            // ignores the duplicate.
            if ("com.exampledev.djremixsalamtresnofullbass.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                key = intent.getStringExtra("com.exampledev.djremixsalamtresnofullbass.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.contains(key))) {
                    path = intent.getStringExtra("com.exampledev.djremixsalamtresnofullbass.extra.TO_PATH");
                    AudioCacheService.this.cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);
                    AudioCacheService.this.addPending(key);
                    AudioCacheService.this.broadcastDownloading(key, path);
                }
            }
            // This is a separate if, not an else: a DOWNLOADING action matches none of the
            // branches below, and the chain from here on handles the rest.
            if ("com.exampledev.djremixsalamtresnofullbass.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                key = intent.getStringExtra("com.exampledev.djremixsalamtresnofullbass.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.contains(key))) {
                    path = intent.getStringExtra("com.exampledev.djremixsalamtresnofullbass.extra.TO_PATH");
                    // The flag is set true on download; deleteCacheItem sets it back to false
                    // after removing the file.
                    AudioCacheService.this.cacheMap.setFlag(key, true);
                    AudioCacheService.this.cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
                    if (intent.getBooleanExtra("com.exampledev.djremixsalamtresnofullbass.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.exampledev.djremixsalamtresnofullbass.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Computed before the key is removed, since removal would make isPending false
                    // for the rest of the branch.
                    boolean isForeground = isCurrent || AudioCacheService.this.isPending(key);
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.broadcastDownloaded(key, path);
                    // Only downloads that hold a foreground count, either current ones or pending
                    // ones, take it back.
                    if (isForeground) {
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
                // A download tagged with another cache file is passed on to AudioCacheUpdater so
                // that file's map records it; key here is the FROM_URI read above, and the checks
                // cover it being null or empty.
                if (!isCurrent) {
                    // the download belongs to another cache file: let the updater record it there
                    path = intent.getStringExtra("com.exampledev.djremixsalamtresnofullbass.extra.TO_PATH");
                    if (audioCacheFilename != null && audioCacheFilename.length() > 0 && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
                        Intent updaterIntent = new Intent("com.exampledev.djremixsalamtresnofullbass.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                        // All incoming extras are copied, then the filename, key and path are set
                        // explicitly under the names the updater's results use.
                        updaterIntent.putExtras(intent.getExtras());
                        updaterIntent.putExtra("com.exampledev.djremixsalamtresnofullbass.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                        updaterIntent.putExtra("com.exampledev.djremixsalamtresnofullbass.extra.KEY", key);
                        updaterIntent.putExtra("com.exampledev.djremixsalamtresnofullbass.extra.PATH", path);
                        // On Android O and later, a service started this way must call
                        // startForeground soon after it starts, a rule the platform enforces.
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            } else if ("com.exampledev.djremixsalamtresnofullbass.FileDownloader.broadcast.PROGRESS".equals(action)) {
                key = intent.getStringExtra("com.exampledev.djremixsalamtresnofullbass.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.contains(key))) {
                    // Missing extras read as 0; both values are narrowed to int for setProgress,
                    // so byte counts above 2147483647 don't keep their value.
                    long progressBytes = intent.getLongExtra("com.exampledev.djremixsalamtresnofullbass.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.exampledev.djremixsalamtresnofullbass.extra.TOTAL_BYTES", 0);
                    path = intent.getStringExtra("com.exampledev.djremixsalamtresnofullbass.extra.TO_PATH");
                    String fileName = "";
                    if (path != null) {
                        // Only the part after the last '/' is kept. A '\\' is tried only when there is
                        // no '/', and with neither the whole path is shown.
                        int pos = path.lastIndexOf('/');
                        if (pos < 0) {
                            pos = path.lastIndexOf('\\');
                        }
                        // Example: "/data/files/song.mp3" gives "song.mp3", "C:\music\b.ogg" gives
                        // "b.ogg", and "track" gives "track".
                        fileName = pos >= 0 ? path.substring(pos + 1) : path;
                    }
                    // Uses the same id as startForeground, so progress replaces the foreground
                    // notification's content rather than adding another.
                    notificationManager.notify(R.id.audio_download_notification, getProgressNotificationBuilder()
                            .setContentText(fileName).setProgress((int) totalBytes, (int) progressBytes, false).build());
                }
            } else if ("com.exampledev.djremixsalamtresnofullbass.FileDownloader.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("com.exampledev.djremixsalamtresnofullbass.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.contains(key))) {
                    // The status is always set to CANCELLED, but the counter and pending set
                    // change only for downloads that hold a count.
                    AudioCacheService.this.cacheMap.setStatus(key, CacheItem.Status.CANCELLED);
                    if (isCurrent || AudioCacheService.this.isPending(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if ("com.exampledev.djremixsalamtresnofullbass.FileDownloader.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.exampledev.djremixsalamtresnofullbass.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.contains(key))) {
                    AudioCacheService.this.cacheMap.setStatus(key, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.exampledev.djremixsalamtresnofullbass.extra.ERROR_MESSAGE");
                    // A missing or empty message sends the generic error, whose message extra is
                    // "".
                    if (errorMessage == null || errorMessage.length() <= 0) {
                        AudioCacheService.this.broadcastError();
                    } else {
                        AudioCacheService.this.broadcastErrorMessage(errorMessage);
                    }
                    if (isCurrent || AudioCacheService.this.isPending(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Attached to every adopted map: each status change marks the cache unsaved, sends a
     * STATUS_CHANGE broadcast carrying the status name and the key as FILE, and is then forwarded
     * to the external listener if one is set.
     */
    private AudioCacheListener statusListener = new AudioCacheListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastStatusChanged(key, status);
            if (AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Each call adds one to the counter that terminal broadcasts take back; repeated
     * startForeground calls with the same id update a single notification.
     */
    private void showForegroundNotification(Notification notification) {
        this.activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    private void broadcastStatusChanged(String key, CacheItem.Status status) {
        Intent intentBroadcast = new Intent();
        intentBroadcast.setAction("com.exampledev.djremixsalamtresnofullbass.AudioCache.broadcast.STATUS_CHANGE");
        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        intentBroadcast.putExtra("com.exampledev.djremixsalamtresnofullbass.extra.STATUS", status.name());
        intentBroadcast.putExtra("com.exampledev.djremixsalamtresnofullbass.extra.FILE", key);
        this.localBroadcastManager.sendBroadcast(intentBroadcast);
    }

    /**
     * Null or empty names are ignored; a null cache removes the entry, since ConcurrentHashMap
     * does not accept null values. The map is created on first use.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (cache != null) {
                caches.put(filename, cache);
            } else {
                caches.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when nothing is stored
     * under the name.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename == null || filename.length() <= 0 || caches == null) {
            return null;
        }
        return caches.get(filename);
    }

    /**
     * Persists a "notfound_" + filename flag in the private "AudioCacheService" preferences, so
     * "b.cache" becomes key "notfound_b.cache"; apply writes asynchronously, and preloadFile reads
     * the flag.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Saves the current map under the current name only if a change was stamped after the last
     * completed save.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            saveCache(this.currentFilename);
        }
    }

    private void saveCache(String filename) {
        startSaving(filename, this.cacheMap);
    }

    /**
     * Ignores null or empty names, a null map, and a name already being saved; the map is
     * registered before the saver starts, and savingFilename is set first so the saver's result
     * matches it.
     */
    private void startSaving(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(this.savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, cache);
            intent.putExtra("com.exampledev.djremixsalamtresnofullbass.extra.FILENAME", filename);
            this.savingFilename = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Reports the name in savingFilename, so it depends on being called before that field is
     * cleared.
     */
    private void broadcastSaved() {
        Intent intent = new Intent();
        intent.setAction("com.exampledev.djremixsalamtresnofullbass.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.exampledev.djremixsalamtresnofullbass.extra.FILENAME", this.savingFilename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Refuses a null or empty name and the name already loading; the result arrives as a loader
     * broadcast, and a pending preload of the same name is cleared because this load covers it.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(this.loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.exampledev.djremixsalamtresnofullbass.extra.FILENAME", filename);
            this.loadingFilename = filename;
            startService(intent);
            if (filename.equals(this.preloadFilename)) {
                this.preloadFilename = "";
            }
        }
    }

    /**
     * With no registered map, a fresh empty map replaces the current one and is registered, a load
     * is started, and the old entries are not merged even when merge is true; with a registered
     * map, that map is adopted and merged into when requested. currentFilename is assigned last,
     * and the LOADED handler compares against it when the result arrives.
     */
    private void switchCurrentFile(String filename, boolean merge) {
        AudioCacheMap newCache = getCache(filename);
        if (newCache == null) {
            this.cacheMap = new AudioCacheMap(getDefaultCapacity(), this.deleteListener);
            this.cacheMap.statusListener = this.statusListener;
            registerCache(filename, this.cacheMap);
            loadFile(filename);
        } else {
            newCache.deleteListener = this.deleteListener;
            newCache.statusListener = this.statusListener;
            // Merges only when merge is true, a current map exists, and the registered map is a
            // different object.
            if (!(!merge || this.cacheMap == null || newCache == this.cacheMap)) {
                newCache.merge(this.cacheMap);
            }
            this.cacheMap = newCache;
        }
        this.currentFilename = filename;
    }

    /**
     * A strict comparison, so a change and a save stamped in the same millisecond count as saved.
     */
    private boolean hasUnsavedChanges() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set first, because every receiver below registers with it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        ConnectivityUtil.init(getApplicationContext());
        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channel "audio_cache" matches the id the progress builder uses; it is low importance,
        // hidden on the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }
        // Replaces a null map or the shared EMPTY map with a fresh one before listeners are
        // attached.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(getDefaultCapacity(), this.deleteListener);
        }
        // Attached here and not at field initialization, because statusListener was still null
        // when cacheMap was built.
        this.cacheMap.statusListener = this.statusListener;
        // Each receiver is created and registered once; the null checks prevent double
        // registration, and onDestroy unregisters them and sets them back to null.
        if (this.downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.exampledev.djremixsalamtresnofullbass.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.exampledev.djremixsalamtresnofullbass.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.exampledev.djremixsalamtresnofullbass.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.exampledev.djremixsalamtresnofullbass.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.exampledev.djremixsalamtresnofullbass.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            this.localBroadcastManager.registerReceiver(this.downloaderReceiver, filter);
        }
        if (this.saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.exampledev.djremixsalamtresnofullbass.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.exampledev.djremixsalamtresnofullbass.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.exampledev.djremixsalamtresnofullbass.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            this.localBroadcastManager.registerReceiver(this.saverReceiver, saverFilter);
            // Reset along with registration, so no save counts as in flight when the service
            // starts.
            this.savingFilename = "";
        }
        if (this.loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.exampledev.djremixsalamtresnofullbass.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.exampledev.djremixsalamtresnofullbass.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.exampledev.djremixsalamtresnofullbass.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.exampledev.djremixsalamtresnofullbass.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            this.localBroadcastManager.registerReceiver(this.loaderReceiver, loaderFilter);
            this.loadingFilename = "";
        }
        if (this.updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.exampledev.djremixsalamtresnofullbass.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.exampledev.djremixsalamtresnofullbass.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.exampledev.djremixsalamtresnofullbass.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            this.localBroadcastManager.registerReceiver(this.updaterReceiver, updaterFilter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each action is handled synchronously, and every path returns START_NOT_STICKY, so the
        // system will not recreate the service with a null intent after it is killed.
        String action = intent.getAction();
        if (action.equals("com.exampledev.djremixsalamtresnofullbass.AudioCache.action.START")) {
            return Service.START_NOT_STICKY;
        }
        if (action.equals("com.exampledev.djremixsalamtresnofullbass.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.exampledev.djremixsalamtresnofullbass.extra.FILENAME");
            // Falls back to the current file; if both names are empty, startSaving ignores the
            // request.
            if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                filename = this.currentFilename;
            }
            // Without ONLY_IF_CHANGED the save is unconditional; with it, the save runs only if
            // there are unsaved changes.
            if (!intent.getBooleanExtra("com.exampledev.djremixsalamtresnofullbass.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.exampledev.djremixsalamtresnofullbass.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.exampledev.djremixsalamtresnofullbass.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                filename = this.currentFilename;
            }
            loadFile(filename);
        } else if (action.equals("com.exampledev.djremixsalamtresnofullbass.AudioCache.action.SET_ITEM")) {
            // nothing to do for SET_ITEM
        } else if (action.equals("com.exampledev.djremixsalamtresnofullbass.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.exampledev.djremixsalamtresnofullbass.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.exampledev.djremixsalamtresnofullbass.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.exampledev.djremixsalamtresnofullbass.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.exampledev.djremixsalamtresnofullbass.extra.AUTOPLAY_INTENT");
            enqueueDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.exampledev.djremixsalamtresnofullbass.AudioCache.action.DELETE")) {
            deleteCacheItem(intent.getStringExtra("com.exampledev.djremixsalamtresnofullbass.extra.FROM_URI"));
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns a new binder wrapping this instance on each bind.
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again later.
        return true;
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no broadcast can reach this instance while it shuts
        // down.
        if (this.downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFilename = "";
        }
        if (this.loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }
        if (this.updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // The save is started with the map still registered in the static registry, which outlives
        // this instance.
        saveIfChanged();
        // The listeners are detached because the map can stay reachable through the static
        // registry and must no longer call back into a destroyed service.
        if (this.cacheMap != null) {
            this.cacheMap.statusListener = null;
            this.cacheMap.deleteListener = null;
        }
        this.cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * This accessor and those below guard against the null cacheMap left by onDestroy, either
     * doing nothing or returning an empty value.
     */
    public final void setItemFlag(String key, boolean flag) {
        if (this.cacheMap != null) {
            this.cacheMap.setFlag(key, flag);
        }
    }

    public final void setItemSize(String key, int size) {
        if (this.cacheMap != null) {
            this.cacheMap.setSize(key, size);
        }
    }

    public final void setItemStatus(String key, CacheItem.Status status) {
        if (this.cacheMap != null) {
            this.cacheMap.setStatus(key, status);
        }
    }

    public final void setItemSizeAndStatus(String key, int size, CacheItem.Status status) {
        if (this.cacheMap != null) {
            this.cacheMap.setSizeAndStatus(key, size, status);
        }
    }

    public final CacheItem getCacheItem(String key) {
        if (this.cacheMap != null) {
            return this.cacheMap.getItem(key);
        }
        // With no map, a CacheItem.empty() value is returned rather than null.
        return CacheItem.empty();
    }

    public final String getDownloadPath(String key) {
        return this.cacheMap != null ? this.cacheMap.getDownloadPath(key) : "";
    }

    public final String getCacheFilePath(String key) {
        return this.cacheMap != null ? this.cacheMap.getCacheFilePath(key) : "";
    }

    public final boolean isLoaded(String key) {
        return this.cacheMap != null ? this.cacheMap.contains(key) : false;
    }

    public final boolean isReady(String key) {
        return this.cacheMap != null ? this.cacheMap.isReady(key) : false;
    }

    public final String getCacheDirectory() {
        return this.cacheMap != null ? this.cacheMap.getDirectory() : "";
    }

    /**
     * The same name does nothing. If no file was chosen yet, the current map is merged into the
     * new file's map so earlier entries are kept. Otherwise the current map is registered and
     * saved under its own name before switching without a merge; with no map at all, the switch is
     * made without a merge.
     */
    public final void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (this.cacheMap != null) {
                if (filename.equals(this.currentFilename)) {
                    return;
                }
                if (this.currentFilename == null || this.currentFilename.length() <= 0) {
                    switchCurrentFile(filename, true);
                    return;
                }
                registerCache(this.currentFilename, this.cacheMap);
                saveCache(this.currentFilename);
            }
            switchCurrentFile(filename, false);
        }
    }

    /**
     * Skips files flagged not found and the current file; otherwise it asks the loader to merge
     * and delete, and the result is handled by the merge branch of the loader receiver.
     * loadingFilename is not set, so this load doesn't block loadFile.
     */
    public final void preloadFile(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }
            if (!notFound && !filename.equals(this.currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.exampledev.djremixsalamtresnofullbass.extra.FILENAME", filename);
                intent.putExtra("com.exampledev.djremixsalamtresnofullbass.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Returns false for a missing map, a null or empty key, no connectivity, or an item that is
     * not ready; otherwise it returns true, even when there is no download path and nothing
     * changes.
     */
    public final boolean deleteCacheItem(final String key) {
        if (this.cacheMap == null || key == null || key.length() <= 0) {
            return false;
        }
        if (!ConnectivityUtil.isAvailable() || !this.cacheMap.isReady(key)) {
            return false;
        }
        // An existing file is deleted asynchronously and the item is reset on success; a path
        // whose file is already gone is reset at once, with no DELETED broadcast.
        final String downloadPath = this.cacheMap.getDownloadPath(key);
        if (downloadPath != null && downloadPath.length() > 0) {
            File file = new File(downloadPath);
            if (file.exists()) {
                // The map the key is in now: the service may be destroyed or switch files first.
                final AudioCacheMap map = this.cacheMap;
                new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                    @Override
                    public final void onComplete(boolean success) {
                        if (success) {
                            // Resets the item in the map captured above, which may no longer be
                            // cacheMap by the time the deletion finishes.
                            map.setFlag(key, false);
                            map.setStatus(key, CacheItem.Status.READY);
                            AudioCacheService.this.broadcastDeleted(key, downloadPath);
                            return;
                        }
                        AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, downloadPath));
                    }
                }).execute(downloadPath);
            } else {
                this.cacheMap.setFlag(key, false);
                this.cacheMap.setStatus(key, CacheItem.Status.READY);
            }
        }
        return true;
    }

    /**
     * Shorthand for a download that keeps a cached copy, without autoplay.
     */
    public final boolean enqueueSimpleDownload(String fromUri) {
        return enqueueDownload(fromUri, false, false, null);
    }

    /**
     * An already pending URI returns true without a second download. A ready item whose file
     * exists returns true with ALREADY_IN_CACHE and no notification. Without connectivity, a
     * missing map or an empty URI, it returns false.
     */
    public final boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(fromUri)) {
            return true;
        }
        if (this.cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // overwrite only decides whether this cache check is skipped.
            if (!overwrite && this.cacheMap.isReady(fromUri)) {
                String path = this.cacheMap.getDownloadPath(fromUri);
                if (new File(path).exists()) {
                    this.cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUri, path);
                    return true;
                }
            }
            if (ConnectivityUtil.isAvailable()) {
                // The notification and counter increment come only with a download that will end
                // in a terminal broadcast, which takes them back.
                showForegroundNotification(getProgressNotificationBuilder().setContentText("").build());
                this.cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
                new File(this.cacheMap.getDirectory()).mkdirs();
                // The extension is stored before the download path is read for TO_PATH below.
                String extension = this.cacheMap.makeExtension(fromUri);
                this.cacheMap.setExtension(fromUri, extension);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.exampledev.djremixsalamtresnofullbass.extra.FROM_URI", fromUri);
                intent.putExtra("com.exampledev.djremixsalamtresnofullbass.extra.TO_PATH", this.cacheMap.getDownloadPath(fromUri));
                intent.putExtra("com.exampledev.djremixsalamtresnofullbass.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.exampledev.djremixsalamtresnofullbass.extra.AUTOPLAY", autoplay);
                // Tags the download with the current file, which the downloader receiver later
                // compares to decide isCurrent.
                intent.putExtra("com.exampledev.djremixsalamtresnofullbass.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                intent.putExtra("com.exampledev.djremixsalamtresnofullbass.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.exampledev.djremixsalamtresnofullbass.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader always receives false here, whatever overwrite was passed in.
                intent.putExtra("com.exampledev.djremixsalamtresnofullbass.extra.OVERWRITE", false);
                // text/html responses are listed as unacceptable.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.exampledev.djremixsalamtresnofullbass.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);
                // Marked pending only after the downloader has been started; the terminal
                // broadcast removes the key and takes back the count added above.
                addPending(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Only queued or downloading items are sent a CANCEL; pending-set and counter bookkeeping is
     * left to the broadcasts handled by the downloader receiver.
     */
    public final void cancelDownload(String fromUri) {
        if (this.cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.Status status = this.cacheMap.getStatus(fromUri);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("com.exampledev.djremixsalamtresnofullbass.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.exampledev.djremixsalamtresnofullbass.extra.FROM_URI", fromUri);
                intent.putExtra("com.exampledev.djremixsalamtresnofullbass.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.exampledev.djremixsalamtresnofullbass.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Attaches the key as FILE, so listeners can tell which item failed.
     */
    final void broadcastErrorMessage(String key, String errorMessage) {
        Intent intentBroadcast = new Intent();
        intentBroadcast.setAction("com.exampledev.djremixsalamtresnofullbass.AudioCache.broadcast.ERROR");
        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        intentBroadcast.putExtra("com.exampledev.djremixsalamtresnofullbass.extra.ERROR_MESSAGE", errorMessage);
        intentBroadcast.putExtra("com.exampledev.djremixsalamtresnofullbass.extra.FILE", key);
        this.localBroadcastManager.sendBroadcast(intentBroadcast);
    }

    /**
     * Sends an ERROR broadcast whose message extra is "" and which carries no FILE extra.
     */
    final void broadcastError() {
        broadcastErrorMessage("");
    }

    /**
     * The overload without a key, used for download errors and load or save failures.
     */
    private void broadcastErrorMessage(String errorMessage) {
        Intent intentBroadcast = new Intent();
        intentBroadcast.setAction("com.exampledev.djremixsalamtresnofullbass.AudioCache.broadcast.ERROR");
        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        intentBroadcast.putExtra("com.exampledev.djremixsalamtresnofullbass.extra.ERROR_MESSAGE", errorMessage);
        this.localBroadcastManager.sendBroadcast(intentBroadcast);
    }

    final void broadcastCancelled(String filename) {
        Intent intentBroadcast = new Intent();
        intentBroadcast.setAction("com.exampledev.djremixsalamtresnofullbass.AudioCache.broadcast.CANCELLED");
        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        intentBroadcast.putExtra("com.exampledev.djremixsalamtresnofullbass.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(intentBroadcast);
    }

    final void broadcastLoaded(String filename) {
        Intent intentBroadcast = new Intent();
        intentBroadcast.setAction("com.exampledev.djremixsalamtresnofullbass.AudioCache.broadcast.LOADED");
        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        intentBroadcast.putExtra("com.exampledev.djremixsalamtresnofullbass.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(intentBroadcast);
    }

    /**
     * Created on first use with channel "audio_cache"; it is ongoing, alerts only once so progress
     * updates stay silent, and hides the timestamp.
     */
    private NotificationCompat.Builder getProgressNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    final void broadcastDeleted(String key, String path) {
        Intent intentBroadcast = new Intent();
        intentBroadcast.setAction("com.exampledev.djremixsalamtresnofullbass.AudioCache.broadcast.DELETED");
        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        intentBroadcast.putExtra("com.exampledev.djremixsalamtresnofullbass.extra.FROM_URI", key);
        intentBroadcast.putExtra("com.exampledev.djremixsalamtresnofullbass.extra.TO_PATH", path);
        this.localBroadcastManager.sendBroadcast(intentBroadcast);
    }

    /**
     * Null keys and a null set both count as not pending.
     */
    final boolean isPending(String key) {
        // A key counts as pending from enqueue, or from a DOWNLOADING broadcast, until a terminal
        // broadcast removes it.
        return this.pendingDownloads != null && key != null && this.pendingDownloads.contains(key);
    }

    /**
     * Creates the set lazily; adding a key that is already present leaves the set unchanged.
     */
    private void addPending(String key) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }
        this.pendingDownloads.add(key);
    }

    /**
     * Tells listeners where the file for this key is being written.
     */
    private void broadcastDownloading(String key, String path) {
        Intent intentBroadcast = new Intent();
        intentBroadcast.setAction("com.exampledev.djremixsalamtresnofullbass.AudioCache.broadcast.DOWNLOADING");
        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        intentBroadcast.putExtra("com.exampledev.djremixsalamtresnofullbass.extra.FROM_URI", key);
        intentBroadcast.putExtra("com.exampledev.djremixsalamtresnofullbass.extra.TO_PATH", path);
        this.localBroadcastManager.sendBroadcast(intentBroadcast);
    }

    /**
     * Sent both for downloads to the current map and for updater results from other cache files.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent intentBroadcast = new Intent();
        intentBroadcast.setAction("com.exampledev.djremixsalamtresnofullbass.AudioCache.broadcast.DOWNLOADED");
        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        intentBroadcast.putExtra("com.exampledev.djremixsalamtresnofullbass.extra.FROM_URI", key);
        intentBroadcast.putExtra("com.exampledev.djremixsalamtresnofullbass.extra.TO_PATH", path);
        this.localBroadcastManager.sendBroadcast(intentBroadcast);
    }

    /**
     * Sent instead of a download when the ready item's file already exists, with the path
     * listeners can use directly.
     */
    private void broadcastAlreadyInCache(String key, String path) {
        Intent intentBroadcast = new Intent();
        intentBroadcast.setAction("com.exampledev.djremixsalamtresnofullbass.AudioCache.broadcast.ALREADY_IN_CACHE");
        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        intentBroadcast.putExtra("com.exampledev.djremixsalamtresnofullbass.extra.FROM_URI", key);
        intentBroadcast.putExtra("com.exampledev.djremixsalamtresnofullbass.extra.TO_PATH", path);
        this.localBroadcastManager.sendBroadcast(intentBroadcast);
    }
}
