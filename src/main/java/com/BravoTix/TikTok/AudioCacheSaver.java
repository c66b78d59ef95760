/*
 * Writes the map registered for a file name into that private file on the worker thread and
 * reports with one local broadcast carrying the file name. A missing map counts as a save error,
 * and a stop of the service during the save turns any outcome into the cancelled action.
 */
package com.BravoTix.TikTok;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

import static com.BravoTix.TikTok.AudioCacheService.*;

/**
 * Writes the map registered under a cache file's name to that file. Started as a foreground
 * service, so a save outlives the app's screens.
 */
public class AudioCacheSaver extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        // Posted before any work, as a foreground service has to show a notification; the updater
        // posts under the same notification id.
        startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build());
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final AudioCacheMap map = getCacheMap(filename);
        // Starts as the error action, so only a write that completes switches it to saved.
        String action = BROADCAST_DISK_SAVE_ERROR;
        if (map != null) {
            try (OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE)) {
                map.write(out);
                action = BROADCAST_DISK_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // A stop during the write reports cancelled even when the file was fully written.
        if (cancelled) {
            action = BROADCAST_DISK_SAVE_CANCELLED;
        }
        final Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    @Override
    public void onDestroy() {
        // Runs when the service is stopped while the worker may still be writing.
        cancelled = true;
        super.onDestroy();
    }
}
