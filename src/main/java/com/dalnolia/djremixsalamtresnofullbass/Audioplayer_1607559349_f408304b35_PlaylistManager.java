/*
 * An IntentService that loads, expands and saves one playlist at a time on its worker thread,
 * reporting each outcome as a local broadcast. LOAD reads a file into the process-wide current
 * playlist, EXPAND rebuilds that playlist from four string-array resources, and SAVE writes it
 * out; EXPAND can also end in a save. Each status change is kept in a field and also committed to
 * private shared preferences, so static helpers such as isLoadingOrExpanding can read it from any
 * context. A CANCEL intent is acted on in onStartCommand on the main thread, where it flags the
 * loader or expander the worker is using.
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

public class Audioplayer_1607559349_f408304b35_PlaylistManager
  extends IntentService
{
  /**
   * Static, so it is shared by every instance in the process and keeps its value after the service
   * is destroyed; LOAD and EXPAND replace it, and EXPAND and SAVE read it.
   */
  private static Playlist currentPlaylist = null;
  private LocalBroadcastManager broadcastManager;
  /**
   * Set only by a CANCEL in onStartCommand and never cleared here, so every later LOAD or EXPAND
   * handled by this instance ends as cancelled. It is volatile because the main thread writes it
   * and the worker thread reads it.
   */
  private volatile boolean cancelled;
  /**
   * Kept after an EXPAND finishes, so onDestroy, CANCEL and the cancel check in LOAD can still
   * reach it.
   */
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Used for reading in LOAD and for writing in savePlaylist; the latest one replaces the earlier.
   */
  private volatile Playlist.PlaylistFile loader;
  /**
   * Starts as UNKNOWN; this is the value sent in error and not-loaded broadcasts.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audioplayer_1607559349_f408304b35_PlaylistManager()
  {
    super("Audioplayer_1607559349_f408304b35_PlaylistManager");
  }
  
  /**
   * LOAD intents built here carry a maximum age of 0, so loadPlaylist reads the file whatever its
   * age.
   */
  static Intent loadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.example.djremixsalamtresnofullbass.Audioplayer_1607559349_f408304b35.PlaylistManager.action.LOAD", null, context, Audioplayer_1607559349_f408304b35_PlaylistManager.class);
    intent.putExtra("com.example.djremixsalamtresnofullbass.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.example.djremixsalamtresnofullbass.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Returns null on a missing, unreadable or stale file, or when the loader is cancelled or
   * failed. When cancelled, the status stays as the caller set it.
   */
  private Playlist loadPlaylist(String fileName, long maxAge)
  {
    this.loader = new Playlist.PlaylistFile();
    Playlist playlist = null;
    PlaylistStatus errorStatus;
    try
    {
      long now = System.currentTimeMillis();
      this.loader.open(this, fileName);
      if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
      {
        // Example: with the one-day default (86,400,000 ms), a file changed 30 hours (108,000,000
        // ms) before loading began is STALE, while one changed 2 hours before is read.
        long age = now - this.loader.lastModifiedMillis;
        // a positive maximum age rejects files that are older or dated in the future
        if ((maxAge > 0L) && ((age < 0L) || (age > maxAge)))
        {
          setStatus(PlaylistStatus.STALE);
          return playlist;
        }
        // On success the status becomes FRESH and AudioService is told before onHandleIntent sends
        // its broadcast.
        playlist = this.loader.readPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(playlist);
      }
      // If the loader reports failure, ERROR_LOADING replaces whatever status was set above.
      if (this.loader.hasFailed()) {
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
      return playlist;
    }
    catch (FileNotFoundException notFound)
    {
      errorStatus = PlaylistStatus.NOT_FOUND;
    }
    catch (IOException ioException)
    {
      ioException.printStackTrace();
      errorStatus = PlaylistStatus.ERROR_LOADING;
    }
    setStatus(errorStatus);
    return playlist;
  }
  
  static PlaylistStatus getStatus(ContextWrapper wrapper)
  {
    // Reads the status that putStatus committed, so it works from any component even when no
    // instance of this service is running; with nothing stored it returns UNKNOWN.
    SharedPreferences preferences = wrapper.getSharedPreferences("com.example.djremixsalamtresnofullbass.Audioplayer_1607559349_f408304b35.PlaylistManager", Context.MODE_PRIVATE);
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    if (preferences != null)
    {
      if (preferences.contains("STATUS")) {
        result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }
    return result;
  }
  
  /**
   * Every action and broadcast name in this class starts with this string; the extra keys use a
   * different prefix.
   */
  public static String prefix()
  {
    return "com.example.djremixsalamtresnofullbass.Audioplayer_1607559349_f408304b35.PlaylistManager.";
  }
  
  /**
   * Installs the playlist that a later EXPAND or SAVE will work on.
   */
  static void setCurrent(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * The field and the stored copy are updated together, so this instance's broadcasts and callers
   * of getStatus see the same value.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    putStatus("STATUS", newStatus);
  }
  
  /**
   * Receivers read the kind of failure from STATUS; the file name and playlist id are added only
   * when they are known.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.example.djremixsalamtresnofullbass.Audioplayer_1607559349_f408304b35.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.example.djremixsalamtresnofullbass.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null) {
      intent.putExtra("com.example.djremixsalamtresnofullbass.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      intent.putExtra("com.example.djremixsalamtresnofullbass.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcastManager.sendBroadcast(intent);
  }
  
  private void broadcastSaved(String fileName)
  {
    Intent intent = new Intent();
    intent.setAction("com.example.djremixsalamtresnofullbass.Audioplayer_1607559349_f408304b35.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.example.djremixsalamtresnofullbass.PlaylistManager.extra.FILENAME", fileName);
    this.broadcastManager.sendBroadcast(intent);
  }
  
  static Playlist getCurrent()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper wrapper)
  {
    return getStatus(wrapper) == PlaylistStatus.EXPANDING;
  }
  
  /**
   * True for LOADING and EXPANDING, the two statuses under which the worker may replace the
   * current playlist.
   */
  static boolean isLoadingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus currentStatus = getStatus(wrapper);
    return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
  }
  
  /**
   * True for SAVING and EXPANDING; an EXPAND can itself end in a save.
   */
  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus currentStatus = getStatus(wrapper);
    return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Created here because onHandleIntent and both broadcast helpers send through it.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A write made under SAVING is left to finish; any other read or write still in progress is
    // marked STOPPED.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isReading()) || (this.loader.isWriting()))) {
      this.loader.cancelReason = Playlist.PlaylistFile.CancelReason.STOPPED;
    }
    // An expander that is still running or pending is cancelled; one that has finished is left
    // alone.
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    if ("com.example.djremixsalamtresnofullbass.Audioplayer_1607559349_f408304b35.PlaylistManager.action.LOAD".equals(action))
    {
      // LOADING is stored before the file name is checked, so isLoadingOrExpanding is true from
      // this point on.
      setStatus(PlaylistStatus.LOADING);
      String fileName = intent.getStringExtra("com.example.djremixsalamtresnofullbass.PlaylistManager.extra.FILENAME");
      // Without the extra the maximum age is one day; a value of 0 or less skips the age test.
      long maxAge = intent.getLongExtra("com.example.djremixsalamtresnofullbass.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
      if ((fileName != null) && (!"".equals(fileName)))
      {
        Playlist playlist = loadPlaylist(fileName, maxAge);
        // The result is dropped if any cancel was seen: the flag, a cancelled loader, or a
        // cancelled expander in this instance. In that case the current playlist stays unchanged.
        if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
        {
          if (playlist != null)
          {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction("com.example.djremixsalamtresnofullbass.Audioplayer_1607559349_f408304b35.PlaylistManager.broadcast.PLAYLIST_LOADED");
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist becomes the current one before the broadcast goes out, so receivers can
            // fetch it with getCurrent.
            currentPlaylist = playlist;
            loadedIntent.putExtra("com.example.djremixsalamtresnofullbass.PlaylistManager.extra.FILENAME", fileName);
            loadedIntent.putExtra("com.example.djremixsalamtresnofullbass.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcastManager.sendBroadcast(loadedIntent);
            return;
          }
          // No playlist and no cancel. The status carried here holds the reason, such as STALE,
          // NOT_FOUND or ERROR_LOADING.
          Intent notLoadedIntent = new Intent();
          notLoadedIntent.setAction("com.example.djremixsalamtresnofullbass.Audioplayer_1607559349_f408304b35.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          notLoadedIntent.putExtra("com.example.djremixsalamtresnofullbass.PlaylistManager.extra.STATUS", this.status.name());
          notLoadedIntent.putExtra("com.example.djremixsalamtresnofullbass.PlaylistManager.extra.FILENAME", fileName);
          this.broadcastManager.sendBroadcast(notLoadedIntent);
          return;
        }
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(fileName, null);
        return;
      }
      // A null or empty file name fails at once with ERROR_LOADING, without touching the loader.
      setStatus(PlaylistStatus.ERROR_LOADING);
      broadcastError(fileName, null);
      return;
    }
    if ("com.example.djremixsalamtresnofullbass.Audioplayer_1607559349_f408304b35.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // Works on whatever playlist LOAD, an earlier EXPAND or setCurrent left in place; if there
      // is none, it ends with ERROR_EXPANDING and an error broadcast with no ids.
      Playlist source = currentPlaylist;
      if (source != null)
      {
        // Kept so that failure broadcasts still name the source playlist.
        String playlistId = source.id;
        boolean saveAfterExpanding = false;
        // Ids of the four string arrays handed to the expander; each one defaults to 0 when its
        // extra is absent.
        int filesResId = intent.getIntExtra("com.example.djremixsalamtresnofullbass.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.example.djremixsalamtresnofullbass.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.example.djremixsalamtresnofullbass.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.example.djremixsalamtresnofullbass.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String fileName = intent.getStringExtra("com.example.djremixsalamtresnofullbass.PlaylistManager.extra.FILENAME");
        // A save after expansion needs SAVE_AFTER_EXPANDING to be true and a FILENAME other than
        // the empty string; savePlaylist checks the name again.
        if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.example.djremixsalamtresnofullbass.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
          saveAfterExpanding = true;
        }
        Playlist expanded;
        // A CANCEL that arrives before expansion starts means no expander is built.
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, source.id);
          return;
        }
        else if (source != null)
        {
          Resources resources = getResources();
          if (resources != null)
          {
            this.expander = new Playlist.PlaylistExpander(source.id, source.name);
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            Playlist.PlaylistExpander playlistExpander = this.expander;
            playlistExpander.basePath = source.basePath;
            playlistExpander.defaultTitle = source.defaultTitle;
            playlistExpander.defaultDescription = source.defaultDescription;
            playlistExpander.defaultTrackType = source.defaultTrackType;
            expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).getPlaylist();
          }
          else
          {
            expanded = null;
          }
        }
        else
        {
          expanded = null;
        }
        // Checked again after expand returns, because a CANCEL on the main thread can cancel the
        // expander while it runs; the expanded result is then discarded.
        if ((this.expander != null) && (this.expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (expanded != null)
        {
          // The status, AudioService and the current playlist are all updated before the
          // broadcast, in the same order LOAD uses.
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(expanded);
          Intent expandedIntent = new Intent();
          expandedIntent.setAction("com.example.djremixsalamtresnofullbass.Audioplayer_1607559349_f408304b35.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          currentPlaylist = expanded;
          expandedIntent.putExtra("com.example.djremixsalamtresnofullbass.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
          this.broadcastManager.sendBroadcast(expandedIntent);
          // With a save, the stored status moves on from EXPANDED to SAVING and then to SAVED or
          // ERROR_SAVING, so the final status reflects the save.
          if (saveAfterExpanding)
          {
            savePlaylist(expanded, fileName);
            return;
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
        return;
      }
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError(null, null);
      return;
    }
    if ("com.example.djremixsalamtresnofullbass.Audioplayer_1607559349_f408304b35.PlaylistManager.action.SAVE".equals(action))
    {
      // SAVING is stored at once; savePlaylist sets it again only when the playlist and name are
      // usable, and stores ERROR_SAVING otherwise.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, intent.getStringExtra("com.example.djremixsalamtresnofullbass.PlaylistManager.extra.FILENAME"));
      return;
    }
    if ("com.example.djremixsalamtresnofullbass.Audioplayer_1607559349_f408304b35.PlaylistManager.action.CANCEL".equals(action))
    {
      // cancelling is handled in onStartCommand
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs on the main thread before the intent is queued, so a CANCEL reaches the
    // job the worker is busy with instead of waiting behind it.
    if ((intent != null) && ("com.example.djremixsalamtresnofullbass.Audioplayer_1607559349_f408304b35.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.cancelReason = Playlist.PlaylistFile.CancelReason.STOPPED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      stopSelf();
    }
    // The CANCEL intent is still passed on and queued; its branch in onHandleIntent does nothing.
    return super.onStartCommand(intent, flags, startId);
  }
  
  private void putStatus(String key, PlaylistStatus value)
  {
    // commit writes synchronously, so a getStatus call made after it returns reads the new value.
    SharedPreferences preferences = getSharedPreferences("com.example.djremixsalamtresnofullbass.Audioplayer_1607559349_f408304b35.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(key, value.name());
        editor.commit();
      }
    }
  }
  
  private void savePlaylist(Playlist playlist, String fileName)
  {
    // A null playlist, or a null or empty name, skips the write and ends in ERROR_SAVING with an
    // error broadcast.
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      // The writer goes into the loader field so that CANCEL can reach it; onDestroy leaves it
      // alone while the status is SAVING.
      this.loader = new Playlist.PlaylistFile(playlist);
      try
      {
        this.loader.write(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(fileName);
        return;
      }
      catch (IOException ioException)
      {
        // Control then falls through to the shared error path below, so a failed write is reported
        // the same way as bad arguments.
        ioException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }
}
