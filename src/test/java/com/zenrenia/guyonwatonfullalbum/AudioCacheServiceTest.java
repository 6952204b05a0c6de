/*
 * Tests AudioCacheService under Robolectric against a local HttpServer on a system-chosen port.
 * Each test starts work with intents through host.app.startService or with calls to the
 * AudioCacheController taken from the service's binder, then takes broadcast intents from
 * host.await or polls a condition with host.until. The /track/ context answers at once, /held/
 * waits for the release latch, /slow/ trickles bytes, and /page.html answers as HTML. setUp
 * registers every cache file the tests name before the service is created, and tearDown opens the
 * latch before closing the host and stopping the server.
 */
package com.zenrenia.guyonwatonfullalbum;

import static com.zenrenia.guyonwatonfullalbum.AudioCacheService.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The audio cache's jobs, started with its intents or through its binder, downloading from an
 * HTTP server of the test's own.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Opened once, by a test or by tearDown; until then every /held/ request blocks for up to 10
     * seconds, which keeps a download in progress for the test to inspect.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private TestHost host;
    private AudioCacheService service;
    private AudioCacheController cache;

    /**
     * Repeats the path until the text reaches at least 50000 characters, so each URL gets
     * distinct, predictable content; "/track/a.mp3" (12 characters) is appended 4167 times, giving
     * 50004 bytes.
     */
    private static byte[] body(String path) {
        StringBuilder body = new StringBuilder();
        while (body.length() < 50000) {
            body.append(path);
        }
        return body.toString().getBytes();
    }

    /**
     * Sends a 200 with the exact body length as the fixed content length, and closing the body
     * stream ends the exchange.
     */
    private static void answer(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port; url() reads it back from getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets a blocked /held/ or /slow/ handler run alongside other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/track/", exchange -> answer(exchange, "audio/mpeg", body(exchange.getRequestURI().getPath())));
        server.createContext("/page.html", exchange -> answer(exchange, "text/html; charset=utf-8", body("<p>")));
        server.createContext("/held/", exchange -> {
            try {
                // The result of await is ignored, so after the 10-second timeout the handler
                // answers like /track/ even if no test counted down.
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            answer(exchange, "audio/mpeg", body(exchange.getRequestURI().getPath()));
        });
        // Announces 1000000 bytes but writes 1000 single bytes 10 ms apart, so the transfer lasts
        // about 10 seconds and is still running when a test cancels it.
        server.createContext("/slow/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 1000000);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 1000; i++) {
                    out.write(1);
                    out.flush();
                    Thread.sleep(10);
                }
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        });
        server.start();
        // Each cache file name a test uses is registered before the service is created;
        // aSavedCacheLoadsInANewService registers cache.json again before its second service.
        for (String name : new String[] {"cache.json", "other.json", "first.json", "second.json"}) {
            registerCache(name, null);
        }
        // Lists every action the tests later pass to host.await, including the SAVED actions built
        // from the AudioCacheUpdater and AudioCacheSaver prefixes.
        host = new TestHost(BROADCAST_DOWNLOADING, BROADCAST_DOWNLOADED, BROADCAST_ALREADY_IN_CACHE, BROADCAST_ERROR,
                BROADCAST_DELETED, BROADCAST_SAVED, BROADCAST_LOADED, AudioCacheUpdater.PREFIX_BROADCAST + "SAVED",
                AudioCacheSaver.PREFIX_BROADCAST + "SAVED");
        service = host.service(AudioCacheService.class);
        // The controller comes from the binder of the same service that handles the intents, so
        // tests can mix both ways of driving it.
        cache = ((CacheBinder<?>) service.onBind(new Intent())).getService();
    }

    @After
    public void tearDown() {
        // Counting down first frees any /held/ handler still waiting, so no handler thread stays
        // blocked for up to 10 seconds after the test.
        release.countDown();
        host.close();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Builds an explicit intent to AudioCacheService with the source URI in EXTRA_FROM_URI; uri
     * may be null, as aCachedFileIsNotDownloadedAgain sends.
     */
    private Intent request(String action, String uri) {
        return new Intent(action, null, host.app, AudioCacheService.class).putExtra(EXTRA_FROM_URI, uri);
    }

    /**
     * Starts a download and returns the next BROADCAST_DOWNLOADED intent, whose EXTRA_TO_PATH
     * names the cached file.
     */
    private Intent download(String uri) {
        host.app.startService(request(ACTION_DOWNLOAD, uri));
        return host.await(BROADCAST_DOWNLOADED);
    }

    /**
     * Queues a /track/ file and a /held/ file. The first finishes while the second is held, so the
     * file, the cache lookups and the single progress notification can be checked while the
     * service is still in the foreground. The test then releases the second download and sees the
     * foreground stopped.
     */
    @Test
    public void downloadsTwoFilesInTheForeground() throws IOException {
        String first = url("/track/first.mp3");
        String second = url("/held/second.mp3");
        host.app.startService(request(ACTION_DOWNLOAD, first));
        host.app.startService(request(ACTION_DOWNLOAD, second));
        // The first DOWNLOADING broadcast is for the first URI sent.
        assertEquals(first, host.await(BROADCAST_DOWNLOADING).getStringExtra(EXTRA_FROM_URI));

        Intent downloaded = host.await(BROADCAST_DOWNLOADED);
        assertEquals(first, downloaded.getStringExtra(EXTRA_FROM_URI));
        File file = new File(downloaded.getStringExtra(EXTRA_TO_PATH));
        // The cached file holds exactly the bytes the server sent for that path.
        assertArrayEquals(body("/track/first.mp3"), Files.readAllBytes(file.toPath()));
        assertTrue(cache.isItemCached(first));
        assertEquals(file.getPath(), cache.getItemPath(first));
        NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // The progress updates the foreground notification in place.
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
        Notification progress = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        // "/track/first.mp3" is 16 characters, so body appends it 3125 times and the progress
        // equals the file's 50000 bytes.
        assertEquals(file.length(), progress.extras.getInt(Notification.EXTRA_PROGRESS));
        // The held second download keeps the service in the foreground.
        assertFalse(shadowOf(service).isForegroundStopped());

        release.countDown();
        assertEquals(second, host.await(BROADCAST_DOWNLOADED).getStringExtra(EXTRA_FROM_URI));
        assertTrue(cache.isItemCached(second));
        // The foreground stops only once both downloads have ended.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /**
     * A repeated request for a cached URI is answered with ALREADY_IN_CACHE and posts no
     * notification. A request with a null URI, after one host.step, also leaves the service out of
     * the foreground.
     */
    @Test
    public void aCachedFileIsNotDownloadedAgain() {
        String uri = url("/track/a.mp3");
        download(uri);
        assertTrue(shadowOf(service).isForegroundStopped());
        host.app.startService(request(ACTION_DOWNLOAD, uri));
        assertEquals(uri, host.await(BROADCAST_ALREADY_IN_CACHE).getStringExtra(EXTRA_FROM_URI));
        // A request that starts no downloader gives back the foreground that it took.
        assertTrue(shadowOf(service).isForegroundStopped());
        NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // No notification remains once the foreground is given back.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        download(url("/track/b.mp3"));
        assertTrue(shadowOf(service).isForegroundStopped());
        host.app.startService(request(ACTION_DOWNLOAD, null));
        host.step();
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /**
     * An answer with a text/html Content-Type ends in BROADCAST_ERROR, whose message names that
     * type, and the item is marked ERROR without being cached.
     */
    @Test
    public void anHtmlAnswerIsAnError() {
        String uri = url("/page.html");
        host.app.startService(request(ACTION_DOWNLOAD, uri));
        Intent error = host.await(BROADCAST_ERROR);
        // The error broadcast carries the URI under EXTRA_FILE, not EXTRA_FROM_URI.
        assertEquals(uri, error.getStringExtra(EXTRA_FILE));
        assertTrue(error.getStringExtra(EXTRA_ERROR_MESSAGE).contains("text/html"));
        assertEquals(CacheItem.CacheStatus.ERROR, cache.getCacheItem(uri).status);
        assertFalse(cache.isItemCached(uri));
    }

    /**
     * Cancelling after DOWNLOADING arrives catches the /slow/ transfer midway. The status turning
     * CANCELLED is polled for because cancellation ends on another thread, and the partial file is
     * gone by then.
     */
    @Test
    public void cancelStopsASlowDownload() {
        String uri = url("/slow/a.mp3");
        host.app.startService(request(ACTION_DOWNLOAD, uri));
        host.await(BROADCAST_DOWNLOADING);
        cache.cancelDownload(uri);
        host.until(() -> cache.getCacheItem(uri).status == CacheItem.CacheStatus.CANCELLED);
        // getItemPath still answers for a cancelled item, which lets the test look for the removed
        // file.
        assertFalse(new File(cache.getItemPath(uri)).exists());
    }

    /**
     * The delete intent removes both the file and the cache entry and answers BROADCAST_DELETED
     * with the URI.
     */
    @Test
    public void deleteRemovesTheFile() {
        String uri = url("/track/a.mp3");
        File file = new File(download(uri).getStringExtra(EXTRA_TO_PATH));
        host.app.startService(request(ACTION_DELETE, uri));
        assertEquals(uri, host.await(BROADCAST_DELETED).getStringExtra(EXTRA_FROM_URI));
        assertFalse(file.exists());
        assertFalse(cache.isItemCached(uri));
    }

    /**
     * deleteItem returns true at once and the service is stopped right after, yet the DELETED
     * broadcast still arrives for the URI.
     */
    @Test
    public void aDeleteEndingAfterTheServiceStopsIsStillReported() {
        String uri = url("/track/a.mp3");
        download(uri);
        assertTrue(cache.deleteItem(uri));
        host.stop(AudioCacheService.class);
        assertEquals(uri, host.await(BROADCAST_DELETED).getStringExtra(EXTRA_FROM_URI));
    }

    /**
     * Counts the started intents addressed to AudioCacheSaver, so a test can tell whether a save
     * started a saver.
     */
    private int saversStarted() {
        int savers = 0;
        for (Intent intent : host.started) {
            savers += intent.getComponent().getClassName().equals(AudioCacheSaver.class.getName()) ? 1 : 0;
        }
        return savers;
    }

    /**
     * Saves one downloaded item through AudioCacheSaver and checks that an ONLY_IF_CHANGED save
     * with nothing changed starts no second saver. It then reads the file back in a fresh service.
     */
    @Test
    public void aSavedCacheLoadsInANewService() {
        String uri = url("/track/a.mp3");
        cache.setItemDownloadable(uri, true);
        cache.setItemStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
        Intent save = new Intent(ACTION_SAVE_CACHE, null, host.app, AudioCacheService.class)
                .putExtra(EXTRA_FILENAME, "cache.json");
        host.app.startService(save);
        assertEquals("cache.json", host.await(BROADCAST_SAVED).getStringExtra(EXTRA_FILENAME));
        AudioCacheSaver saver = host.service(AudioCacheSaver.class);
        // The saver runs in the foreground under its own notification id and leaves the foreground
        // when done.
        assertEquals(R.id.audio_cache_saver_notification, shadowOf(saver).getLastForegroundNotificationId());
        assertTrue(shadowOf(saver).isForegroundStopped());
        // Nothing changed since the save, so EXTRA_ONLY_IF_CHANGED starts no second saver and the
        // count stays 1.
        host.app.startService(save.putExtra(EXTRA_ONLY_IF_CHANGED, true));
        host.step();
        assertEquals(1, saversStarted());

        host.stop(AudioCacheService.class);
        registerCache("cache.json", null);
        AudioCacheController restarted = ((CacheBinder<?>) host.service(AudioCacheService.class).onBind(new Intent())).getService();
        // Making cache.json the current item loads it, which BROADCAST_LOADED announces.
        restarted.setCurrentItem("cache.json");
        assertEquals("cache.json", host.await(BROADCAST_LOADED).getStringExtra(EXTRA_FILENAME));
        assertTrue(restarted.isItemCached(uri));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, restarted.getCacheItem(uri).status);
    }

    /**
     * Drives the service and the saver by hand, so a change lands after the saver has written but
     * before its answer reaches the service. A later ONLY_IF_CHANGED save must then still write,
     * leaving the change in the file.
     */
    @Test
    public void aChangeMadeWhileTheCacheIsSavedIsSavedAgain() throws Exception {
        cache.setItemStatus("http://a.mp3", CacheItem.CacheStatus.DOWNLOADED);
        Intent save = new Intent(ACTION_SAVE_CACHE, null, host.app, AudioCacheService.class)
                .putExtra(EXTRA_FILENAME, "cache.json");
        // onStartCommand is called directly, and the saver's start intent is then fetched from the
        // app below.
        service.onStartCommand(save, 0, 1);
        // The saver writes the file; its answer waits on the main thread while the cache changes.
        AudioCacheSaver saver = host.service(AudioCacheSaver.class);
        saver.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
        // Leaving the foreground marks the end of the saver's write; the short sleep after it
        // gives the saver's thread time to post its answer before the cache changes.
        while (!shadowOf(saver).isForegroundStopped()) {
            Thread.sleep(5);
        }
        Thread.sleep(5);
        cache.setItemStatus("http://b.mp3", CacheItem.CacheStatus.DOWNLOADED);
        host.await(BROADCAST_SAVED);

        host.app.startService(save.putExtra(EXTRA_ONLY_IF_CHANGED, true));
        host.step();
        assertEquals(1, saversStarted());
        host.await(BROADCAST_SAVED);
        assertTrue(AudioCacheLoader.read(host.app, "cache.json").contains("http://b.mp3"));
    }

    /**
     * Writes another cache file holding one downloadable item, then preloads it. The item joins
     * the current cache, the current QUEUED item keeps its status, and the other file is deleted
     * afterwards, which is polled for.
     */
    @Test
    public void preloadMergesAnotherFileAndDeletesIt() throws Exception {
        AudioCacheMap other = new AudioCacheMap(getDefaultCacheSize(), null);
        other.setDownloadable("http://other/a.mp3", true);
        AudioCacheSaver.write(host.app, "other.json", other);
        cache.setItemStatus("http://current/b.mp3", CacheItem.CacheStatus.QUEUED);

        cache.preloadFile("other.json");
        assertEquals("other.json", host.await(BROADCAST_LOADED).getStringExtra(EXTRA_FILENAME));
        assertTrue(cache.isItemCached("http://other/a.mp3"));
        assertEquals(CacheItem.CacheStatus.QUEUED, cache.getCacheItem("http://current/b.mp3").status);
        host.until(() -> !host.app.getFileStreamPath("other.json").exists());
    }

    /**
     * A download started while first.json is current and finished after switching to second.json
     * is recorded in first.json by AudioCacheUpdater, not in the current cache.
     */
    @Test
    public void aDownloadForAnEarlierFileIsMarkedInThatFile() throws Exception {
        String uri = url("/track/a.mp3");
        cache.setCurrentItem("first.json");
        cache.download(uri, false, false, null);
        cache.setCurrentItem("second.json");

        // The updater's SAVED broadcast carries the URI as EXTRA_KEY.
        assertEquals(uri, host.await(AudioCacheUpdater.PREFIX_BROADCAST + "SAVED").getStringExtra(EXTRA_KEY));
        assertEquals(uri, host.await(BROADCAST_DOWNLOADED).getStringExtra(EXTRA_FROM_URI));
        // The switch also saved the earlier file; both writes have to end before it is read.
        host.until(() -> host.broadcasts.stream().anyMatch(intent -> intent.getAction().startsWith(AudioCacheSaver.PREFIX_BROADCAST)
                && "first.json".equals(intent.getStringExtra(EXTRA_FILENAME))));
        assertTrue(AudioCacheLoader.read(host.app, "first.json").isCached(uri));
        // The current cache, now second.json, holds no entry for the URI.
        assertFalse(cache.hasItem(uri));
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
