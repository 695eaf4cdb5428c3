/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome through local broadcasts. Callers build request intents, for example with
 * createLoadIntent. onHandleIntent then dispatches on the action: it loads or saves through
 * Playlist.PlaylistFile, expands through Playlist.PlaylistExpander, and publishes the result in
 * the static sharedPlaylist that getSharedPlaylist exposes. Every step records a PlaylistStatus
 * both in a field and in private shared preferences, so the static helpers can read the current
 * phase from any context without a service instance. Cancel requests do not wait in the queue:
 * onStartCommand flags the running file or expander, and the worker then reports a cancelled
 * status instead of the result.
 */
package com.dalnolia.djremixsalamtresnofullbass;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1607559353_228f0e4c58_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX =
            "com.demoapps.djremixsalamtresnofullbass.Audioplayer_1607559353_228f0e4c58.PlaylistManager.";
    private static final String EXTRA_PREFIX =
            "com.demoapps.djremixsalamtresnofullbass.PlaylistManager.extra.";
    private static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";
    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * Broadcasts go through LocalBroadcastManager, so they reach only receivers in this process
     * that are registered for these actions.
     */
    private static final String BROADCAST_ACTION_PREFIX =
            ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";

    private static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";

    private static final String BROADCAST_ERROR =
            BROADCAST_ACTION_PREFIX + "ERROR";

    /**
     * Preferences file that holds the last status under SHARED_PREFERENCES_KEY_STATUS; setStatus
     * writes it on every change, so the status outlives the service instance.
     */
    private static final String SHARED_PREFERENCES_NAME =
            "com.demoapps.djremixsalamtresnofullbass.Audioplayer_1607559353_228f0e4c58.PlaylistManager";
    private static final String SHARED_PREFERENCES_KEY_STATUS = "STATUS";

    /**
     * Written by the worker thread and read by onDestroy on the main thread, hence volatile;
     * cancelled is set by onStartCommand on the main thread and checked by the worker.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    /**
     * Static, so it outlives a service instance; it holds the last loaded or expanded playlist and
     * is the input for ACTION_SAVE and ACTION_EXPAND.
     */
    private static Playlist sharedPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * The file and the expander of the running request are kept in fields so that a cancel
     * arriving on the main thread can reach them.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Returns UNKNOWN when no status was ever stored; otherwise the stored enum name is mapped
     * back with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                SHARED_PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null)
            if (prefs.contains(SHARED_PREFERENCES_KEY_STATUS))
                readStatus = PlaylistStatus.valueOf(prefs.getString(
                        SHARED_PREFERENCES_KEY_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
        return readStatus;
    }

    /**
     * Each of these helpers reads the persisted status, so the answer reflects the last setStatus
     * call even when the service is not running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus readStatus = readStatus(context);
        return (readStatus == PlaylistStatus.LOADING ||
                readStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus readStatus = readStatus(context);
        return (readStatus == PlaylistStatus.SAVING ||
                readStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus readStatus = readStatus(context);
        return (readStatus == PlaylistStatus.EXPANDING);
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * The age limit is set to 0, which makes loadPlaylist skip its staleness check, so a file
     * loaded through this intent is never reported STALE; the one-day default applies only when
     * the extra is absent.
     */
    static Intent createLoadIntent(Context packageContext, String localPlaylistFileName)
    {
        Intent intent = new Intent(
                ACTION_LOAD,
                null,
                packageContext,
                Audioplayer_1607559353_228f0e4c58_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, localPlaylistFileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

    // The name given here is only used to name the worker thread.
    public Audioplayer_1607559353_228f0e4c58_PlaylistManager() {
        super("Audioplayer_1607559353_228f0e4c58_PlaylistManager");
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    /**
     * Replaces the playlist that a later ACTION_SAVE writes and a later ACTION_EXPAND starts from.
     */
    static void setSharedPlaylist(Playlist newPlaylist)
    {
        sharedPlaylist = newPlaylist;
    }

    /**
     * Returns null when cancelled, failed, stale, missing or unreadable, with status set to match.
     * On cancel the status stays as set by the caller.
     */
    private Playlist loadPlaylist(String filename, long maxLocalPlaylistFileAgeMillis)
    {
        Playlist playlist = null;

        // Stored in the field before opening, so onStartCommand or onDestroy can set its
        // cancelReason while it reads.
        playlistFile = new Playlist.PlaylistFile();
        try {
            long now = System.currentTimeMillis();
            playlistFile.open(this, filename);
            // The do/while(false) is a breakable block: each break skips the read and leaves
            // playlist null, with the status already set to explain why.
            do {
                if (playlistFile.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if (playlistFile.isCancelled() || playlistFile.hasFailed())
                    break;

                // Age is measured from the time captured before opening. Example: a one-day limit
                // of 86,400,000 ms and a file modified two days earlier give an age of 172,800,000
                // ms, above the limit, so the status is STALE. A modification time in the future
                // gives a negative age and is also STALE. A limit of 0 or less disables the check.
                long potentialAgeMillis = now - playlistFile.lastModifiedMillis;
                if ((maxLocalPlaylistFileAgeMillis > 0) &&
                        ((potentialAgeMillis < 0) ||
                                (potentialAgeMillis > maxLocalPlaylistFileAgeMillis))) {
                    setStatus(PlaylistStatus.STALE);
                    break;
                }
                // AudioService is notified only after a successful read, once the status is FRESH.
                playlist = playlistFile.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } while (false);
        } catch (FileNotFoundException e) {
            // This catch comes before the general IOException catch, which FileNotFoundException
            // extends, so a missing file is reported as NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return(playlist);
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist, or a null or empty name, breaks to the error path. Success returns
        // early, so the lines after the loop run only on rejected input or a failed write.
        do {
            if ((playlist == null) || (filename == null) || ("".equals(filename)))
                break;

            setStatus(PlaylistStatus.SAVING);

            playlistFile = new Playlist.PlaylistFile(playlist);
            try {
                playlistFile.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        } while (false);

        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    private void saveStatus(String key, PlaylistStatus value)
    {
        SharedPreferences prefs = getSharedPreferences(
                SHARED_PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }
    /**
     * Every change is persisted with commit(), a synchronous write, so static readers in other
     * components see the new status as soon as this returns.
     */
    private void setStatus(PlaylistStatus newValue)
    {
        status = newValue;
        saveStatus(SHARED_PREFERENCES_KEY_STATUS, newValue);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A read or write is cancelled unless the status is SAVING, so destroying the service does
        // not cut short a save in progress.
        if (status != PlaylistStatus.SAVING && playlistFile != null) {
            if (playlistFile.isReading() || playlistFile.isWriting()) {
                playlistFile.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
            }
        }
        // Only a running or pending expansion is cancelled.
        if (expander != null &&
                (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect at once,
        // even while the worker is busy with an earlier intent.
        boolean isCancel = false;
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
                isCancel = true;
        }
        if (isCancel) {
            cancelled = true;
            if (playlistFile != null)
                playlistFile.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
            if (expander != null)
                expander.cancel();
            // stopSelf lets the service end once the worker is done. The cancel intent still goes
            // to super, so it is queued and reaches onHandleIntent, where it does nothing.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first, so isLoadingOrExpanding reports true for the whole
                // request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                Playlist playlist;

                // A missing or empty name is reported as ERROR_LOADING; sendErrorBroadcast adds
                // the name extra only when the name is non-null.
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a playlist that was read just
                    // before a cancel is discarded.
                    if (cancelled ||
                            (playlistFile != null && playlistFile.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        // Loading has been cancelled: report an error instead of the result.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    } else if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Published in sharedPlaylist before the broadcast, so receivers can fetch
                        // it with getSharedPlaylist; only its id travels in the intent.
                        sharedPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        // Reached when loadPlaylist returned null. The status extra tells
                        // receivers whether the cause was STALE, NOT_FOUND or ERROR_LOADING.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                String playlistId;
                int filesResId;
                int trackTypesResId;
                int titlesResId;
                int descriptionsResId;
                String[] files;
                String[] trackTypes;
                String[] titles;
                String[] descriptions;
                String filename;
                Playlist.PlaylistExpander expander;
                Playlist playlist;
                Playlist expandedPlaylist = null;
                Resources res;

                // EXPANDING is stored before any checks, so isExpanding is true even for a request
                // that fails at once.
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion always starts from the current shared playlist; when there is none,
                // the request fails with ERROR_EXPANDING and neither a filename nor an id.
                playlist = sharedPlaylist;
                if (playlist != null) {
                    playlistId = playlist.id;

                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving happens only when the extra asks for it and the name is not empty. A
                    // null name passes this test, and savePlaylist then reports ERROR_SAVING after
                    // the expansion has been broadcast.
                    boolean shouldSave =
                            (!("".equals(filename)) &&
                                    (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));

                    // A cancel that arrived before expansion started is reported without reading
                    // any resources.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        res = getResources();
                        if (res != null) {
                            // Also assigned to the field, so onStartCommand and onDestroy can
                            // cancel it while expand runs.
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            expander = this.expander;
                            files = res.getStringArray(filesResId);
                            titles = res.getStringArray(titlesResId);
                            descriptions = res.getStringArray(descriptionsResId);
                            trackTypes = res.getStringArray(trackTypesResId);

                            expander.description = playlist.description;
                            expander.imageName = playlist.imageName;
                            expander.author = playlist.author;
                            expander.copyright = playlist.copyright;
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                        }
                    }

                    // As with loading, a cancellation wins over a result; the error carries the id
                    // of the source playlist.
                    if (this.expander != null &&
                            this.expander.isCancelled()) {
                        // Expanding has been cancelled: report an error instead of the result.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // Order of steps: AudioService is told first, then sharedPlaylist is
                        // replaced and the broadcast sent, so receivers calling getSharedPlaylist
                        // get the expanded list. The optional save runs last and moves the status
                        // on to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        sharedPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);

                        if (shouldSave) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever sharedPlaylist holds at this moment; when it is null,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(sharedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    private void sendSavedBroadcast(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audioplayer_1607559353_228f0e4c58_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audioplayer_1607559353_228f0e4c58_PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Carries the current status name, so callers must set the failure status before calling. The
     * filename and the id are added only when they are non-null.
     */
    private void sendErrorBroadcast(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
