/*
 * Runs on the IntentService worker thread, one intent at a time. It opens the named private file
 * and reads it either into the map already registered for that name or into a fresh map, which it
 * registers only after the read. It then sends one local broadcast with the outcome: loaded, file
 * not found, load error, or cancelled when the service was stopped meanwhile.
 */
package com.BravoTix.TikTok;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import static com.BravoTix.TikTok.AudioCacheService.*;

/**
 * Reads a cache file, one of the app's private files, into the map registered under its name.
 * AudioCacheService learns the outcome from the broadcast, which carries the file name and the
 * merge-and-delete flag it was started with.
 */
public class AudioCacheLoader extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent sends no broadcast.
        if (intent == null) return;
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        String action;
        // A missing file raises FileNotFoundException from openFileInput; it is caught before the
        // general IOException because it is a subclass of it.
        try (InputStream in = openFileInput(filename)) {
            AudioCacheMap map = getCacheMap(filename);
            if (map != null) {
                // The service may be reading this map already; read fills it in one step.
                map.read(in);
            } else {
                // Registered only once read, so a broken file leaves no empty map behind.
                map = new AudioCacheMap(getDefaultCacheSize(), null);
                map.read(in);
                registerCacheMap(filename, map);
            }
            action = BROADCAST_DISK_LOADED;
        } catch (FileNotFoundException e) {
            action = BROADCAST_DISK_FILE_NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            action = BROADCAST_DISK_LOAD_ERROR;
        }
        // Checked after the read, so a stop during it overrides even a successful outcome,
        // although the map may already hold the items read.
        if (cancelled) {
            action = BROADCAST_DISK_LOAD_CANCELLED;
        }
        final Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        // Echoed as given, false when absent, so the receiver can act on the loaded file as the
        // starter asked.
        result.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    @Override
    public void onDestroy() {
        // Runs when the service is stopped while the worker may still be reading; the flag turns
        // its broadcast into the cancelled action.
        cancelled = true;
        super.onDestroy();
    }
}
