/*
 * Drives Audioplayer_1612599615_bfa0c21931_PlaylistManager by calling onHandleIntent directly with
 * save, load, expand and cancel intents, and checks the single local broadcast each one sends and
 * the playlist and status left in the manager's static state. Action and broadcast names are built
 * from the manager's prefix, and extra keys from a fixed extra prefix. setUp registers a receiver
 * for the five broadcasts, creates the manager and installs playlist p1 named First, which save
 * intents write out. handle clears received, runs one intent, idles the main looper and insists on
 * exactly one broadcast.
 */
package com.BravoTix.TikTok;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sends the manager the intents that the app sends, and runs each as its worker thread would.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions are PREFIX + "action." + name and broadcasts PREFIX + "broadcast." + name; the
     * prefix is read from the manager, so the names here follow it.
     */
    private static final String PREFIX = Audioplayer_1612599615_bfa0c21931_PlaylistManager.getPrefix();
    /**
     * Extra keys are spelled as EXTRA + key, for example EXTRA + "FILENAME".
     */
    private static final String EXTRA = "com.BravoTix.TikTok.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private Audioplayer_1612599615_bfa0c21931_PlaylistManager manager;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        manager = Robolectric.buildService(Audioplayer_1612599615_bfa0c21931_PlaylistManager.class).create().get();
        // The playlist is held statically, so each test starts from p1 named First whatever an
        // earlier test left.
        Audioplayer_1612599615_bfa0c21931_PlaylistManager.setPlaylist(new Playlist.PlaylistExpander("p1", "First").build());
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private Intent handle(Intent intent) {
        received.clear();
        // onHandleIntent runs on the test thread in place of the worker thread, and idling then
        // delivers its broadcast.
        manager.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one broadcast per intent is required; the expand test, which gets two, calls
        // onHandleIntent itself instead.
        assertEquals(1, received.size());
        return received.get(0);
    }

    private static Intent action(String name) {
        return new Intent(PREFIX + "action." + name);
    }

    private Intent load(String filename) {
        return handle(Audioplayer_1612599615_bfa0c21931_PlaylistManager.newLoadIntent(app, filename));
    }

    private static void assertBroadcast(String name, String status, Intent intent) {
        assertEquals(PREFIX + "broadcast." + name, intent.getAction());
        assertEquals(status, intent.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void savedPlaylistLoads() {
        // After saving, the current playlist is cleared, so the name First can only come back from
        // p1.json.
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", handle(action("SAVE").putExtra(EXTRA + "FILENAME", "p1.json")).getAction());
        Audioplayer_1612599615_bfa0c21931_PlaylistManager.setPlaylist(null);

        Intent loaded = load("p1.json");
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals("p1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("First", Audioplayer_1612599615_bfa0c21931_PlaylistManager.getPlaylist().name);
        // A successful load leaves the status FRESH and no load or expansion in progress.
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1612599615_bfa0c21931_PlaylistManager.getStatus(app));
        assertFalse(Audioplayer_1612599615_bfa0c21931_PlaylistManager.isLoadingOrExpanding(app));
    }

    @Test
    public void missingBrokenOrStaleFileDoesNotLoad() throws Exception {
        // A missing file is reported with status NOT_FOUND.
        assertBroadcast("PLAYLIST_NOT_LOADED", "NOT_FOUND", load("missing.json"));

        try (OutputStream out = app.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            // The JSON stops after its first key, so it cannot be parsed.
            out.write("{\"id\":".getBytes());
        }
        // A broken file leaves the status where loading put it.
        assertBroadcast("PLAYLIST_NOT_LOADED", "LOADING", load("broken.json"));

        handle(action("SAVE").putExtra(EXTRA + "FILENAME", "old.json"));
        Thread.sleep(5);
        // The file is saved, then after a 5 ms pause loaded with a maximum age of 1 ms; its age of
        // at least 5 ms exceeds that limit, so it is reported STALE.
        Intent stale = handle(action("LOAD").putExtra(EXTRA + "FILENAME", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertBroadcast("PLAYLIST_NOT_LOADED", "STALE", stale);
    }

    @Test
    public void expandedPlaylistIsSavedWithItsTracks() {
        // The four resource arrays supply the tracks, and SAVE_AFTER_EXPANDING writes the result
        // to expanded.json.
        Intent expand = action("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "FILENAME", "expanded.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        // This intent sends two broadcasts, expanded then saved, so handle's one-broadcast check
        // cannot be used.
        received.clear();
        manager.onHandleIntent(expand);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", received.get(1).getAction());
        // AudioService's private static playlist is read by reflection to show the expanded
        // playlist with its two tracks was handed there as well.
        Playlist played = ReflectionHelpers.getStaticField(AudioService.class, "playlist");
        assertEquals(2, played.tracks.size());

        load("expanded.json");
        Playlist playlist = Audioplayer_1612599615_bfa0c21931_PlaylistManager.getPlaylist();
        assertEquals(2, playlist.tracks.size());
        // The second track's file and title must survive the save and load.
        assertEquals("track_2.mp3", playlist.tracks.get(1).file);
        assertEquals("Track 2", playlist.tracks.get(1).title);
    }

    @Test
    public void expandingNothingOrSavingWithoutANameFails() {
        Audioplayer_1612599615_bfa0c21931_PlaylistManager.setPlaylist(null);
        // With no playlist set, expanding fails with ERROR_EXPANDING.
        assertBroadcast("ERROR", "ERROR_EXPANDING", handle(action("EXPAND")));

        Audioplayer_1612599615_bfa0c21931_PlaylistManager.setPlaylist(new Playlist.PlaylistExpander("p2", "Second").build());
        // SAVE without a FILENAME extra fails with ERROR_SAVING, and a load of an empty name with
        // ERROR_LOADING.
        assertBroadcast("ERROR", "ERROR_SAVING", handle(action("SAVE")));
        assertBroadcast("ERROR", "ERROR_LOADING", load(""));
    }

    @Test
    public void cancelEndsALoad() {
        handle(action("SAVE").putExtra(EXTRA + "FILENAME", "p3.json"));
        // CANCEL goes through onStartCommand rather than being handled as work; the load that
        // follows is then expected to end as CANCELLED_LOADING.
        manager.onStartCommand(action("CANCEL"), 0, 1);
        assertBroadcast("ERROR", "CANCELLED_LOADING", load("p3.json"));
        // The cancelled status stays after the load ends.
        assertTrue(Audioplayer_1612599615_bfa0c21931_PlaylistManager.getStatus(app) == PlaylistStatus.CANCELLED_LOADING);
    }
}
