/*
 * Drives AudioCacheService under Robolectric. setUp records the cache's broadcasts into got and
 * starts a loopback HttpServer that serves a 64 KiB body. Each test starts intents or calls the
 * bound API, waits with host.runUntil for a recorded broadcast, then checks files, notifications
 * and cache items. The gate latch holds gated.mp3 half sent, which keeps a download running while
 * a test inspects progress, cancels it or switches cache files.
 */
package com.dalnolia.djremixsalamtresnofullbass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * AudioCacheService driven as Android would: start intents or a bound client, with
 * Host doing the host's part and a loopback server holding the tracks.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * P is the shared prefix of actions and broadcasts; X prefixes every intent extra name.
     */
    private static final String P = "com.exampledev.djremixsalamtresnofullbass.", X = P + "extra.";
    /**
     * Only the length matters to the tests: 64 * 1024 = 65536 bytes, which must match the progress
     * maximum and the downloaded file size.
     */
    private static final byte[] BODY = new byte[64 * 1024];
    private final Host host = new Host();
    /**
     * One latch for the whole test: once opened, every later gated request is served straight
     * through.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    private Application app;
    /**
     * Filled by the host with every broadcast of the listed actions, in arrival order, which is
     * what find scans.
     */
    private List<Intent> got;
    private HttpServer server;
    private ExecutorService pool;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        String b = P + "AudioCache.broadcast.";
        // The last action belongs to AudioCacheUpdater, not AudioCache, so the tests can see its
        // SAVED too.
        got = host.record(b + "DOWNLOADING", b + "DOWNLOADED", b + "ALREADY_IN_CACHE", b + "DELETED", b + "SAVED",
                b + "LOADED", b + "ERROR", b + "STATUS_CHANGE", P + "AudioCacheUpdater.broadcast.SAVED");
        pool = Executors.newCachedThreadPool();
        // Port 0 lets the system pick a free port; url reads it back from getAddress.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A cached pool serves each request on its own thread, so a gated request blocked on the
        // latch doesn't stall the others.
        server.setExecutor(pool);
        server.createContext("/", this::serve);
        server.start();
    }

    @After
    public void tearDown() {
        // Opened first so a handler still waiting on gated.mp3 finishes before the server and pool
        // shut down.
        gate.countDown();
        host.stopAll();
        server.stop(0);
        pool.shutdownNow();
    }

    /** missing.mp3: 404; page.mp3: text/html; gated.mp3 holds its second half until the gate opens. */
    private void serve(HttpExchange ex) {
        String path = ex.getRequestURI().getPath();
        try {
            if (path.endsWith("/missing.mp3")) {
                // Length -1 sends the 404 with no body at all.
                ex.sendResponseHeaders(404, -1);
                return;
            }
            ex.getResponseHeaders().set("Content-Type", path.endsWith("/page.mp3") ? "text/html" : "audio/mpeg");
            // The full length is promised up front, so the client knows the total (65536) while
            // only half has arrived.
            ex.sendResponseHeaders(200, BODY.length);
            OutputStream out = ex.getResponseBody();
            out.write(BODY, 0, BODY.length / 2);
            // Flushing the first half lets the client report progress above zero while the handler
            // waits on the gate.
            out.flush();
            if (path.endsWith("/gated.mp3")) {
                // The wait is capped at 10 seconds, after which the rest of the body is sent
                // anyway.
                gate.await(10, TimeUnit.SECONDS);
            }
            out.write(BODY, BODY.length / 2, BODY.length - BODY.length / 2);
        } catch (IOException | InterruptedException e) {
            // the client left: cancelled, or refused the answer
        } finally {
            ex.close();
        }
    }

    private String url(String name) {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/" + name;
    }

    private Intent cacheIntent(String action) {
        return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
    }

    /** A client bound as Android binds it: onBind, then LocalBinder.getService. */
    private AudioCacheService bound(Host h) {
        // The service instance comes from its own onBind result, the same path a real client takes
        // through LocalBinder.
        return (AudioCacheService) ((LocalBinder<?>) h.service(AudioCacheService.class).onBind(new Intent(app, AudioCacheService.class))).getService();
    }

    /** The first recorded broadcast of action (AudioCache's, or "Other.broadcast.X") naming value, with status. */
    private Intent find(String action, String value, String status) {
        // A null value or status matches anything. value is compared with the FROM_URI, FILENAME
        // and FILE extras, so one helper covers URI-keyed and file-keyed broadcasts.
        for (Intent i : got) {
            // An action containing a dot, such as "AudioCacheUpdater.broadcast.SAVED", is taken as
            // given after P; a bare name like "DELETED" gets "AudioCache.broadcast." in front.
            if (i.getAction().equals(P + (action.contains(".") ? action : "AudioCache.broadcast." + action))
                    && (value == null || value.equals(i.getStringExtra(X + "FROM_URI")) || value.equals(i.getStringExtra(X + "FILENAME"))
                    || value.equals(i.getStringExtra(X + "FILE")))
                    && (status == null || status.equals(i.getStringExtra(X + "STATUS")))) {
                return i;
            }
        }
        return null;
    }

    private void download(AudioCacheService api, String uri) throws Exception {
        assertTrue(api.enqueueSimpleDownload(uri));
        host.runUntil(() -> find("DOWNLOADED", uri, null) != null);
    }

    /** Saves, in an instance that then ends, an item flagged downloaded under the cache file name. */
    private void saveInEarlierInstance(String key, String name) throws Exception {
        // A separate Host stands for an earlier run of the service, which ends before the test's
        // own instance starts.
        Host earlier = new Host();
        AudioCacheService api = bound(earlier);
        // Size 77 and status CANCELLED are unusual values, so a later load proves these fields
        // came from the file and were not recreated.
        api.setItemSizeAndStatus(key, 77, CacheItem.Status.CANCELLED);
        api.setItemFlag(key, true);
        earlier.start(cacheIntent("SAVE_CACHE").putExtra(X + "FILENAME", name));
        earlier.runUntil(() -> find("SAVED", name, null) != null);
        earlier.stopAll();
    }

    // DOWNLOAD fetches the track with a progress notification, flags it, and a repeat is ALREADY_IN_CACHE.
    @Test
    public void download() throws Exception {
        String uri = url("gated.mp3");
        host.start(cacheIntent("DOWNLOAD").putExtra(X + "FROM_URI", uri));
        AudioCacheService service = host.service(AudioCacheService.class);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits until the first half has been received and shown as progress, while the gate still
        // holds the rest.
        host.runUntil(() -> {
            Notification n = shadowOf(nm).getNotification(R.id.audio_download_notification);
            return n != null && n.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
        });
        Notification n = shadowOf(nm).getNotification(R.id.audio_download_notification); // the progress one
        // The notification's maximum is the promised Content-Length, 65536, even though only half
        // has arrived.
        assertEquals(BODY.length, n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        String path = service.getDownloadPath(uri);
        assertEquals(new File(path).getName(), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(app.getString(R.string.status_downloading),
                shadowOf(service).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Opening the gate sends the second half so the download can complete.
        gate.countDown();
        host.runUntil(() -> find("DOWNLOADED", uri, null) != null);
        assertNotNull(find("DOWNLOADING", uri, null));
        assertEquals(path, find("DOWNLOADED", uri, null).getStringExtra(X + "TO_PATH"));
        assertTrue(service.getCacheItem(uri).downloaded);
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(uri).status);
        assertEquals(BODY.length, new File(path).length());
        host.start(cacheIntent("DOWNLOAD").putExtra(X + "FROM_URI", uri));
        host.runUntil(() -> find("ALREADY_IN_CACHE", uri, null) != null);
        // The repeat request finds the file cached, so the service drops its foreground
        // notification without downloading.
        assertTrue(shadowOf(service).isForegroundStopped()); // nothing to download: no notification left
    }

    // cancelDownload stops a running download (its partial file goes) and a queued one.
    @Test
    public void cancelDownload() throws Exception {
        AudioCacheService api = bound(host);
        String running = url("gated.mp3"), queued = url("queued.mp3");
        assertTrue(api.enqueueSimpleDownload(running));
        File partial = new File(api.getDownloadPath(running));
        // A non-empty partial file shows the running download has received its first half and is
        // now blocked on the gate.
        host.runUntil(() -> partial.length() > 0);
        assertTrue(api.enqueueSimpleDownload(queued));
        api.cancelDownload(queued);
        api.cancelDownload(running);
        // The cancels arrive as start intents that the shadow captured; delivering them all before
        // opening the gate makes both cancels land while the transfer is still held.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            host.start(next); // both CANCELs reach FileDownloader before the rest of the track
        }
        gate.countDown();
        host.runUntil(() -> find("STATUS_CHANGE", running, "CANCELLED") != null && find("STATUS_CHANGE", queued, "CANCELLED") != null);
        assertFalse(partial.exists());
        assertFalse(new File(api.getDownloadPath(queued)).exists());
        assertEquals(CacheItem.Status.CANCELLED, api.getCacheItem(running).status);
    }

    // DELETE removes the cached file, broadcasts DELETED, and unflags the item to READY; also when the service ends first.
    @Test
    public void delete() throws Exception {
        AudioCacheService api = bound(host);
        String uri = url("deleted.mp3");
        download(api, uri);
        String path = api.getCacheFilePath(uri);
        host.start(cacheIntent("DELETE").putExtra(X + "FROM_URI", uri));
        host.runUntil(() -> find("DELETED", uri, null) != null);
        assertEquals(path, find("DELETED", uri, null).getStringExtra(X + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(api.isReady(uri));
        assertEquals(CacheItem.Status.READY, api.getCacheItem(uri).status);
        // Clearing the record makes the next find see only broadcasts from the second download and
        // delete.
        got.clear();
        download(api, uri);
        host.start(cacheIntent("DELETE").putExtra(X + "FROM_URI", uri));
        // The delete was started before onDestroy, and the test expects it to finish anyway.
        api.onDestroy();
        host.runUntil(() -> find("DELETED", uri, null) != null);
        assertFalse(new File(path).exists());
    }

    // SAVE_CACHE has AudioCacheSaver write the map to the app's file of that name: SAVED.
    @Test
    public void saveCache() throws Exception {
        bound(host).setItemSize(url("saved.mp3"), 13);
        host.start(cacheIntent("SAVE_CACHE").putExtra(X + "FILENAME", "saved.cache"));
        host.runUntil(() -> find("SAVED", "saved.cache", null) != null);
        assertTrue(app.getFileStreamPath("saved.cache").length() > 0);
    }

    // setCurrentFile in a new instance loads the saved items back (LOADED); LOAD_CACHE reloads the current file.
    @Test
    public void loadCache() throws Exception {
        String key = url("reloaded.mp3");
        saveInEarlierInstance(key, "reloaded.cache");
        // Clearing the in-memory registration forces setCurrentFile to read the file saved by the
        // earlier instance.
        AudioCacheService.registerCache("reloaded.cache", null); // a new process: nothing registered in memory
        AudioCacheService api = bound(host);
        api.setCurrentFile("reloaded.cache");
        host.runUntil(() -> find("LOADED", "reloaded.cache", null) != null);
        assertTrue(api.isReady(key));
        // 77 can only come from the saved file, so this proves the load restored the item and not
        // a fresh default.
        assertEquals(77, api.getCacheItem(key).size);
        got.clear();
        host.start(cacheIntent("LOAD_CACHE"));
        host.runUntil(() -> find("LOADED", "reloaded.cache", null) != null);
        assertTrue(api.isReady(key));
    }

    // preloadFile merges another cache file into the current map, deletes it and marks it not found.
    @Test
    public void preloadFile() throws Exception {
        String old = url("merged.mp3"), current = url("current.mp3");
        saveInEarlierInstance(old, "merged.cache");
        AudioCacheService api = bound(host);
        api.setItemSize(current, 15);
        api.preloadFile("merged.cache");
        File file = app.getFileStreamPath("merged.cache");
        // Waits for both the merge broadcast and the file's removal, since the two may not happen
        // together.
        host.runUntil(() -> find("LOADED", "merged.cache", null) != null && !file.exists());
        assertTrue(api.isReady(old));
        assertEquals(15, api.getCacheItem(current).size);
        // The file is now marked not found, so a second preload must start no service at all.
        api.preloadFile("merged.cache");
        assertNull(shadowOf(app).getNextStartedService());
    }

    // a download that ends after a switch to another file is flagged by AudioCacheUpdater in its own file; DOWNLOADED.
    @Test
    public void downloadForAnotherCacheFile() throws Exception {
        AudioCacheService api = bound(host);
        String uri = url("gated.mp3");
        api.setCurrentFile("started.cache");
        assertTrue(api.enqueueSimpleDownload(uri));
        host.runUntil(() -> find("DOWNLOADING", uri, null) != null);
        // Switching files while gated.mp3 is still downloading makes the service save
        // started.cache first.
        api.setCurrentFile("other.cache");
        host.runUntil(() -> find("SAVED", "started.cache", null) != null);
        gate.countDown();
        host.runUntil(() -> find("DOWNLOADED", uri, null) != null);
        assertNotNull(find("AudioCacheUpdater.broadcast.SAVED", null, null));
        // The finished download is flagged in started.cache, the file current when it began, and
        // not in the map now loaded.
        assertTrue(AudioCacheMap.read(app.getFileStreamPath("started.cache")).isReady(uri));
        assertFalse(api.isLoaded(uri));
    }

    // the API a client gets through LocalBinder.
    @Test
    public void boundApi() throws Exception {
        AudioCacheService api = bound(host);
        String uri = url("bound.mp3"), key = "bound";
        assertFalse(api.isLoaded(uri));
        // An unknown URI gives an empty path, not null.
        assertEquals("", api.getCacheFilePath(uri));
        download(api, uri);
        String path = api.getCacheFilePath(uri);
        assertTrue(api.isReady(uri));
        assertEquals(api.getDownloadPath(uri), path);
        assertTrue(path.startsWith(api.getCacheDirectory() + File.separator) && path.endsWith(".mp3"));
        assertEquals(BODY.length, new File(path).length());
        // Keys need not be URLs; "bound" gets an item as soon as its size and status are set.
        api.setItemSizeAndStatus(key, 5, CacheItem.Status.ERROR);
        api.setItemFlag(key, true);
        assertTrue(api.isLoaded(key) && api.isReady(key));
        api.setItemSize(key, 6);
        api.setItemStatus(key, CacheItem.Status.QUEUED);
        assertEquals(6, api.getCacheItem(key).size);
        assertEquals(CacheItem.Status.QUEUED, api.getCacheItem(key).status);
        // Each status setter is expected to broadcast STATUS_CHANGE carrying the new status.
        host.runUntil(() -> find("STATUS_CHANGE", key, "ERROR") != null && find("STATUS_CHANGE", key, "QUEUED") != null);
    }

    // past its capacity the map drops its least recently used item, deletes that file: DELETED.
    @Test
    public void leastRecentlyUsedDropped() throws Exception {
        AudioCacheService api = bound(host);
        String first = url("first.mp3"), uri = url("downloaded.mp3");
        api.setItemSize(first, 1);
        download(api, uri);
        String path = api.getCacheFilePath(uri);
        // Touching first makes uri the least recently used entry.
        api.getCacheItem(first); // used after uri
        // For capacity C this adds C - 2 keys, so together with first and uri the map is exactly
        // full. For example, with C = 100, first, uri and k2..k99 make 100.
        for (int i = 2; i < AudioCacheService.getDefaultCapacity(); i++) {
            api.setItemSize("k" + i, i);
        }
        assertTrue(api.isLoaded(uri));
        // The extra key pushes the map one past capacity, so uri, the eldest entry, is dropped and
        // its file deleted.
        api.setItemSize("k0", 0);
        host.runUntil(() -> find("DELETED", uri, null) != null);
        assertEquals(path, find("DELETED", uri, null).getStringExtra(X + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(api.isLoaded(uri));
        assertTrue(api.isLoaded(first));
    }

    // Download failures: an HTTP error status and a refused mime type give ERROR with the message; no network refuses.
    @Test
    public void downloadFailures() throws Exception {
        AudioCacheService api = bound(host);
        String missing = url("missing.mp3"), page = url("page.mp3");
        assertTrue(api.enqueueSimpleDownload(missing));
        assertTrue(api.enqueueSimpleDownload(page));
        // All error messages are joined with " | ", so one contains check can find each expected
        // message in any order.
        Callable<String> errors = () -> got.stream().filter(i -> i.getAction().endsWith(".ERROR"))
                .map(i -> i.getStringExtra(X + "ERROR_MESSAGE")).collect(Collectors.joining(" | "));
        host.runUntil(() -> errors.call().contains("404") && errors.call().contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, api.getCacheItem(missing).status);
        assertEquals(CacheItem.Status.ERROR, api.getCacheItem(page).status);
        assertFalse(new File(api.getDownloadPath(page)).exists());
        // With no active network, enqueueDownload refuses at once and returns false.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(api.enqueueDownload(url("j.mp3"), true, false, null));
    }

    // Loader FILE_NOT_FOUND: loading a missing current file answers ERROR, and asking again loads again.
    @Test
    public void loadMissingFile() throws Exception {
        AudioCacheService api = bound(host);
        api.setCurrentFile("none.cache");
        host.runUntil(() -> find("ERROR", null, null) != null);
        // A missing file yields an ERROR broadcast with an empty message, not an exception text.
        assertEquals("", find("ERROR", null, null).getStringExtra(X + "ERROR_MESSAGE"));
        got.clear();
        host.start(cacheIntent("LOAD_CACHE"));
        host.runUntil(() -> find("ERROR", null, null) != null);
    }

    // File format: AudioCacheUpdater rewrites a file AudioCacheSaver wrote, and AudioCacheLoader reads both items back.
    @Test
    public void savedFileFormatRoundTrip() throws Exception {
        String saved = url("saved.mp3"), updated = url("updated.ogg");
        saveInEarlierInstance(saved, "format.cache");
        // Without a registered in-memory cache, AudioCacheUpdater must read the file, add its
        // item, and rewrite it.
        AudioCacheService.registerCache("format.cache", null); // a new process: the updater reads the file
        host.start(new Intent(P + "AudioCacheUpdater.action.SET_DOWNLOADED", null, app, AudioCacheUpdater.class)
                .putExtra(X + "AUDIO_CACHE_FILENAME", "format.cache").putExtra(X + "KEY", updated).putExtra(X + "PATH", "p"));
        host.runUntil(() -> find("AudioCacheUpdater.broadcast.SAVED", null, null) != null);
        AudioCacheService api = bound(host);
        api.setCurrentFile("format.cache");
        host.runUntil(() -> find("LOADED", "format.cache", null) != null);
        assertTrue(api.isReady(saved));
        assertEquals(77, api.getCacheItem(saved).size);
        assertEquals(CacheItem.Status.CANCELLED, api.getCacheItem(saved).status);
        assertTrue(api.isReady(updated));
        assertEquals(CacheItem.Status.DOWNLOADED, api.getCacheItem(updated).status);
        // The cache file name keeps the key's .ogg extension.
        assertTrue(api.getCacheFilePath(updated).endsWith(".ogg"));
    }
}
