/*
 * Runs playlist work off the main thread: loading a saved playlist, expanding the current playlist
 * from string-array resources, saving it to a file, and cancelling work in progress. Requests
 * arrive as intents and are handled one at a time by onHandleIntent. Each step records a
 * PlaylistStatus both in a field and in SharedPreferences, so the static query methods can read
 * progress from other components. Outcomes go out as local broadcasts. The playlist last loaded or
 * expanded is held in a static field that the expand and save actions then use. Cancel requests
 * are acted on in onStartCommand, and the worker checks the flags it sets.
 */
package com.BravoTix.TikTok;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.BravoTix.TikTok.Playlist.PlaylistExpander;
import com.BravoTix.TikTok.Playlist.PlaylistExpander.ExpanderState;
import com.BravoTix.TikTok.Playlist.PlaylistFile;
import com.BravoTix.TikTok.Playlist.PlaylistFile.FileState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1612599615_bfa0c21931_PlaylistManager extends IntentService {
    private static final String PREFIX = "com.BravoTix.TikTok.Audioplayer_1612599615_bfa0c21931.PlaylistManager.";
    /**
     * Name of the SharedPreferences file that holds the persisted status under the key "STATUS".
     */
    private static final String PREFS_NAME = "com.BravoTix.TikTok.Audioplayer_1612599615_bfa0c21931.PlaylistManager";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.BravoTix.TikTok.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.BravoTix.TikTok.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.BravoTix.TikTok.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.BravoTix.TikTok.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME = "com.BravoTix.TikTok.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.BravoTix.TikTok.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.BravoTix.TikTok.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.BravoTix.TikTok.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.BravoTix.TikTok.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000); used only when a load intent carries no
     * maximum-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLIS = 86400000L;
    /**
     * Static, so it outlives a single service instance; written on a successful load or expand and
     * by setPlaylist, read by the expand and save actions.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile PlaylistFile loader;
    private volatile PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled = false;

    public Audioplayer_1612599615_bfa0c21931_PlaylistManager() {
        super("Audioplayer_1612599615_bfa0c21931_PlaylistManager");
    }

    /**
     * Puts an explicit 0 rather than leaving the extra out, so onHandleIntent does not fall back
     * to the one-day default.
     */
    static Intent newLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1612599615_bfa0c21931_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null with a status explaining why. The new PlaylistFile is
     * kept in the loader field so a cancel request can mark it. Example: with maxAgeMillis
     * 86400000 and a file saved 90000000 ms ago, age exceeds the limit, so the status becomes
     * STALE. A save time later than now gives a negative age, which is also rejected unless the
     * limit is non-positive.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        this.loader = new PlaylistFile();
        try {
            // The time is taken before loading, so the time spent reading the file does not count
            // toward the playlist's age.
            long currentTimeMillis = System.currentTimeMillis();
            this.loader.load(this, fileName);
            if (!this.loader.isCancelled() && this.loader.state != FileState.FAILED) {
                Playlist playlist;
                long age = currentTimeMillis - this.loader.savedAtMillis;
                // A non-positive maximum age accepts a saved playlist of any age
                if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                    playlist = new Playlist(this.loader, this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService receives the playlist here, before onHandleIntent makes it the
                    // current playlist.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                return playlist;
            }
            // Reached when the load was cancelled or ended in FAILED; no new status is set, so
            // LOADING remains.
            return null;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    /**
     * Reads the persisted status, so callers need only a context, not the service instance. Falls
     * back to UNKNOWN when the preferences are unavailable or no status was ever stored.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return (sharedPreferences == null || !sharedPreferences.contains("STATUS")) ? playlistStatus : PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", playlistStatus.name()));
    }

    public static String getPrefix() {
        return PREFIX;
    }

    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty file name gives ERROR_SAVING and an error broadcast
     * without touching the file. Otherwise the status is SAVING while the write runs, which
     * onDestroy checks so it leaves the save alone.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        this.loader = new PlaylistFile(playlist);
        try {
            this.loader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(fileName);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Every status change goes through here, so the field and the stored copy stay the same.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        storeStatus("STATUS", playlistStatus);
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void storeStatus(String key, PlaylistStatus playlistStatus) {
        // commit() writes synchronously, so the new status is stored before any broadcast that
        // follows on this worker thread.
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name with the error, so setStatus must be called first for
     * receivers to see which failure occurred.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read only the persisted status, so they reflect the last stored step even
     * after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast manager must exist before onHandleIntent sends anything; the service
        // lifecycle runs onCreate first.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop unfinished work, but let a running save complete
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.state == FileState.PENDING || this.loader.state == FileState.RUNNING)) {
            this.loader.state = FileState.CANCELLED;
        }
        if (this.expander != null && (this.expander.state == ExpanderState.PENDING || this.expander.state == ExpanderState.RUNNING)) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the extras are checked, so readers see loading in
                // progress even for a request that fails at once.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLIS);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist loaded = loadPlaylist(fileName, maxAgeMillis);
                    // Cancellation wins over any result: a playlist that did load is dropped and
                    // reported as CANCELLED_LOADING.
                    if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (loaded != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced only on success; on stale, missing or
                        // failed loads the previous one stays.
                        currentPlaylist = loaded;
                        loadedIntent.putExtra(EXTRA_FILENAME, fileName);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
                        this.broadcastManager.sendBroadcast(loadedIntent);
                    } else {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
                        // when the loader ended in FAILED.
                        notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
                        this.broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs a playlist that is already current, from an earlier load, expand
                // or setPlaylist call.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                // Each resource id defaults to 0 when its extra is missing.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding;
                // Only an empty file name disables saving here. A null name keeps the flag, and
                // savePlaylist then reports ERROR_SAVING.
                if (!"".equals(fileName)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                } else {
                    saveAfterExpanding = false;
                }
                Playlist expanded;
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander is stored in the field before the build, so onStartCommand
                        // and onDestroy can cancel it while it runs. It copies the metadata of the
                        // current playlist.
                        this.expander = new PlaylistExpander(playlist.id, playlist.name);
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        this.expander.author = playlist.author;
                        this.expander.coverArt = playlist.coverArt;
                        this.expander.description = playlist.description;
                        this.expander.genre = playlist.genre;
                        // The four arrays are passed in parallel to setTracks; build() returns the
                        // new playlist, or null, which leads to ERROR_EXPANDING below.
                        expanded = this.expander.setTracks(files, titles, descriptions, trackTypes).build();
                    } else {
                        expanded = null;
                    }
                }
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist, which also becomes
                    // currentPlaylist just below.
                    AudioService.onPlaylistExpanded(expanded);
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expanded;
                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                    this.broadcastManager.sendBroadcast(expandedIntent);
                    // Saving happens after the expanded broadcast, so receivers learn of the
                    // expansion even if the save then fails.
                    if (saveAfterExpanding) {
                        savePlaylist(expanded, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and reports ERROR_SAVING if no playlist is
                // current.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread while a request may still be running on the worker, so it
        // sets the flags the worker checks and marks the active loader and expander. stopSelf then
        // leads to onDestroy.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = FileState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still passed on and queued, but onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
