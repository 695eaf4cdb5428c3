/*
 * Shows the playlist in a one-column RecyclerView and talks to the playlist manager service
 * through intents and local broadcasts. onCreate registers for the manager's answers, then starts
 * a load of the saved playlist. A NOT_LOADED answer makes the activity seed a shared playlist and
 * ask the manager to expand and save it; a LOADED or EXPANDED answer shows the shared playlist. A
 * tap asks StreamInfoLoader about the track's URL. handleStreamInfo then shows a progress dialog
 * and, for files, reads tags on a worker thread, posting results back to the UI thread.
 */
package com.dalnolia.djremixsalamtresnofullbass;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The app's start: lists the playlist's tracks and, on a tap, shows what the track's server and
 * its tags say of it. The playlist manager loads the playlist from its file or, on the first run,
 * expands it from the app's arrays and saves it.
 */
public class Audioplayer_1607559353_228f0e4c58 extends Activity {
    /**
     * The same name goes to the load request and to the expand-and-save request.
     */
    private static final String PLAYLIST_FILENAME = "playlist";
    private static final String EXTRA_PREFIX = "com.demoapps.djremixsalamtresnofullbass.PlaylistManager.extra.";
    /**
     * Answer actions are this prefix plus a result name; the receiver's filter must list each one
     * it handles.
     */
    private static final String BROADCAST_PREFIX =
            Audioplayer_1607559353_228f0e4c58_PlaylistManager.getActionPrefix() + "broadcast.";

    /**
     * These six fields are reset to empty by clearTrackInfo and formatted by refreshTrackInfo in
     * this order: title, artist, album, genre, comment, URL.
     */
    String infoTitle = "";
    String infoArtist = "";
    String infoAlbum = "";
    String infoGenre = "";
    String infoComment = "";
    String infoUrl = "";
    /**
     * Set false by dialog 2's dismiss listener.
     */
    boolean showingInfo;
    String errorMessage;
    /**
     * Created by prepareInfoDialog; until then refreshTrackInfo does nothing.
     */
    private TextView infoView;
    private final TrackAdapter adapter = new TrackAdapter();

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other action the filter admits, LOADED or EXPANDED, shows the shared playlist
            // the manager holds.
            if ((BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                expandPlaylist();
            } else {
                showPlaylist(Audioplayer_1607559353_228f0e4c58_PlaylistManager.getSharedPlaylist());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerView trackList = new RecyclerView(this);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        trackList.setAdapter(this.adapter);
        setContentView(trackList);
        // Registered before the load starts, so no answer can arrive unheard. An answer matches
        // only if the filter holds every category it carries.
        IntentFilter filter = new IntentFilter(BROADCAST_PREFIX + "PLAYLIST_LOADED");
        filter.addAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
        filter.addAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(this.playlistReceiver, filter);
        startService(Audioplayer_1607559353_228f0e4c58_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate; answers sent after this reach no receiver.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.playlistReceiver);
        super.onDestroy();
    }

    /**
     * No saved playlist yet: a base playlist is expanded from the app's arrays and saved.
     */
    private void expandPlaylist() {
        // The seeded playlist gets the package name as id and the app name as name, and it is made
        // shared before the expand request is sent.
        Playlist playlist = new Playlist();
        playlist.id = getPackageName();
        playlist.name = getString(R.string.app_name);
        Audioplayer_1607559353_228f0e4c58_PlaylistManager.setSharedPlaylist(playlist);
        // An explicit intent to the manager class. The four arrays travel as resource ids, not
        // contents.
        Intent intent = new Intent(Audioplayer_1607559353_228f0e4c58_PlaylistManager.getActionPrefix() + "action.EXPAND",
                null, this, Audioplayer_1607559353_228f0e4c58_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.playlist_files);
        intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.playlist_titles);
        intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
        intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME);
        intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    /**
     * Takes the playlist's own list by reference rather than copying it, then redraws every row.
     */
    void showPlaylist(Playlist playlist) {
        this.adapter.tracks = playlist.tracks;
        this.adapter.notifyDataSetChanged();
    }

    /**
     * A file's tags are read on a worker thread; a live stream shows its title and URL only.
     */
    void handleStreamInfo(final AudioItem item, StreamInfo info) {
        // Dialog 3, the progress dialog, goes up before either branch.
        showDialog(3);
        if (info.length < 0) {
            runOnUiThread(new AudioItemDialogRunnable(this, item));
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    // An empty header map is passed with the remote URL. A bad source throws a
                    // RuntimeException, which the catch turns into the error runnable.
                    retriever.setDataSource(item.url, new HashMap<String, String>());
                    // extractMetadata returns null for a tag the file lacks, so TrackInfo may
                    // receive nulls.
                    final TrackInfo trackInfo = new TrackInfo(
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new AudioItemInfoCallback(Audioplayer_1607559353_228f0e4c58.this, item).onTrackInfo(trackInfo);
                        }
                    });
                } catch (RuntimeException e) {
                    // Posted to the UI thread, like the success path.
                    runOnUiThread(new TrackInfoErrorRunnable(Audioplayer_1607559353_228f0e4c58.this));
                } finally {
                    try {
                        // Frees the retriever on success and failure alike.
                        retriever.release();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    void clearTrackInfo() {
        this.infoTitle = "";
        this.infoArtist = "";
        this.infoAlbum = "";
        this.infoGenre = "";
        this.infoComment = "";
        this.infoUrl = "";
    }

    /**
     * Puts the six fields into dialog 2's view, once that view exists.
     */
    void refreshTrackInfo() {
        if (this.infoView != null) {
            this.infoView.setText(getString(R.string.track_info, this.infoTitle, this.infoArtist,
                    this.infoAlbum, this.infoGenre, this.infoComment, this.infoUrl));
        }
    }

    /**
     * Makes dialog 2's view and fills it, so that it shows the fields whether they are set before
     * or after this call.
     */
    void prepareInfoDialog() {
        // Made once and kept, with 32 pixels of padding on each side.
        if (this.infoView == null) {
            this.infoView = new TextView(this);
            this.infoView.setPadding(32, 32, 32, 32);
        }
        refreshTrackInfo();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // These are managed dialogs: the activity calls this only the first time an id is shown
        // and reuses the dialog afterwards, so setup here runs once per id.
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setIndeterminate(true);
            progress.setMessage(getString(R.string.loading_track_info));
            return progress;
        }
        if (id == 2) {
            prepareInfoDialog();
            AlertDialog info = new AlertDialog.Builder(this)
                    .setView(this.infoView)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            // Clears showingInfo on every dismiss, whether by OK or by back.
            info.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    Audioplayer_1607559353_228f0e4c58.this.showingInfo = false;
                }
            });
            return info;
        }
        // Other ids go to Activity, which returns null.
        return super.onCreateDialog(id);
    }

    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        List<AudioItem> tracks = new ArrayList<>();

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // An anonymous subclass is needed because ViewHolder is abstract; the row uses the
            // platform's two-line item.
            return new RecyclerView.ViewHolder(getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Rebinding replaces the click listener, so a recycled row always opens the track now
            // bound to it.
            final AudioItem item = this.tracks.get(position);
            ((TextView) holder.itemView.findViewById(android.R.id.text1)).setText(item.title);
            ((TextView) holder.itemView.findViewById(android.R.id.text2)).setText(item.description);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each tap starts a new lookup for that track's URL.
                    StreamInfoLoader.load(item.url, new AudioItemLoadListener(Audioplayer_1607559353_228f0e4c58.this, item));
                }
            });
        }

        @Override
        public int getItemCount() {
            return this.tracks.size();
        }
    }
}
