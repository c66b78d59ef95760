/*
 * Handles only the set-downloaded action. It takes the map registered for the cache file, or reads
 * the file into a new map when none is registered, marks the key as downloaded at the given path,
 * and writes the whole map back to the file. One local broadcast reports saved, error or cancelled
 * and carries the key; the saved one also carries the path and the autoplay extras from the
 * request.
 */
package com.BravoTix.TikTok;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import static com.BravoTix.TikTok.AudioCacheService.*;

/**
 * Records a finished download in a cache file other than the one in use, and writes that file.
 * The autoplay extras are handed back, so the service can start playback once it is recorded.
 */
public class AudioCacheUpdater extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action, or a null intent, is ignored without a broadcast.
        if (intent == null || !ACTION_UPDATER_SET_DOWNLOADED.equals(intent.getAction())) return;
        startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build());
        final String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        final String key = intent.getStringExtra(EXTRA_KEY);
        final String path = intent.getStringExtra(EXTRA_PATH);
        // Built as the error result and switched to saved only after the write completes, so an
        // IOException anywhere on the way leaves the error action.
        final Intent result = new Intent(BROADCAST_UPDATER_SAVE_ERROR);
        try {
            // The registered map is the newest state of the file; else the file itself is.
            AudioCacheMap map = getCacheMap(filename);
            if (map == null) {
                // A map made here is not registered, so it is dropped once written.
                map = new AudioCacheMap(getDefaultCacheSize(), null);
                try (InputStream in = openFileInput(filename)) {
                    map.read(in);
                } catch (FileNotFoundException e) {
                    // A cache file not yet written starts empty.
                }
            }
            // setPath and setDownloaded create the item when the key is new, so a key unknown to
            // this file is added; setStatus also calls the map's status listener, which a map made
            // here has none of.
            map.setPath(key, path);
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            try (OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE)) {
                map.write(out);
            }
            result.setAction(BROADCAST_UPDATER_SAVED);
            result.putExtra(EXTRA_PATH, path);
            result.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
            result.putExtra(EXTRA_AUTOPLAY_INTENT, (PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A stop overrides even a completed save.
        if (cancelled) {
            result.setAction(BROADCAST_UPDATER_SAVE_CANCELLED);
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_KEY, key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
