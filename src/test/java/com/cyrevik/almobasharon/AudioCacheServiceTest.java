/*
 * Robolectric tests drive AudioCacheService through onStartCommand, its binder and direct calls.
 * They run its helper IntentServices by hand, because Robolectric only records the services that
 * were started. A receiver collects the local broadcasts of the listed actions into received,
 * await idles the main looper while polling a condition, and serve starts a loopback HTTP server
 * that answers any path with a fixed body. Together they check downloading, cache hits, rejected
 * content, unmounted storage, deleting, binding, map merging, the order of saves and loads,
 * switching files, merging away a file, and recording downloads for a map that is no longer
 * current.
 */
package com.cyrevik.almobasharon;

import static com.cyrevik.almobasharon.AudioCacheService.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix for extra keys the service exposes no constants for.
     */
    private static final String EXTRA = "com.cyrevik.almobasharon.extra.";

    private Application app;
    private AudioCacheService service;
    private final List<Intent> received = new ArrayList<>();
    private HttpServer server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Storage starts out mounted so downloads are allowed; the unmounted test changes this for
        // itself.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // create() runs onCreate, which the first test shows making the audio_cache notification
        // channel.
        service = Robolectric.buildService(AudioCacheService.class).create().get();

        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Only these actions are recorded; answers with any other action, such as the raw
        // FileDownloader PROGRESS, never reach received.
        for (String action : new String[]{BROADCAST_SAVED, BROADCAST_DOWNLOADING, BROADCAST_DOWNLOADED,
                BROADCAST_ALREADY_IN_CACHE, BROADCAST_DELETED, BROADCAST_ERROR, BROADCAST_LOADED, BROADCAST_STATUS_CHANGE,
                "com.cyrevik.almobasharon.AudioCacheUpdater.broadcast.CANCELLED"}) {
            filter.addAction(action);
        }
        // LocalBroadcastManager delivers on the main looper, which is why await and runStarted
        // idle it.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Only tests that called serve have a server to stop.
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Returns the earliest recorded broadcast with the action, or null.
     */
    private Intent broadcast(String action) {
        for (Intent intent : received) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    /** Lets the main thread run, as Android's would, until the condition holds or 5 s pass. */
    private boolean await(BooleanSupplier condition) throws InterruptedException {
        // Idling before the first check lets a condition met by pending messages pass without
        // sleeping; 500 rounds of 10 ms give the 5 s limit.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return condition.getAsBoolean();
    }

    private Intent awaitBroadcast(String action) throws InterruptedException {
        // The action is the assertion message, so a timeout names the broadcast that never came.
        assertTrue(action, await(() -> broadcast(action) != null));
        return broadcast(action);
    }

    /** The host's part: runs the next started service of that class with its intent. */
    private void runStarted(Class<? extends Service> serviceClass) {
        // Idled first so that pending main-thread work that starts services has run.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Started intents for other classes are taken and dropped, for example the
        // AudioCacheLoader that setCurrentFile starts before a later FileDownloader.
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (intent != null && !intent.getComponent().getClassName().equals(serviceClass.getName()));
        assertNotNull(serviceClass.getSimpleName() + " started", intent);
        // startCommand calls onStartCommand with the recorded intent; tests then wait for the
        // helper's answer rather than assuming the work is done.
        Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1);
    }

    private String serve(String contentType, String body) throws Exception {
        // Port 0 picks a free port; the URL's last segment song.mp3 is what makePath appends to
        // the file name.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(UTF_8);
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // The exact length is declared so the response has a Content-Length.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/audio/song.mp3";
    }

    private PendingIntent autoplayIntent() {
        // autoplaySent looks for this action among the app's broadcasts, which shows the service
        // sent the PendingIntent.
        return PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
    }

    private boolean autoplaySent() {
        return shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "test.AUTOPLAY".equals(i.getAction()));
    }

    @Test
    public void startMakesTheChannelAndListensToTheHelpers() throws Exception {
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("audio_cache"));
        // ACTION_START returns START_NOT_STICKY.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(new Intent(ACTION_START), 0, 1));

        // A hand-made FileDownloader answer for the current file is relayed by the service as
        // BROADCAST_DOWNLOADING with the same FROM_URI.
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent("com.cyrevik.almobasharon.FileDownloader.broadcast.DOWNLOADING")
                        .putExtra(EXTRA_FROM_URI, "http://localhost/start.mp3")
                        .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", service.currentFileName));
        assertEquals("http://localhost/start.mp3", awaitBroadcast(BROADCAST_DOWNLOADING).getStringExtra(EXTRA_FROM_URI));
    }

    @Test
    public void downloadFetchesTheFileIntoTheCache() throws Exception {
        String uri = serve("audio/mpeg", "ID3 audio bytes");
        service.setCurrentFile("download-test", false);
        service.onStartCommand(new Intent(ACTION_DOWNLOAD).putExtra(EXTRA_FROM_URI, uri)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent()), 0, 1);
        // Queuing a download puts the service in the foreground.
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        runStarted(FileDownloader.class);
        // TO_PATH comes from the relayed answer, and the file there holds exactly the served body.
        String toPath = awaitBroadcast(BROADCAST_DOWNLOADED).getStringExtra(EXTRA_TO_PATH);
        assertNotNull(broadcast(BROADCAST_DOWNLOADING));
        assertEquals("ID3 audio bytes", new String(Files.readAllBytes(new File(toPath).toPath()), UTF_8));
        assertTrue(service.isDownloaded(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri).status);
        assertTrue(autoplaySent());
        // Once the download has finished the service leaves the foreground and starts a save of
        // the current file, named in BROADCAST_SAVED.
        assertTrue(shadowOf(service).isForegroundStopped());
        runStarted(AudioCacheSaver.class);
        assertEquals("download-test", awaitBroadcast(BROADCAST_SAVED).getStringExtra(EXTRA_FILENAME));
    }

    @Test
    public void cachedFileIsAnsweredFromTheCacheUnlessOverwriteIsAsked() throws Exception {
        String uri = "http://localhost/cached.mp3";
        // The temp file exists, so the first download is answered from the cache with no
        // foreground notification and no FileDownloader start.
        File file = File.createTempFile("cached", ".mp3");
        service.cacheMap.setPath(uri, file.getPath());
        service.setDownloaded(uri, true);

        assertTrue(service.download(uri));
        assertEquals(file.getPath(), awaitBroadcast(BROADCAST_ALREADY_IN_CACHE).getStringExtra(EXTRA_TO_PATH));
        assertNull(shadowOf(service).getLastForegroundNotification());
        assertNull(shadowOf(app).getNextStartedService());

        // With overwrite true the same URI starts FileDownloader, and the request carries
        // OVERWRITE.
        assertTrue(service.download(uri, true, false, null));
        assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra(EXTRA + "OVERWRITE", false));
    }

    @Test
    public void htmlAnswerIsAnErrorAndLeavesNoFile() throws Exception {
        // The charset parameter is stripped by FileDownloader, and the error message containing
        // text/html shows the service listed that type as unacceptable.
        String uri = serve("text/html; charset=utf-8", "<html>Not found</html>");
        service.download(uri);
        runStarted(FileDownloader.class);

        assertTrue(awaitBroadcast(BROADCAST_ERROR).getStringExtra(EXTRA_ERROR_MESSAGE).contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, service.getItem(uri).status);
        // The rename never happened and the part file was deleted, so nothing exists at the item's
        // path.
        assertFalse(new File(service.getPath(uri)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void nothingIsDownloadedWhileStorageIsNotMounted() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // download returns false and neither starts a helper nor goes to the foreground.
        assertFalse(service.download("http://localhost/unmounted.mp3"));
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void deleteRemovesTheFileOrReportsWhyNot() throws Exception {
        String uri = "http://localhost/delete.mp3";
        File file = File.createTempFile("delete", ".mp3");
        service.cacheMap.setPath(uri, file.getPath());
        service.setDownloaded(uri, true);
        service.onStartCommand(new Intent(ACTION_DELETE).putExtra(EXTRA_FROM_URI, uri), 0, 1);

        assertEquals(uri, awaitBroadcast(BROADCAST_DELETED).getStringExtra(EXTRA_FROM_URI));
        assertFalse(file.exists());
        // A successful delete clears downloaded and puts the status back to READY.
        assertFalse(service.isDownloaded(uri));
        assertEquals(CacheItem.Status.READY, service.getItem(uri).status);

        // A folder that holds a file can't be deleted
        File folder = Files.createTempDirectory("delete").toFile();
        assertTrue(new File(folder, "inside").createNewFile());
        service.cacheMap.setPath(uri, folder.getPath());
        service.setDownloaded(uri, true);
        // delete returns true once a delete has begun even though the file will not go; the error
        // names the folder through R.string.unable_to_delete_file, and downloaded stays true.
        assertTrue(service.delete(uri));
        assertEquals(app.getString(R.string.unable_to_delete_file, folder.getPath()),
                awaitBroadcast(BROADCAST_ERROR).getStringExtra(EXTRA_ERROR_MESSAGE));
        assertTrue(service.isDownloaded(uri));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundClientControlsTheCacheAndHearsStatusChanges() throws Exception {
        // onBind returns a ServiceBinder whose service is used here through AudioCacheControl.
        AudioCacheControl control = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent(app, AudioCacheService.class))).getService();
        List<String> heard = new ArrayList<>();
        control.setStatusListener((fromUri, status) -> heard.add(fromUri + " " + status));

        control.setStatus("http://localhost/bound.mp3", CacheItem.Status.QUEUED);
        control.setProgress("http://localhost/bound.mp3", 40);
        assertTrue(control.hasItem("http://localhost/bound.mp3"));
        assertEquals(40, control.getItem("http://localhost/bound.mp3").progress);
        // Only setStatus reaches the listener; setProgress changes the item silently, while the
        // status also goes out as BROADCAST_STATUS_CHANGE with its name in EXTRA_STATUS.
        assertEquals(List.of("http://localhost/bound.mp3 QUEUED"), heard);
        assertEquals("QUEUED", awaitBroadcast(BROADCAST_STATUS_CHANGE).getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void mapMakesAnItemOnFirstSetAndMergesTheLiveItemsOver() {
        AudioCacheMap loaded = new AudioCacheMap(null);
        // A missing URI answers the empty item's "" without creating an item.
        assertEquals("", loaded.getPath("a"));
        assertFalse(loaded.hasItem("a"));
        loaded.setPath("a", "/music/a.mp3");
        loaded.setDownloaded("b", true);
        assertTrue(loaded.hasItem("a"));

        AudioCacheMap live = new AudioCacheMap(null);
        live.setStatus("a", CacheItem.Status.DOWNLOADING);
        live.setDownloaded("c", true);
        loaded.mergeFrom(live);
        // mergeFrom replaced item a whole, so it now has live's DOWNLOADING status and its path is
        // back to "", while b, held only by loaded, is kept.
        assertEquals(CacheItem.Status.DOWNLOADING, loaded.getItem("a").status);
        assertTrue(loaded.isDownloaded("b"));
        assertTrue(loaded.isDownloaded("c"));

        // Both URIs end in x.mp3, but the hex hash of each URI prefixes the name, so the two paths
        // differ while sharing the folder.
        assertNotEquals(loaded.makePath("http://a/x.mp3"), loaded.makePath("http://b/x.mp3"));
        assertEquals(loaded.getFolder(), new File(loaded.makePath("http://a/x.mp3")).getParent());
    }

    @Test
    public void saveWritesTheMapAndSkipsAnUnchangedOne() throws Exception {
        service.cacheMap.setPath("http://localhost/saved.mp3", "/music/saved.mp3");
        service.setDownloaded("http://localhost/saved.mp3", true);
        service.setStatus("http://localhost/saved.mp3", CacheItem.Status.READY);
        service.onStartCommand(new Intent(ACTION_SAVE_CACHE).putExtra(EXTRA_FILENAME, "save-test"), 0, 1);
        runStarted(AudioCacheSaver.class);

        assertEquals("save-test", awaitBroadcast(BROADCAST_SAVED).getStringExtra(EXTRA_FILENAME));
        AudioCacheMap saved = AudioCacheLoader.read(app, "save-test");
        assertTrue(saved.isDownloaded("http://localhost/saved.mp3"));
        assertEquals("/music/saved.mp3", saved.getPath("http://localhost/saved.mp3"));

        // ONLY_IF_CHANGED with nothing changed since the last save starts no AudioCacheSaver.
        service.onStartCommand(new Intent(ACTION_SAVE_CACHE).putExtra(EXTRA_FILENAME, "save-test")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 2);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void loadAdoptsTheCurrentFilesMapOrReportsAMissingFile() throws Exception {
        // load-test does not exist yet, so the loader answers FILE_NOT_FOUND, which the service
        // relays as BROADCAST_ERROR.
        service.setCurrentFile("load-test", false);
        runStarted(AudioCacheLoader.class);
        awaitBroadcast(BROADCAST_ERROR);

        service.setDownloaded("http://localhost/loaded.mp3", true);
        // Without EXTRA_FILENAME the save writes the current file, load-test.
        service.onStartCommand(new Intent(ACTION_SAVE_CACHE), 0, 1);
        runStarted(AudioCacheSaver.class);
        awaitBroadcast(BROADCAST_SAVED);

        AudioCacheMap before = service.cacheMap;
        // This item lives only in memory; it survives the load, so the adopted map, the one
        // registered under load-test, has the live items folded in.
        service.setStatus("http://localhost/live.mp3", CacheItem.Status.QUEUED);
        service.onStartCommand(new Intent(ACTION_LOAD_CACHE), 0, 2);
        runStarted(AudioCacheLoader.class);
        assertEquals("load-test", awaitBroadcast(BROADCAST_LOADED).getStringExtra(EXTRA_FILENAME));
        assertNotSame(before, service.cacheMap);
        assertSame(getCacheMap("load-test"), service.cacheMap);
        assertTrue(service.isDownloaded("http://localhost/loaded.mp3"));
        assertTrue(service.hasItem("http://localhost/live.mp3"));

        // Another file's load is answered, and that file can be loaded again.
        AudioCacheSaver.write(app, "other-load-test", new AudioCacheMap(null));
        // Cleared so awaitBroadcast finds this load's answer and not the earlier LOADED for
        // load-test.
        received.clear();
        service.onStartCommand(new Intent(ACTION_LOAD_CACHE).putExtra(EXTRA_FILENAME, "other-load-test"), 0, 3);
        runStarted(AudioCacheLoader.class);
        assertEquals("other-load-test", awaitBroadcast(BROADCAST_LOADED).getStringExtra(EXTRA_FILENAME));
        // A second load of the same file still starts a loader.
        service.onStartCommand(new Intent(ACTION_LOAD_CACHE).putExtra(EXTRA_FILENAME, "other-load-test"), 0, 4);
        runStarted(AudioCacheLoader.class);
    }

    @Test
    public void loadAskedWhileSavingWaitsForTheSave() throws Exception {
        service.onStartCommand(new Intent(ACTION_SAVE_CACHE).putExtra(EXTRA_FILENAME, "pending-test"), 0, 1);
        service.onStartCommand(new Intent(ACTION_LOAD_CACHE).putExtra(EXTRA_FILENAME, "pending-test"), 0, 2);
        runStarted(AudioCacheSaver.class);
        // The load is held back while the save is pending, and starts only after BROADCAST_SAVED.
        assertNull(shadowOf(app).peekNextStartedService());

        awaitBroadcast(BROADCAST_SAVED);
        runStarted(AudioCacheLoader.class);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void switchingTheCurrentFileLoadsItAndKeepsTheItemsSetMeanwhile() throws Exception {
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.setPath("http://localhost/saved.mp3", "/music/saved.mp3");
        saved.setDownloaded("http://localhost/saved.mp3", true);
        AudioCacheSaver.write(app, "switch-test", saved);

        AudioCacheService bound = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent(app, AudioCacheService.class))).getService();
        // The status set before the loader runs must still be there after the loaded items arrive.
        bound.setCurrentFile("switch-test", true);
        bound.setStatus("http://localhost/meanwhile.mp3", CacheItem.Status.QUEUED);
        runStarted(AudioCacheLoader.class);

        awaitBroadcast(BROADCAST_LOADED);
        assertTrue(bound.isDownloaded("http://localhost/saved.mp3"));
        assertEquals("/music/saved.mp3", bound.getPath("http://localhost/saved.mp3"));
        assertTrue(bound.hasItem("http://localhost/meanwhile.mp3"));
    }

    @Test
    public void mergingAnotherFileFoldsItIntoTheLiveMapAndDeletesIt() throws Exception {
        AudioCacheMap other = new AudioCacheMap(null);
        other.setDownloaded("http://localhost/other.mp3", true);
        AudioCacheSaver.write(app, "merge-test", other);
        service.setStatus("http://localhost/live.mp3", CacheItem.Status.QUEUED);

        // Started directly with MERGE_AND_DELETE, so the service folds the file into its live map,
        // deletes it, marks it not found and drops its registration.
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(EXTRA_FILENAME, "merge-test")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        runStarted(AudioCacheLoader.class);

        awaitBroadcast(BROADCAST_LOADED);
        assertTrue(service.isDownloaded("http://localhost/other.mp3"));
        assertTrue(service.hasItem("http://localhost/live.mp3"));
        // The file is deleted after LOADED is broadcast, so its removal is polled.
        assertTrue(await(() -> !app.getFileStreamPath("merge-test").exists()));
        assertTrue(isNotFound(app, "merge-test"));
        assertNull(getCacheMap("merge-test"));

        // A later download for the merged file is not written back into it
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent("com.cyrevik.almobasharon.FileDownloader.broadcast.DOWNLOADED")
                        .putExtra(EXTRA_FROM_URI, "http://localhost/late.mp3")
                        .putExtra(EXTRA_TO_PATH, "/music/late.mp3")
                        .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "merge-test"));
        // For the merged-away file the service starts AudioCacheUpdater, which answers CANCELLED
        // and does not write the file again.
        runStarted(AudioCacheUpdater.class);
        awaitBroadcast("com.cyrevik.almobasharon.AudioCacheUpdater.broadcast.CANCELLED");
        assertFalse(app.getFileStreamPath("merge-test").exists());
    }

    @Test
    public void downloadForAMapNoLongerCurrentIsRecordedInItsFile() throws Exception {
        // record-old stops being current; the loaders these calls start are skipped by runStarted.
        service.setCurrentFile("record-old", false);
        service.setCurrentFile("record-new", false);
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent("com.cyrevik.almobasharon.FileDownloader.broadcast.DOWNLOADED")
                        .putExtra(EXTRA_FROM_URI, "http://localhost/old.mp3")
                        .putExtra(EXTRA_TO_PATH, "/music/old.mp3")
                        .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "record-old")
                        .putExtra(EXTRA + "AUTOPLAY", true)
                        .putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent()));
        // The download for record-old is relayed as BROADCAST_DOWNLOADED, triggers the autoplay
        // intent, is written into record-old's file and never enters the live map.
        runStarted(AudioCacheUpdater.class);

        assertEquals("http://localhost/old.mp3", awaitBroadcast(BROADCAST_DOWNLOADED).getStringExtra(EXTRA_FROM_URI));
        assertTrue(autoplaySent());
        AudioCacheMap recorded = AudioCacheLoader.read(app, "record-old");
        assertTrue(recorded.isDownloaded("http://localhost/old.mp3"));
        assertEquals("/music/old.mp3", recorded.getPath("http://localhost/old.mp3"));
        assertFalse(service.hasItem("http://localhost/old.mp3"));
    }
}
