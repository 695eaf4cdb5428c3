/*
 * Runs the same service scenarios against both playlist manager classes, each described by an M in
 * MANAGERS. each() applies a Job to every manager and labels failures with its class. setUp clears
 * the shared playlists and records all ten broadcast actions. run() delivers intents straight to
 * one service instance per class through the Host, waits for the expected number of broadcasts,
 * then checks their kinds, the last one's STATUS extra and the stored status. tearDown destroys
 * the services and unregisters the recorder, so the process-wide broadcast manager starts each
 * test empty.
 */
package com.dalnolia.djremixsalamtresnofullbass;

import static com.dalnolia.djremixsalamtresnofullbass.PlaylistStatus.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.*;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000.
     */
    private static final long DAY = 86400000L;

    /** A manager: class, prefixes, its four status queries in one string, shared playlist, load intent. */
    private static final class M {
        /**
         * prefix, minus its trailing dot, also names the SharedPreferences file holding STATUS;
         * queries joins the status and three flags with spaces, so run() takes the stored status
         * as the first word.
         */
        final Class<?> cls; final String prefix, extra; final Function<ContextWrapper, String> queries;
        final Supplier<Playlist> get; final Consumer<Playlist> set; final BiFunction<Context, String, Intent> load;

        M(Class<?> c, String p, String e, Function<ContextWrapper, String> q, Supplier<Playlist> g,
                Consumer<Playlist> s, BiFunction<Context, String, Intent> l) {
            cls = c; prefix = p; extra = e; queries = q; get = g; set = s; load = l;
        }
    }

    /**
     * The two classes name the same roles differently, such as getStatus against readStatus and
     * loadIntent against createLoadIntent, and these lambdas and method references let the tests
     * use both alike.
     */
    private static final M[] MANAGERS = {
        new M(Audioplayer_1607559349_f408304b35_PlaylistManager.class,
            "com.example.djremixsalamtresnofullbass.Audioplayer_1607559349_f408304b35.PlaylistManager.",
            "com.example.djremixsalamtresnofullbass.PlaylistManager.extra.",
            c -> Audioplayer_1607559349_f408304b35_PlaylistManager.getStatus(c)
                + " " + Audioplayer_1607559349_f408304b35_PlaylistManager.isLoadingOrExpanding(c)
                + " " + Audioplayer_1607559349_f408304b35_PlaylistManager.isSavingOrExpanding(c)
                + " " + Audioplayer_1607559349_f408304b35_PlaylistManager.isExpanding(c),
            Audioplayer_1607559349_f408304b35_PlaylistManager::getCurrent,
            Audioplayer_1607559349_f408304b35_PlaylistManager::setCurrent,
            Audioplayer_1607559349_f408304b35_PlaylistManager::loadIntent),
        new M(Audioplayer_1607559353_228f0e4c58_PlaylistManager.class,
            "com.demoapps.djremixsalamtresnofullbass.Audioplayer_1607559353_228f0e4c58.PlaylistManager.",
            "com.demoapps.djremixsalamtresnofullbass.PlaylistManager.extra.",
            c -> Audioplayer_1607559353_228f0e4c58_PlaylistManager.readStatus(c)
                + " " + Audioplayer_1607559353_228f0e4c58_PlaylistManager.isLoadingOrExpanding(c)
                + " " + Audioplayer_1607559353_228f0e4c58_PlaylistManager.isSavingOrExpanding(c)
                + " " + Audioplayer_1607559353_228f0e4c58_PlaylistManager.isExpanding(c),
            Audioplayer_1607559353_228f0e4c58_PlaylistManager::getSharedPlaylist,
            Audioplayer_1607559353_228f0e4c58_PlaylistManager::setSharedPlaylist,
            Audioplayer_1607559353_228f0e4c58_PlaylistManager::createLoadIntent),
    };

    /**
     * Unlike Consumer, it lets test bodies throw checked exceptions.
     */
    private interface Job { void run(M m) throws Exception; }

    private final Host host = new Host();
    private Application app;
    private List<Intent> got;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        for (M m : MANAGERS) {
            // The shared playlists are reached through static methods, so one left by an earlier
            // test would show up here.
            m.set.accept(null);
        }
        record();
    }

    @After
    public void tearDown() {
        host.stopAll();
    }

    /** Records both managers' answers. */
    private void record() {
        List<String> actions = new ArrayList<>();
        for (M m : MANAGERS) {
            // Five kinds for each of the two managers gives ten actions in one filter and one
            // receiver.
            for (String kind : "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED ERROR".split(" ")) {
                actions.add(m.prefix + "broadcast." + kind);
            }
        }
        got = host.record(actions.toArray(new String[0]));
    }

    @Test
    public void load() throws Exception {
        each(m -> {
            new Playlist.PlaylistFile(sample()).write(app, "p");
            // Two days old against a one-day limit: 172800000 ms exceeds 86400000 ms, so the load
            // reports STALE.
            app.getFileStreamPath("p").setLastModified(System.currentTimeMillis() - 2 * DAY);
            run(m, STALE, "NOT_LOADED",
                    action(m, "LOAD").putExtra(m.extra + "FILENAME", "p").putExtra(m.extra + "MAX_AGE_MILLISECS", DAY));
            run(m, NOT_FOUND, "NOT_LOADED", m.load.apply(app, "missing"));
            assertNull(m.get.get());
            run(m, FRESH, "LOADED", m.load.apply(app, "p")); // max age 0: no age check
            assertEquals(dump(sample()), dump(m.get.get()));
        });
    }

    @Test
    public void expand() throws Exception {
        each(m -> {
            m.set.accept(sample());
            // sample() has no basePath and the app's arrays are as long as the files array, so the
            // expected tracks need no prefix and no defaults, which is why null defaults can be
            // passed.
            run(m, EXPANDED, "EXPANDED", expand(m, R.array.playlist_files));
            Playlist expanded = m.get.get();
            assertEquals("pl-1 Mix" + fromArrays(R.array.playlist_files, "", null),
                    expanded.id + " " + expanded.name + tracks(expanded));
            // The same object is also published as AudioService.playlist.
            assertSame(expanded, AudioService.playlist);
            // With SAVE_AFTER_EXPANDING two broadcasts come, EXPANDED then SAVED; SAVED carries no
            // STATUS, and the stored status ends as SAVED.
            run(m, SAVED, "EXPANDED SAVED", expand(m, R.array.playlist_files)
                    .putExtra(m.extra + "FILENAME", "e").putExtra(m.extra + "SAVE_AFTER_EXPANDING", true));
            assertEquals(dump(m.get.get()), dump(read("e")));
            m.set.accept(null);
            // With no shared playlist to expand, the manager reports ERROR with ERROR_EXPANDING.
            run(m, ERROR_EXPANDING, "ERROR", expand(m, R.array.playlist_files));
        });
    }

    @Test
    public void save() throws Exception {
        each(m -> {
            m.set.accept(sample());
            run(m, SAVED, "SAVED", action(m, "SAVE").putExtra(m.extra + "FILENAME", "s"));
            assertEquals(dump(sample()), dump(read("s")));
            // Without a FILENAME extra the save fails even though a playlist is set; the next save
            // fails for the missing playlist even with a name given.
            run(m, ERROR_SAVING, "ERROR", action(m, "SAVE"));
            m.set.accept(null);
            run(m, ERROR_SAVING, "ERROR", action(m, "SAVE").putExtra(m.extra + "FILENAME", "s"));
        });
    }

    @Test
    public void cancelBeforeLoadOrExpand() throws Exception {
        each(m -> {
            new Playlist.PlaylistFile(sample()).write(app, "p");
            // Both intents reach the same instance in order, so CANCEL is already set when the
            // load arrives, and only one ERROR broadcast comes.
            run(m, CANCELLED_LOADING, "ERROR", action(m, "CANCEL"), m.load.apply(app, "p"));
            assertNull(m.get.get());
            host.stopAll(); // then a new instance: cancelled stays set
            // stopAll unregistered the recorder, so a new one is needed, or the next run would
            // wait until its timeout.
            record();
            Playlist base = sample();
            m.set.accept(base);
            run(m, CANCELLED_EXPANDING, "ERROR", action(m, "CANCEL"), expand(m, R.array.playlist_files));
            // The cancelled expansion leaves the very same base playlist in place.
            assertSame(base, m.get.get());
        });
    }

    @Test
    public void statusQueriesReadTheStoredStatus() throws Exception {
        each(m -> {
            assertEquals("UNKNOWN false false false", m.queries.apply(app));
            for (PlaylistStatus s : PlaylistStatus.values()) {
                // replaceAll(".$", "") drops the prefix's trailing dot to get the preferences
                // name; commit() writes at once, so the query below sees the value.
                app.getSharedPreferences(m.prefix.replaceAll(".$", ""), Context.MODE_PRIVATE)
                        .edit().putString("STATUS", s.name()).commit();
                boolean x = s == EXPANDING;
                // For SAVING the expected string is SAVING false true false; only EXPANDING sets
                // all three flags.
                assertEquals(s + " " + (x || s == LOADING) + " " + (x || s == SAVING) + " " + x, m.queries.apply(app));
            }
        });
    }

    /** Through the 1607559349 manager: it gives the expander the shared playlist's basePath and defaults. */
    @Test
    public void expanderPrefixesBasePathAndDefaultsMissingOrEmptyValues() throws Exception {
        M m = MANAGERS[0];
        Playlist base = sample();
        base.basePath = "http://tracks.example/";
        m.set.accept(base);
        // files: the framework's 8 im protocols; the app's arrays hold 4
        run(m, EXPANDED, "EXPANDED", expand(m, android.R.array.imProtocols));
        assertEquals(fromArrays(android.R.array.imProtocols, base.basePath, base), tracks(m.get.get()));
        Playlist.PlaylistExpander e = new Playlist.PlaylistExpander("x", "X");
        e.defaultTitle = "dt"; e.defaultDescription = "dd"; e.defaultTrackType = "dk";
        String[] empty = {""};
        // An entry that is present but empty also takes the expander's default, giving title dt,
        // description dd and type dk.
        assertEquals("|f,dt,dd,dk", tracks(e.expand(new String[] {"f"}, empty, empty, empty).getPlaylist()));
    }

    @Test
    public void garbageFileIsNotLoaded() throws Exception {
        each(m -> {
            Files.write(app.getFileStreamPath("junk").toPath(), "not a playlist".getBytes());
            run(m, ERROR_LOADING, "NOT_LOADED", m.load.apply(app, "junk"));
            assertNull(m.get.get());
        });
    }

    private void each(Job job) throws Exception {
        for (M m : MANAGERS) {
            // Only AssertionError is relabelled, keeping the original as its cause; any failure
            // ends the loop, so the second manager runs only if the first passed.
            try {
                job.run(m);
            } catch (AssertionError e) { // names the manager
                throw new AssertionError(m.cls.getSimpleName() + ": " + e.getMessage(), e);
            }
        }
    }

    /** Delivers the intents; checks the broadcasts' kinds, the last one's STATUS and the stored status. */
    private void run(M m, PlaylistStatus stored, String kinds, Intent... intents) throws Exception {
        got.clear();
        for (Intent intent : intents) {
            // Host.start passes each intent to onStartCommand on the class's one instance, with a
            // rising startId, before the wait begins.
            host.start(intent);
        }
        int count = kinds.split(" ").length;
        // Waits for at least as many broadcasts as kinds named; an extra one arriving in time
        // makes the kinds comparison fail.
        host.runUntil(() -> got.size() >= count);
        String seen = "";
        for (Intent b : got) {
            // Stripping the prefix and PLAYLIST_ turns, for example, broadcast.PLAYLIST_NOT_LOADED
            // into NOT_LOADED and broadcast.ERROR into ERROR.
            seen += " " + b.getAction().replace(m.prefix + "broadcast.", "").replace("PLAYLIST_", "");
        }
        assertEquals(kinds, seen.trim());
        // Only ERROR and NOT_LOADED broadcasts carry a STATUS extra; for EXPANDED SAVED, count is
        // 2 and the SAVED broadcast must have none.
        boolean carries = kinds.endsWith("ERROR") || kinds.endsWith("NOT_LOADED");
        assertEquals(carries ? stored.name() : null, got.get(count - 1).getStringExtra(m.extra + "STATUS"));
        assertEquals(stored.name(), m.queries.apply(app).split(" ")[0]);
    }

    private Intent action(M m, String action) {
        // An explicit intent with no data; Host.start finds the service class from its component.
        return new Intent(m.prefix + "action." + action, null, app, m.cls);
    }

    private Intent expand(M m, int files) {
        // Only the files array varies; titles, descriptions and track types always come from the
        // app's arrays.
        return action(m, "EXPAND").putExtra(m.extra + "FILES_RES_ID", files)
                .putExtra(m.extra + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(m.extra + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(m.extra + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
    }

    /** Tracks from the files and the app's other arrays; past their end, the defaults. */
    private String fromArrays(int filesId, String basePath, Playlist d) {
        Resources r = app.getResources();
        String[] f = r.getStringArray(filesId), t = r.getStringArray(R.array.playlist_titles);
        String[] ds = r.getStringArray(R.array.playlist_descriptions);
        String[] k = r.getStringArray(R.array.playlist_track_types);
        Playlist want = new Playlist();
        for (int i = 0; i < f.length; i++) {
            // Only the titles' length is checked, so descriptions and types are assumed to be as
            // long; d is read only past the titles' end, so null works when the files are no
            // longer.
            boolean in = i < t.length;
            want.tracks.add(new AudioItem(basePath + f[i], in ? t[i] : d.defaultTitle,
                    in ? ds[i] : d.defaultDescription, in ? k[i] : d.defaultTrackType));
        }
        return tracks(want);
    }

    private static Playlist sample() {
        Playlist p = new Playlist();
        // Every header field is set and basePath is left null, so dump() compares each of them.
        p.id = "pl-1"; p.name = "Mix"; p.description = "Remixes"; p.imageName = "a.png"; p.author = "DJ";
        p.copyright = "(c)"; p.defaultTitle = "?"; p.defaultDescription = "-"; p.defaultTrackType = "file";
        p.tracks.add(new AudioItem("http://h/1.mp3", "One", "First", "file"));
        p.tracks.add(new AudioItem("http://h/live", "Live", null, "stream"));
        return p;
    }

    private Playlist read(String name) throws Exception {
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.open(app, name);
        return file.readPlaylist(app);
    }

    private static String dump(Playlist p) {
        // String.join writes null fields as null, so absent values still line up by position.
        return String.join(",", p.id, p.name, p.description, p.imageName, p.author, p.copyright, p.basePath,
                p.defaultTitle, p.defaultDescription, p.defaultTrackType) + tracks(p);
    }

    private static String tracks(Playlist p) {
        StringBuilder s = new StringBuilder();
        for (AudioItem t : p.tracks) {
            // Each track adds |url,title,description,type; a playlist without tracks gives an
            // empty string.
            s.append('|').append(String.join(",", t.url, t.title, t.description, t.trackType));
        }
        return s.toString();
    }
}
