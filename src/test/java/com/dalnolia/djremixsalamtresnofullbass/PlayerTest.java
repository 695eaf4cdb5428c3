/*
 * Robolectric tests of the player activity against a loopback HTTP track host that is started
 * before each test. Each activity comes from start(), which keeps its controller so stop() can
 * destroy it. tap() gives a fresh player a one-track playlist, taps its row, then lets the Host
 * deliver the started services and idle the main looper until the test's condition holds. The
 * tests then read what the tap left: the latest dialog's text, the latest toast, or the player's
 * showingInfo and errorMessage fields.
 */
package com.dalnolia.djremixsalamtresnofullbass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private final Host host = new Host();
    private final List<ActivityController<Audioplayer_1607559353_228f0e4c58>> started = new ArrayList<>();
    private HttpServer server;
    private Audioplayer_1607559353_228f0e4c58 player;

    /** Loopback track host: /gone answers 404, /live streams without a length, any other path is a 16-byte file. */
    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port, which url() reads back from getAddress(); only
        // the loopback address is bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // A length of 0 makes the response chunked with no Content-Length, as a live stream
            // sends it, while 16 fixes the length; the 404 still carries the same 16-byte body.
            exchange.sendResponseHeaders(path.equals("/gone") ? 404 : 200, path.equals("/live") ? 0 : 16);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(new byte[16]);
            }
        });
        server.start();
    }

    /** Destroyed, the players leave the process-wide LocalBroadcastManager. */
    @After
    public void stop() {
        // Delay 0 closes the server without waiting for open exchanges.
        server.stop(0);
        for (ActivityController<Audioplayer_1607559353_228f0e4c58> player : started) {
            player.destroy();
        }
    }

    @Test
    public void listsArrayTracksThenReloadsThemFromTheSavedFile() throws Exception {
        Audioplayer_1607559353_228f0e4c58 first = start();
        RecyclerView rows = rows(first);
        // A new Host means new service instances, and it takes every service start recorded so
        // far; waiting for SAVED as well as four rows ensures the playlist file is written before
        // the second start reads it.
        new Host().runUntil(() -> rows.getChildCount() == 4
                && Audioplayer_1607559353_228f0e4c58_PlaylistManager.readStatus(first) == PlaylistStatus.SAVED);
        assertRows(rows);
        assertTrue(first.getFileStreamPath("playlist").exists());

        // The second player finds the saved file, so its load reports FRESH and its rows match the
        // same arrays.
        Audioplayer_1607559353_228f0e4c58 again = start();
        RecyclerView reloaded = rows(again);
        new Host().runUntil(() -> reloaded.getChildCount() == 4);
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1607559353_228f0e4c58_PlaylistManager.readStatus(again));
        assertRows(reloaded);
    }

    @Test
    public void tapOnFileShowsItsTagsUntilTheDialogCloses() throws Exception {
        String url = url("/track.wav");
        // The shadow retriever answers with these tags only for a data source equal to this one,
        // built from the same url and an empty header map.
        DataSource source = DataSource.toDataSource(url, new HashMap<>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "An artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "An album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "A genre");
        tap(url, "Track", () -> player.showingInfo);
        // The expected text comes from the same format resource the app fills, with the tags in
        // place and an empty fifth argument.
        assertEquals(player.getString(R.string.track_info, "Track", "An artist", "An album", "A genre", "", url), infoText());

        ShadowDialog.getLatestDialog().dismiss();
        // Idling runs whatever the dismissal posted to the main looper before showingInfo is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(player.showingInfo);
    }

    @Test
    public void tapOnLiveStreamShowsTitleAndUrlOnly() throws Exception {
        String url = url("/live");
        // Tags that a read would find: a live stream must not be read.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url, new HashMap<>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "An artist");
        tap(url, "Live", () -> player.showingInfo);
        // Artist, album and genre stay empty although an artist was registered, which shows the
        // tags were not read.
        assertEquals(player.getString(R.string.track_info, "Live", "", "", "", "", url), infoText());
    }

    @Test
    public void unreadableTagsShowAToast() throws Exception {
        String url = url("/broken.wav");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url, new HashMap<>()),
                new IllegalArgumentException("unreadable"));
        // No dialog comes, so the wait ends on the toast instead.
        tap(url, "Broken", () -> ShadowToast.getLatestToast() != null);
        assertEquals(player.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertFalse(player.showingInfo);
    }

    @Test
    public void failedRequestsKeepTheirMessage() throws Exception {
        tap(url("/gone"), "Gone", () -> player.errorMessage != null);
        assertEquals("404 Not Found", player.errorMessage);

        // Binding and then closing a socket yields a loopback port with nothing listening, so the
        // connection is refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        tap("http://" + closed.getInetAddress().getHostAddress() + ":" + closed.getLocalPort() + "/track.wav",
                "Refused", () -> player.errorMessage != null);
        // The message itself is the failure text, so a mismatch shows what the player kept.
        assertTrue(player.errorMessage, player.errorMessage.contains("ConnectException"));
        assertFalse(player.showingInfo);
    }

    private Audioplayer_1607559353_228f0e4c58 start() {
        // setup() takes the activity through create, start and resume; keeping the controller lets
        // stop() destroy it.
        started.add(Robolectric.buildActivity(Audioplayer_1607559353_228f0e4c58.class).setup());
        return started.get(started.size() - 1).get();
    }

    private static RecyclerView rows(Audioplayer_1607559353_228f0e4c58 activity) {
        // Relies on the activity's content view having the RecyclerView as its first child.
        return (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static void assertRows(RecyclerView rows) {
        String[] titles = rows.getResources().getStringArray(R.array.playlist_titles);
        String[] descriptions = rows.getResources().getStringArray(R.array.playlist_descriptions);
        // Row i is compared with array index i, so all four rows must be laid out as children.
        for (int i = 0; i < 4; i++) {
            assertEquals(titles[i], ((TextView) rows.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
            assertEquals(descriptions[i], ((TextView) rows.getChildAt(i).findViewById(android.R.id.text2)).getText().toString());
        }
    }

    private String url(String path) {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + path;
    }

    /** A new player shows the one track through showPlaylist (its own start kept off screen); its row is tapped. */
    private void tap(String url, String title, Callable<Boolean> done) throws Exception {
        // The field is set first, so the calling test's done condition reads this new player.
        player = start();
        // Dropping the service starts recorded by the new player's own start keeps the Host from
        // loading a playlist over the one shown here.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        Playlist playlist = new Playlist();
        playlist.tracks.add(new AudioItem(url, title, "", "file"));
        player.showPlaylist(playlist);
        RecyclerView rows = rows(player);
        host.runUntil(() -> rows.getChildCount() == 1);
        rows.getChildAt(0).performClick();
        host.runUntil(done);
    }

    private static String infoText() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Fails when the latest dialog was already dismissed; the shadow's view is cast to a
        // TextView, so the dialog's content must be one.
        assertTrue(dialog.isShowing());
        return ((TextView) shadowOf(dialog).getView()).getText().toString();
    }
}
