/*
 * Drives AudioCacheService through intents against a local HTTP server, starting each worker
 * service it asks for (FileDownloader, AudioCacheSaver, AudioCacheLoader) by hand with
 * Robolectric, and checks what the cache broadcasts and keeps. setUp serves the same 20000 bytes
 * under three paths and records every cache broadcast in received. await polls that list while
 * idling the main looper, so a test must start the worker before waiting on its broadcast. The
 * slow path holds back all but its first 1000 bytes until the release latch opens, and tearDown
 * opens it so no handler thread is left waiting.
 */
package com.selnoren.app97;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/** AudioCacheService started by its intents, its worker services started as Android would. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefixes for the service's action names, broadcast names and extra keys; command, await and
     * statuses join them with the short names the tests use, so "DOWNLOAD" becomes ACTION +
     * "DOWNLOAD".
     */
    private static final String ACTION = "com.selnoren.app97.AudioCache.action.";
    private static final String BROADCAST = "com.selnoren.app97.AudioCache.broadcast.";
    private static final String EXTRA = "com.selnoren.app97.extra.";
    /**
     * Filled with 7s in setUp; every handler sends these 20000 bytes, which the download test
     * compares with the cached file byte for byte.
     */
    private static final byte[] AUDIO = new byte[20000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    /**
     * Paths of files a test creates or downloads; tearDown deletes each one so later tests start
     * without them.
     */
    private final List<String> files = new ArrayList<>();
    /**
     * Opened once, by the cancel test or by tearDown; until then the slow handler stalls after its
     * first 1000 bytes.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws IOException {
        Arrays.fill(AUDIO, (byte) 7);
        // Port 0 lets the system pick a free port, and base is built from the port it chose. The
        // cached thread pool lets a stalled slow reply run alongside other requests.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/song.mp3", reply("audio/mpeg", false));
        // Same bytes as song.mp3 but an HTML content type, which
        // failingOrUnacceptableUrlGivesError expects to end in an ERROR broadcast.
        server.createContext("/page.mp3", reply("text/html; charset=utf-8", false));
        server.createContext("/slow.mp3", reply("audio/mpeg", true));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "DELETED", "LOADED", "SAVED", "ERROR"}) {
            filter.addAction(BROADCAST + name);
        }
        // An intent matches only when the filter holds each of its categories, so broadcasts sent
        // with the default category need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Every matching broadcast is added to received as it is delivered on the main looper,
        // which is why await idles that looper before checking the list.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter, Context.RECEIVER_EXPORTED);
    }

    @After
    public void tearDown() {
        // Opens the latch in case a test ended with the slow handler still waiting, so its thread
        // can finish before the server stops.
        release.countDown();
        server.stop(0);
        for (String path : files) {
            new File(path).delete();
        }
    }

    private HttpHandler reply(final String type, final boolean slow) {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.getResponseHeaders().set("Content-Type", type);
                // A length of 0 means chunked transfer: the client gets no Content-Length and
                // reads until the exchange closes.
                exchange.sendResponseHeaders(200, 0);
                OutputStream out = exchange.getResponseBody();
                out.write(AUDIO, 0, 1000);
                // Flushing puts the first 1000 bytes on the wire before a slow reply blocks, so
                // the download is under way while the rest is held back.
                out.flush();
                try {
                    if (slow) {
                        release.await();
                    }
                    // Once a cancelled download has closed the connection this write can throw;
                    // the catch ignores it so the exchange is still closed.
                    out.write(AUDIO, 1000, AUDIO.length - 1000);
                } catch (InterruptedException | IOException e) {
                    // the client went away
                }
                exchange.close();
            }
        };
    }

    /**
     * Builds an explicit intent for AudioCacheService with one string extra, e.g.
     * command("DOWNLOAD", "FROM_URI", uri) gives action ACTION + "DOWNLOAD" and extra EXTRA +
     * "FROM_URI" set to uri; callers add more extras to the returned intent.
     */
    private static Intent command(String action, String extra, String value) {
        return new Intent(ACTION + action, null, RuntimeEnvironment.getApplication(), AudioCacheService.class)
                .putExtra(EXTRA + extra, value);
    }

    private ServiceController<AudioCacheService> startCache(Intent intent) {
        // Creates the service and delivers the intent with start id 1; later intents go through
        // withIntent on the same controller with start id 2, so the same instance handles them.
        return Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, 1);
    }

    /** Starts the service AudioCacheService asked for, as Android would. */
    private <T extends Service> ServiceController<T> startNext(Class<T> type) {
        // Takes the next start request Robolectric recorded and fails unless it is for the
        // expected worker class; the worker does not run until this builds and starts it.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    /** Runs the main looper until AudioCacheService has broadcast action with extra set to value. */
    private Intent await(String action, String extra, String value) throws InterruptedException {
        // Polls every 5 ms for up to 10 seconds, idling the main looper each time so pending
        // broadcasts reach received.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            ShadowLooper.idleMainLooper();
            for (Intent intent : received) {
                // Matches on both the action and one string extra, so a broadcast for another URI
                // or file name does not end the wait.
                if ((BROADCAST + action).equals(intent.getAction()) && value.equals(intent.getStringExtra(EXTRA + extra))) {
                    return intent;
                }
            }
        }
        throw new AssertionError("no " + action + " for " + value);
    }

    /**
     * The STATUS values broadcast for one URI in order of arrival, e.g. QUEUED, DOWNLOADING,
     * DOWNLOADED for a completed download.
     */
    private List<String> statuses(String uri) {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : received) {
            if ((BROADCAST + "STATUS_CHANGE").equals(intent.getAction()) && uri.equals(intent.getStringExtra(EXTRA + "FILE"))) {
                statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }
        return statuses;
    }

    @Test
    public void downloadFetchesIntoTheCacheFolderThenServesItFromThere() throws Exception {
        String uri = base + "/song.mp3";
        // AUTOPLAY is passed in and expected back unchanged on the DOWNLOADED broadcast.
        ServiceController<AudioCacheService> cache = startCache(command("DOWNLOAD", "FROM_URI", uri).putExtra(EXTRA + "AUTOPLAY", true));
        // The cache path is known before the download starts; it is recorded so tearDown deletes
        // the downloaded file.
        String path = cache.get().getPath(uri);
        files.add(path);
        startNext(FileDownloader.class);

        assertNotNull(await("DOWNLOADING", "FROM_URI", uri));
        Intent downloaded = await("DOWNLOADED", "FROM_URI", uri);
        assertTrue(downloaded.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        assertEquals(path, downloaded.getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(cache.get().getCacheFolder(), new File(path).getParent());
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));

        // A second DOWNLOAD of a cached URI must answer ALREADY_IN_CACHE with the same path and
        // request no FileDownloader, which the null next started service shows.
        cache.withIntent(command("DOWNLOAD", "FROM_URI", uri)).startCommand(0, 2);
        assertEquals(path, await("ALREADY_IN_CACHE", "FROM_URI", uri).getStringExtra(EXTRA + "TO_PATH"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void failingOrUnacceptableUrlGivesError() throws Exception {
        // No context is registered for missing.mp3, so the server answers 404; page.mp3 has an
        // HTML type. Both must leave neither the final nor the temporary file behind.
        for (String uri : new String[] {base + "/missing.mp3", base + "/page.mp3"}) {
            ServiceController<AudioCacheService> cache = startCache(command("DOWNLOAD", "FROM_URI", uri));
            startNext(FileDownloader.class);
            assertNotNull(await("ERROR", "FILE", uri).getStringExtra(EXTRA + "ERROR_MESSAGE"));
            assertEquals(CacheItem.CacheState.ERROR, cache.get().getStatus(uri));
            assertFalse(new File(cache.get().getPath(uri)).exists());
            assertFalse(new File(cache.get().getTempPath(uri)).exists());
            // Each round builds its own service; the previous one is destroyed before the next URI
            // is tried.
            cache.destroy();
        }
    }

    @Test
    public void cancelWhileDownloadingGivesCancelled() throws Exception {
        String uri = base + "/slow.mp3";
        ServiceController<AudioCacheService> cache = startCache(command("DOWNLOAD", "FROM_URI", uri));
        ServiceController<FileDownloader> downloader = startNext(FileDownloader.class);
        await("DOWNLOADING", "FROM_URI", uri);

        // Cancelling makes AudioCacheService send FileDownloader a new start request, and
        // delivering it with start id 2 to the running downloader is how the cancel reaches it.
        cache.get().cancelDownload(uri);
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // The rest of the body is released only after the cancel is delivered, so the downloader
        // gets the cancel while the transfer is still in progress.
        release.countDown();
        // The wait keys on the STATUS extra itself, since the STATUS_CHANGE for this URI carries
        // CANCELLED.
        await("STATUS_CHANGE", "STATUS", "CANCELLED");
        assertEquals(CacheItem.CacheState.CANCELLED, cache.get().getStatus(uri));
        assertFalse(cache.get().isCached(uri));
        assertFalse(new File(cache.get().getTempPath(uri)).exists());
        assertFalse(new File(cache.get().getPath(uri)).exists());
    }

    @Test
    public void deleteRemovesTheFileAndBroadcastsDeleted() throws Exception {
        String uri = base + "/song.mp3";
        // START only brings the service up; the cache entry is then set by hand to point at a real
        // temporary file marked downloaded.
        ServiceController<AudioCacheService> cache = startCache(command("START", "FROM_URI", uri));
        File file = File.createTempFile("cached", ".mp3");
        files.add(file.getPath());
        cache.get().setPath(uri, file.getPath());
        cache.get().setDownloaded(uri, true);

        // DELETE must report the path it removed, delete the file and leave the URI uncached.
        cache.withIntent(command("DELETE", "FROM_URI", uri)).startCommand(0, 2);
        assertEquals(file.getPath(), await("DELETED", "FROM_URI", uri).getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(cache.get().isCached(uri));
    }

    @Test
    public void savedCacheFileLoadsBack() throws Exception {
        String uri = base + "/song.mp3";
        ServiceController<AudioCacheService> first = startCache(command("START", "FROM_URI", uri));
        // The path, downloaded flag and PAUSED state set here are what saved.dat must carry over
        // to a new service instance.
        first.get().setPath(uri, "/sdcard/song.mp3");
        first.get().setDownloaded(uri, true);
        first.get().setStatus(uri, CacheItem.CacheState.PAUSED);
        first.withIntent(command("SAVE_CACHE", "FILENAME", "saved.dat")).startCommand(0, 2);
        startNext(AudioCacheSaver.class);
        await("SAVED", "FILENAME", "saved.dat");
        // Destroying the first service before loading means the second instance's state can only
        // come from saved.dat.
        first.destroy();

        ServiceController<AudioCacheService> second = startCache(command("LOAD_CACHE", "FILENAME", "saved.dat"));
        startNext(AudioCacheLoader.class);
        await("LOADED", "FILENAME", "saved.dat");
        assertTrue(second.get().isCached(uri));
        assertEquals("/sdcard/song.mp3", second.get().getPath(uri));
        assertEquals(CacheItem.CacheState.PAUSED, second.get().getStatus(uri));
    }

    @Test
    public void requestCacheFileSavesTheLoadedFileThenLoadsTheOther() throws Exception {
        String uri = base + "/song.mp3";
        AudioCacheService cache = startCache(command("START", "FROM_URI", uri)).get();
        // With no file loaded yet, the request only starts a loader for a.dat.
        cache.requestCacheFile("a.dat");
        startNext(AudioCacheLoader.class);
        await("LOADED", "FILENAME", "a.dat");
        cache.setDownloaded(uri, true);

        // Switching files starts a saver for the loaded a.dat first and a loader for b.dat after
        // it; the entry marked after loading a.dat is then gone.
        cache.requestCacheFile("b.dat");
        startNext(AudioCacheSaver.class);
        await("SAVED", "FILENAME", "a.dat");
        startNext(AudioCacheLoader.class);
        await("LOADED", "FILENAME", "b.dat");
        assertFalse(cache.contains(uri));

        // Clearing received keeps the earlier LOADED broadcast for a.dat from ending the wait
        // below at once.
        received.clear();
        cache.requestCacheFile("a.dat");
        startNext(AudioCacheSaver.class);
        await("SAVED", "FILENAME", "b.dat");
        startNext(AudioCacheLoader.class);
        await("LOADED", "FILENAME", "a.dat");
        // The entry saved into a.dat before the switch comes back once a.dat is loaded again.
        assertTrue(cache.isCached(uri));
    }
}
