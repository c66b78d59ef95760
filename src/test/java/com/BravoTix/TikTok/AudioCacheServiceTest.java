/*
 * Drives AudioCacheService under Robolectric through start intents, bound calls and local
 * broadcasts, and checks the broadcasts it sends and the items, files and cache maps it leaves.
 * setUp registers one receiver for every broadcast the service sends and builds a created service.
 * start hands an intent to onStartCommand, then runStartedServices runs the IntentService work
 * that was queued and idles the main looper so results land in received. Background deletes are
 * waited for with idleUntil, downloads go to a local HttpServer started by serve, and tearDown
 * unregisters, destroys every controller and stops the server.
 */
package com.BravoTix.TikTok;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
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
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static com.BravoTix.TikTok.AudioCacheService.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part: services that the code starts are built from their recorded intents and
 * run, and the main looper is idled so that local broadcasts arrive.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The same bytes are the HTTP body and the content of local files, so a downloaded copy can be
     * compared byte for byte.
     */
    private static final byte[] SONG = "not really audio".getBytes(StandardCharsets.UTF_8);

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every matching broadcast in arrival order; received(action) returns only the first with that
     * action, so tests clear this list before checking an action a second time.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Controllers built by newService, kept so tearDown destroys each one; a test that destroys
     * one itself also removes it from here so it is not destroyed twice.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    /**
     * Set only by serve, so it stays null in tests that never serve, which tearDown checks.
     */
    private HttpServer server;
    private AudioCacheService service;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        // Only these actions are caught; BROADCAST_FILEDOWNLOADER_DOWNLOADED is not listed, so the
        // test that sends it never sees it in received.
        for (String action : new String[] {BROADCAST_ALREADY_IN_CACHE, BROADCAST_DOWNLOADED, BROADCAST_DELETED,
                BROADCAST_SAVED, BROADCAST_LOADED, BROADCAST_STATUS_CHANGE, BROADCAST_ERROR}) {
            filter.addAction(action);
        }
        // An intent matches only if every category it carries is in the filter, so without this,
        // broadcasts sent with the default category would be missed.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        service = newService();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (ServiceController<?> controller : services) {
            controller.destroy();
        }
        if (server != null) server.stop(0);
    }

    private AudioCacheService newService() {
        // create() runs onCreate only and sends no start command, so tests call onStartCommand
        // themselves.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.add(controller);
        return controller.get();
    }

    private void start(AudioCacheService target, String action, String extra, String value) {
        // Flags 0 and start id 1 are fixed; anything this command started through startService is
        // then run by runStartedServices.
        target.onStartCommand(new Intent(action).putExtra(extra, value), 0, 1);
        runStartedServices();
    }

    /**
     * Runs each service the code started, as Android would on the service's worker thread.
     */
    private void runStartedServices() {
        try {
            // onHandleIntent is protected and declared on IntentService, so it is looked up there
            // and opened; calling it directly runs the work on the test thread.
            Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            Intent intent;
            // getNextStartedService takes each recorded start intent off the queue, so work
            // started while one intent is handled is run in a later pass, and the loop ends once
            // none are left.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                // The intent must name its component, so only explicit start intents can be run
                // here, and the class must extend IntentService for the invoke to work.
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                // A fresh instance per intent, built with that intent and destroyed after it,
                // mirrors a service that is created, handles one intent and stops.
                ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
                onHandleIntent.invoke(controller.get(), intent);
                controller.destroy();
                // Idling after each intent delivers its broadcasts before the next intent runs.
                shadowOf(Looper.getMainLooper()).idle();
            }
        } catch (ReflectiveOperationException e) {
            // A missing class or an exception thrown inside onHandleIntent fails the test instead
            // of being swallowed.
            throw new AssertionError(e);
        }
        // Runs even when nothing was started, so broadcasts sent straight from onStartCommand are
        // delivered too.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Files are deleted on a background thread, and their results come back on the main one.
     */
    private void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Polls at most 500 times with 10 ms sleeps, about five seconds, idling the main looper
        // each round so results posted there run; the final assert fails the test if the condition
        // never held.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private Intent received(String action) {
        for (Intent intent : received) {
            if (action.equals(intent.getAction())) return intent;
        }
        return null;
    }

    private String serve(String path, String type) throws Exception {
        // Port 0 asks for any free loopback port, which is read back from getAddress to build the
        // URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // The declared length equals SONG's, so the body goes out with a fixed Content-Length;
            // only the type header differs between tests, which is how an HTML answer is produced.
            exchange.sendResponseHeaders(200, SONG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SONG);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private File newFile(String name) throws Exception {
        // Files sit in the app cache directory with SONG as content; tests register the path with
        // cacheMap.setPath and afterwards check that the service removed the file.
        File file = new File(app.getCacheDir(), name);
        Files.write(file.toPath(), SONG);
        return file;
    }

    @Test
    public void savedCacheLoadsBack() {
        // A downloaded, flagged item is saved, and the load must bring back its file entry and its
        // name, the part of the URI after the last slash.
        service.setItemStatus("http://example.invalid/a.mp3", CacheItem.Status.DOWNLOADED);
        service.setItemFlag("http://example.invalid/a.mp3", true);
        start(service, ACTION_SAVE_CACHE, EXTRA_FILENAME, "saved.cache");
        assertEquals("saved.cache", received(BROADCAST_SAVED).getStringExtra(EXTRA_FILENAME));

        // A new service with nothing registered under the name has only the file to go by.
        AudioCacheService.registerCacheMap("saved.cache", null);
        AudioCacheService loaded = newService();
        start(loaded, ACTION_LOAD_CACHE, EXTRA_FILENAME, "saved.cache");
        assertNotNull(received(BROADCAST_LOADED));
        assertTrue(loaded.hasFileEntry("http://example.invalid/a.mp3"));
        assertEquals("a.mp3", loaded.getItemName("http://example.invalid/a.mp3"));
    }

    @Test
    public void changeDuringASaveIsSavedAgain() throws Exception {
        service.setItemStatus("http://example.invalid/a.mp3", CacheItem.Status.READY);
        // onStartCommand alone records the save request without running it, so the change to b.mp3
        // below falls between the request and the write.
        service.onStartCommand(new Intent(ACTION_SAVE_CACHE).putExtra(EXTRA_FILENAME, "busy.cache"), 0, 1);
        // The pause puts the change at a later clock time than the save request.
        Thread.sleep(5);
        service.setItemStatus("http://example.invalid/b.mp3", CacheItem.Status.READY);
        runStartedServices();

        received.clear();
        // With ONLY_IF_CHANGED a second save must still happen, because b.mp3 changed after the
        // first save was asked for; getting BROADCAST_SAVED shows that change was not counted as
        // already saved.
        service.onStartCommand(new Intent(ACTION_SAVE_CACHE).putExtra(EXTRA_FILENAME, "busy.cache")
                .putExtra("com.BravoTix.TikTok.extra.ONLY_IF_CHANGED", true), 0, 1);
        runStartedServices();
        assertNotNull(received(BROADCAST_SAVED));
    }

    @Test
    public void missingOrBrokenCacheFileIsAnError() throws Exception {
        // Both a file that does not exist and one whose bytes the loader rejects must end in
        // BROADCAST_ERROR.
        start(service, ACTION_LOAD_CACHE, EXTRA_FILENAME, "missing.cache");
        assertNotNull(received(BROADCAST_ERROR));

        received.clear();
        try (OutputStream out = app.openFileOutput("broken.cache", Context.MODE_PRIVATE)) {
            out.write(new byte[] {0, 1, 'x', 0, 0, 0, 1});
        }
        start(service, ACTION_LOAD_CACHE, EXTRA_FILENAME, "broken.cache");
        assertNotNull(received(BROADCAST_ERROR));
        // A failed load must leave no map registered under the file's name.
        assertNull(AudioCacheService.getCacheMap("broken.cache"));
    }

    @Test
    public void boundClientSetsItems() {
        // The unchecked cast relies on onBind returning a ServiceBinder; a wrong binder type only
        // shows up when getService's result is used.
        AudioCacheService bound = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        bound.setItemProgressStatus("http://example.invalid/b.mp3", 40, CacheItem.Status.DOWNLOADING);
        // The status broadcast arrives only once the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        Intent change = received(BROADCAST_STATUS_CHANGE);
        assertEquals("DOWNLOADING", change.getStringExtra(BROADCAST_EXTRA_STATUS));
        assertEquals("http://example.invalid/b.mp3", change.getStringExtra(BROADCAST_EXTRA_FILE));
        assertTrue(bound.hasItem("http://example.invalid/b.mp3"));
        assertEquals(40, bound.getItem("http://example.invalid/b.mp3").progress);
        // An item that is only downloading is known to hasItem but has no file entry yet.
        assertFalse(bound.hasFileEntry("http://example.invalid/b.mp3"));
    }

    @Test
    public void deleteRemovesTheFileAndNotOffline() throws Exception {
        File file = newFile("c.mp3");
        service.cacheMap.setPath("c", file.getPath());
        service.setItemFlag("c", true);
        assertTrue(service.deleteItem("c"));
        // Deletion finishes off the main thread, so the test waits for BROADCAST_DELETED before
        // checking the file and the entry.
        idleUntil(() -> received(BROADCAST_DELETED) != null);
        assertFalse(file.exists());
        assertFalse(service.hasFileEntry("c"));

        service.setItemFlag("c", true);
        // With no active network the device looks offline, and a flagged item is then expected to
        // be refused by deleteItem.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.deleteItem("c"));
    }

    @Test
    public void fullMapDropsTheLeastRecentlyUsedItemAndItsFile() throws Exception {
        // oldest is registered first; with a default size of N the loop adds N more items, making
        // N + 1, one more than fits, so oldest is the least recently used and is dropped with its
        // file.
        File file = newFile("oldest.mp3");
        service.cacheMap.setPath("oldest", file.getPath());
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
            service.setItemStatus("item" + i, CacheItem.Status.READY);
        }
        idleUntil(() -> received(BROADCAST_DELETED) != null);
        assertEquals("oldest", received(BROADCAST_DELETED).getStringExtra(EXTRA_FROM_URI));
        assertFalse(file.exists());
        assertFalse(service.hasItem("oldest"));
        // item0, the next oldest, survives, so the drop came from the oldest end and took only
        // oldest.
        assertTrue(service.hasItem("item0"));
    }

    @Test
    public void downloadFetchesIntoTheCacheAndAutoplays() throws Exception {
        String url = serve("/song.mp3", "audio/mpeg");
        // The autoplay PendingIntent is immutable, and its action is checked among the app's
        // broadcasts once the download ends.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        service.onStartCommand(new Intent(ACTION_DOWNLOAD).putExtra(EXTRA_FROM_URI, url)
                .putExtra(EXTRA_AUTOPLAY, true).putExtra(EXTRA_AUTOPLAY_INTENT, autoplay), 0, 1);
        runStartedServices();

        assertNotNull(received(BROADCAST_DOWNLOADED));
        // The file at the item's path must hold exactly the bytes the server sent.
        assertArrayEquals(SONG, Files.readAllBytes(new File(service.getItemPath(url)).toPath()));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url).status);
        // The autoplay intent must be the first broadcast sent through the application, ahead of
        // any other.
        assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // A second request for the same URL still returns true but must report the item already in
        // cache and leave the foreground.
        assertTrue(service.downloadItem(url));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(received(BROADCAST_ALREADY_IN_CACHE));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void htmlAnswerIsAnError() throws Exception {
        String url = serve("/login", "text/html; charset=utf-8");
        // The served type is HTML, so the download must end with status ERROR, a BROADCAST_ERROR
        // and no file left at the item's path.
        assertTrue(service.downloadItem(url));
        runStartedServices();
        assertNotNull(received(BROADCAST_ERROR));
        assertEquals(CacheItem.Status.ERROR, service.getItem(url).status);
        assertFalse(new File(service.getItemPath(url)).exists());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        // The downloader's broadcast names another cache file, and the entry is expected to be
        // written into that file.
        Intent downloaded = new Intent(BROADCAST_FILEDOWNLOADER_DOWNLOADED)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_FROM_URI, "http://example.invalid/d.mp3")
                .putExtra(EXTRA_TO_PATH, "/music/d.mp3")
                .putExtra(EXTRA_AUDIO_CACHE_FILENAME, "other.cache");
        LocalBroadcastManager.getInstance(app).sendBroadcast(downloaded);
        shadowOf(Looper.getMainLooper()).idle();
        // Idling hands the broadcast to the service's receiver; running the started services then
        // performs any write it queued.
        runStartedServices();

        assertEquals("/music/d.mp3", received(BROADCAST_DOWNLOADED).getStringExtra(EXTRA_TO_PATH));
        // A separate map reads other.cache straight from disk, so the entry is known to have been
        // written there.
        AudioCacheMap other = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (InputStream in = app.openFileInput("other.cache")) {
            other.read(in);
        }
        assertTrue(other.isDownloaded("http://example.invalid/d.mp3"));
        assertEquals("/music/d.mp3", other.getPath("http://example.invalid/d.mp3"));
    }

    @Test
    public void mergeAndDeleteLoadTakesInTheOldFile() throws Exception {
        service.setItemStatus("old", CacheItem.Status.READY);
        start(service, ACTION_SAVE_CACHE, EXTRA_FILENAME, "old.cache");
        AudioCacheService.registerCacheMap("old.cache", null);
        // The first service is destroyed here and taken out of services, so tearDown does not
        // destroy it again.
        services.remove(0).destroy();

        AudioCacheService current = newService();
        current.setItemStatus("new", CacheItem.Status.READY);
        // AudioCacheLoader is started directly with MERGE_AND_DELETE; the items of old.cache must
        // join those already in current, and the old file must then go.
        app.startService(new Intent(app, AudioCacheLoader.class)
                .putExtra(EXTRA_FILENAME, "old.cache").putExtra(EXTRA_MERGE_AND_DELETE, true));
        runStartedServices();

        assertNotNull(received(BROADCAST_LOADED));
        assertTrue(current.hasItem("old"));
        assertTrue(current.hasItem("new"));
        // The old file is removed off the main thread, so the test polls until it is gone before
        // checking that no map is registered under its name.
        idleUntil(() -> !app.getFileStreamPath("old.cache").exists());
        assertNull(AudioCacheService.getCacheMap("old.cache"));
    }
}
