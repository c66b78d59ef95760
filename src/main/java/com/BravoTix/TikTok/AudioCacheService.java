/*
 * Runs an Android service that owns the active AudioCacheMap, starts downloader, loader, saver and
 * updater services through intents, and turns their local broadcasts back into map updates and its
 * own broadcasts. Maps are shared through a static registry keyed by cache file name, so helper
 * services and later instances can look them up. Changes are tracked by comparing two timestamps;
 * a save starts when one is pending and the last counted foreground job ends, and again in
 * onDestroy. Each started download raises a counter that keeps the service in the foreground with
 * one progress notification until every download has finished, been cancelled or failed.
 */
package com.BravoTix.TikTok;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheListener {

    /**
     * Passed as the first constructor argument of every AudioCacheMap this service builds: in the
     * field initializer, in onCreate and in loadCache, so all of them share this value.
     */
    static int getDefaultCacheSize() { return 1024; }

    /**
     * Carries every status, progress and result broadcast, both incoming and outgoing, inside the
     * process; it is assigned in onCreate, so nothing can be sent or received before that.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Each of the four receivers is created and registered in onCreate only while its field is
     * null, and is unregistered and set back to null in onDestroy, so each is registered at most
     * once.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the cache file a loader was last started for; startLoad will not start a second
     * loader for the same name, and the loader receiver only acts on results whose filename
     * matches it, clearing it to empty once one arrives.
     */
    private String loadingFileName;
    /**
     * Name of the cache file a save is running for; startSave will not start another save for it,
     * and the saver receiver only acts on results whose filename matches it and then resets it to
     * empty.
     */
    private String savingFileName;
    /**
     * Set from savingStartTime, not from the time the save finished, when a save succeeds; it is
     * compared with lastChangeTime in isChangePending.
     */
    private long lastSaveTime;
    /**
     * Wall-clock milliseconds at which the latest save was started.
     */
    private long savingStartTime;
    /**
     * Bumped on every status change, and after a cache file is loaded or merged, so that
     * isChangePending reports that a save is needed.
     */
    private long lastChangeTime;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads started by download() that have not yet ended; when it falls to zero or
     * below, the handlers clamp it to zero, save if needed and leave the foreground.
     */
    private int foregroundCount;
    /**
     * Keys whose download is in flight; the set is created lazily and set back to null when its
     * last key is removed, so every reader must allow for null.
     */
    private Set<String> pendingDownloads;

    /**
     * Static, so the registry is shared across service instances and with code that calls
     * getCacheMap; it is created on first registration as a ConcurrentHashMap, which allows
     * lookups from other threads.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Optional extra listener that receives each status change after the local broadcast has been
     * sent.
     */
    private AudioCacheListener.StatusListener statusListener;

    /**
     * Registers a map under a cache file name, or removes that name when cacheMap is null; a null
     * or empty filename is ignored, and the registry is not created in that case.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
            if (cacheMap != null) {
                cacheMaps.put(filename, cacheMap);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Writes the boolean key "notfound_" plus the filename as true into the private
     * "AudioCacheService" preferences; apply() stores it asynchronously, and a null or empty
     * filename writes nothing.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {

                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    String key = "notfound_" + filename;
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }
    /**
     * Starts the AudioCacheSaver as a foreground service for one file. A second request for the
     * file already being saved is dropped. The map is registered under the filename first, so a
     * lookup by name with getCacheMap finds it. The start time is recorded because a successful
     * save later copies it into lastSaveTime.
     */
    private void startSave(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFileName)) {
            final Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(filename, cache);
            intent.putExtra(EXTRA_FILENAME, filename);
            savingFileName = filename;
            savingStartTime = System.currentTimeMillis();
            android.support.v4.content.ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Each call raises foregroundCount by one and posts under the same notification id, so
     * repeated calls replace one notification instead of adding more.
     */
    private void startForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Returns null when the name is null or empty, when nothing has been registered yet, or when
     * the name has no entry.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Cleared when a load starts for the same name or when a save ends; while it is non-empty, the
     * saver receiver starts a load for it after the running save finishes, is cancelled or fails.
     */
    private String queuedFileName = "";
    /**
     * Example: a save started at 1000 ms succeeds, so lastSaveTime is 1000; a status change at
     * 1200 ms makes lastChangeTime 1200, and 1200 > 1000 means a save is still pending.
     */
    private boolean isChangePending() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * This method and the accessors below it forward to the active map; once onDestroy has nulled
     * it, they fall back to doing nothing, false, empty strings or CacheItem.empty().
     */
    public void setItemFlag(String key, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, flag);
        }
    }

    public CacheItem getItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    public boolean hasItem(String key) {
        if (cacheMap != null) {
            return cacheMap.hasItem(key);
        }
        return false;
    }

    public boolean hasFileEntry(String key) {
        if (cacheMap != null) {
            return cacheMap.isDownloaded(key);
        }
        return false;
    }

    public String getItemPath(String key) {
        if (cacheMap != null) {
            return cacheMap.getPath(key);
        }
        return "";
    }

    public String getItemName(String key) {
        if (cacheMap != null) {
            return cacheMap.getName(key);
        }
        return "";
    }

    public String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    /**
     * Saves the current map under currentFileName only when a change is newer than the last save;
     * startSave drops the request if that name is empty or a save for it is already running.
     */
    private void saveIfChanged() {
        if (isChangePending()) {
            startSave(currentFileName, cacheMap);
        }
    }

    /**
     * A null key, or a set that has not been created yet or has already been set back to null,
     * gives false.
     */
    boolean isPendingDownload(String key) {
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }
    /**
     * Creates the ArraySet on first use; adding a key that is already present leaves the set
     * unchanged.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) pendingDownloads = new android.support.v4.util.ArraySet<>();
        pendingDownloads.add(key);
    }

    /**
     * Shorthand for a download that does not overwrite or autoplay, with no PendingIntent.
     */
    public boolean downloadItem(String key) {
        return download(key, false, false, null);
    }

    /**
     * Returns true only when the map exists, the key is non-empty, ConnectivityChecker reports a
     * connection and the entry is marked downloaded. The return value does not wait for the file
     * to be removed: the result of the deletion arrives later through the callback, as a deleted
     * broadcast or an error broadcast.
     */
    public boolean deleteItem(final String key) {

        if (cacheMap != null) {
            if (key != null && key.length() > 0) {
                if (ConnectivityChecker.isConnected()) {
                    if (cacheMap.isDownloaded(key)) {
                        final String path = cacheMap.getPath(key);
                        if (path != null && path.length() > 0) {
                            final File file = new File(path);
                            if (file.exists()) {
                                // Runs the deletion asynchronously; on success the entry goes back
                                // to not downloaded with status READY before the deleted broadcast
                                // is sent, and on failure the entry is left as it was and an error
                                // with the path is broadcast.
                                new FileDeleter(new FileDeleter.DeleteCallback() {
                                    @Override
                                    public void onFinished(boolean result) {
                                        if (result) {
                                            cacheMap.setDownloaded(key, false);
                                            cacheMap.setStatus(key, CacheItem.Status.READY);
                                            broadcastDeleted(key, path);
                                        } else {
                                            String msg = getString(R.string.unable_to_delete_file, path);
                                            broadcastErrorMessage(key, msg);
                                        }
                                    }
                                }).execute(path);
                            } else {
                                // The file is already gone, so the entry is reset at once and no
                                // deleted broadcast is sent.
                                cacheMap.setDownloaded(key, false);
                                cacheMap.setStatus(key, CacheItem.Status.READY);
                            }
                        }
                        // Also reached when the stored path is null or empty, in which case
                        // nothing about the entry changes.
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns true when the download is already pending, when the file is already in the cache, or
     * when a new download was handed to FileDownloader; it returns false when the map is null, the
     * key is empty, or there is no connection.
     */
    public boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

        // A repeated request for an in-flight key returns here before foregroundCount is raised,
        // so each download is counted once.
        if (isPendingDownload(key)) return true;

        if (cacheMap != null) {
            if (key != null && key.length() > 0) {
                // Already downloaded and the file is still there: nothing to fetch
                if (!overwrite && cacheMap.isDownloaded(key)) {
                    final String existingPath = cacheMap.getPath(key);
                    // An entry that is marked downloaded but whose file is missing falls through
                    // and is downloaded again.
                    if (new File(existingPath).exists()) {
                        cacheMap.setStatus(key, CacheItem.Status.READY);
                        broadcastAlreadyInCache(key, existingPath);
                        return true;
                    }
                }
                if (ConnectivityChecker.isConnected()) {
                    // Only a download that is started goes to the foreground and is counted.
                    final Notification notification = getNotificationBuilder()
                            .setContentText("")
                            .build();
                    startForegroundNotification(notification);
                    cacheMap.setStatus(key, CacheItem.Status.QUEUED);
                    // Creates the cache directory before the downloader needs to write into it; if
                    // the directory already exists, this does nothing.
                    final File cacheDirectory = new File(cacheMap.getDirectory());
                    cacheDirectory.mkdirs();
                    // The target path is derived from the key and stored in the map first, and the
                    // intent then reads it back from the map, so the map and the downloader agree
                    // on where the file goes.
                    final String toPath = cacheMap.makePath(key);
                    cacheMap.setPath(key, toPath);
                    Intent intent = new Intent(this, FileDownloader.class);
                    // The key itself is the source URI sent to the downloader; the receiver reads
                    // it back from the same extra to find the entry.
                    intent.putExtra(EXTRA_FROM_URI, key);
                    intent.putExtra(EXTRA_TO_PATH, cacheMap.getPath(key));
                    intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                    intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                    // Every downloader broadcast echoes this name, which lets
                    // FileDownloaderReceiver tell whether a result belongs to the cache file that
                    // is current now.
                    intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                    final long timestamp = System.currentTimeMillis();
                    intent.putExtra(EXTRA_TIMESTAMP, timestamp);
                    if (autoplayIntent != null) intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                    intent.putExtra(EXTRA_OVERWRITE, false);
                    // Asks the downloader to accept audio content and lists text/html as a type it
                    // must not accept.
                    ArrayList<String> list = new ArrayList<>();
                    list.add("text/html");
                    intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, list);
                    // FileDownloader is started as a plain service; the key is marked pending only
                    // after the start request, and it stays pending until a downloaded, cancelled
                    // or error broadcast removes it.
                    startService(intent);
                    addPendingDownload(key);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Saves the current map under the given name; that name is also registered in the static
     * registry as pointing to this map.
     */
    void saveFile(String filename) {
        startSave(filename, cacheMap);
    }

    /**
     * Makes the map registered under filename the current one and records filename as current.
     * With overwrite set and a different current map, the current entries are merged into the
     * registered map before it is adopted. If nothing is registered, an empty map is created,
     * registered and a load is started for it.
     */
    void loadCache(String filename, boolean overwrite) {

        AudioCacheMap matchingMap = getCacheMap(filename);
        if (matchingMap == null) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), cacheListener);
            // The new map is built with the delete listener; the status listener is attached here
            // so its changes reach cacheStatusListener.
            cacheMap.statusListener = this.cacheStatusListener;
            registerCacheMap(filename, cacheMap);
            startLoad(filename);
        } else {
            // An existing map may have been built elsewhere, so both listeners are attached to it
            // before it becomes current.
            matchingMap.deleteListener = this.cacheListener;
            matchingMap.statusListener = this.cacheStatusListener;
            if (overwrite && cacheMap != null && matchingMap != cacheMap) {
                matchingMap.merge(cacheMap);
            }
            cacheMap = matchingMap;
        }
        currentFileName = filename;
    }

    /**
     * Every status change reported to this listener updates lastChangeTime, so the next
     * saveIfChanged writes the cache. It then broadcasts the status enum name together with the
     * key, and finally calls the optional statusListener.
     */
    private AudioCacheListener.StatusListener cacheStatusListener = new AudioCacheListener.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status newStatus) {
            lastChangeTime = System.currentTimeMillis();
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(BROADCAST_EXTRA_STATUS, newStatus.name());
            intent.putExtra(BROADCAST_EXTRA_FILE, key);
            broadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, newStatus);
            }
        }
    };

    /**
     * Turns the result of a deletion that the map reports into the same deleted or error
     * broadcasts that deleteItem sends.
     */
    private AudioCacheMap.DeleteListener cacheListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String key, String filePath, boolean result) {
            if (result) {
                broadcastDeleted(key, filePath);
            } else {
                String msg = getString(R.string.unable_to_delete_file, filePath);
                broadcastErrorMessage(key, msg);
            }
        }
    };

    /**
     * Declared after both listener fields on purpose: Java runs field initializers in textual
     * order, so cacheListener is already set when this map is built. This map gets its status
     * listener only later, in onCreate.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), cacheListener);

    /**
     * Empty until loadCache runs; while it is empty, saveIfChanged starts no save, and only a
     * download whose cache filename is also empty counts as current.
     */
    String currentFileName = "";

    /**
     * This method and the two after it are the AudioCacheListener callbacks; each forwards to the
     * active map and does nothing once the map has been nulled.
     */
    @Override
    public void setItemProgress(String key, int progress) {

        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }
    @Override
    public void setItemStatus(String key, CacheItem.Status newStatus) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, newStatus);
        }
    }
    @Override
    public void setItemProgressStatus(String key, int progress, CacheItem.Status newStatus) {
        if (cacheMap != null) {
            cacheMap.setProgressStatus(key, progress, newStatus);
        }
    }

    /**
     * Starts AudioCacheLoader for one file, unless the name is empty or a loader has already been
     * started for it and has not yet reported back; the result arrives at
     * AudioCacheLoaderReceiver.
     */
    void startLoad(final String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            loadingFileName = filename;
            startService(intent);

            // A pending queued request for this same file is satisfied by this load, so it is
            // dropped.
            if (filename.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    /*
    Async Broadcast Handlers
     */

    public class FileDownloaderReceiver extends BroadcastReceiver {

        public FileDownloaderReceiver() {
        }

        /**
         * Handles five downloader actions. A result is applied only when it names the current
         * cache file or its key exists in the current map. Only results counted through
         * pendingDownloads or isCurrent lower foregroundCount.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Example: currentFileName "a.cache" with extra "a.cache" gives isCurrent true; extra
            // "b.cache", or a missing extra, gives false.
            String currentServiceFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            boolean isCurrent = false;
            if (currentServiceFilename != null && currentServiceFilename.equals(currentFileName)) {
                isCurrent = true;
            }
            if (BROADCAST_FILEDOWNLOADER_DOWNLOADING.equals(action)) {
                final String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    // A download for another cache file is still tracked here when the same key
                    // also exists in the current map.
                    if (isCurrent || cacheMap.hasItem(key)) {
                        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);
                        // Marks the key pending even when the download was not started by
                        // download(), so a later request for it returns early.
                        addPendingDownload(key);
                        final Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction(BROADCAST_DOWNLOADING);
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra(EXTRA_FROM_URI, key);
                        downloadingIntent.putExtra(EXTRA_TO_PATH, toPath);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if (BROADCAST_FILEDOWNLOADER_DOWNLOADED.equals(action)) {
                final String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (isCurrent || cacheMap.hasItem(key)) {
                        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // The flag is set before the status, so a listener reacting to DOWNLOADED
                        // already sees the entry as downloaded.
                        cacheMap.setDownloaded(key, true);
                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);

                        final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        // The PendingIntent is fired only when the original request asked for
                        // autoplay; if it was cancelled in the meantime, that exception is
                        // swallowed.
                        if (autoplay) {
                            final PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ce) { }
                            }
                        }
                        // A download for another cache file is counted only if this service is
                        // still tracking it as pending, which makes it one that download()
                        // started.
                        boolean updateInForeground = isCurrent;
                        if (!isCurrent && isPendingDownload(key)) {
                            updateInForeground = true;
                        }
                        // The key is removed before the updater reports back, so
                        // BROADCAST_UPDATER_SAVED for the same key finds it no longer pending and
                        // does not lower foregroundCount a second time.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        broadcastDownloaded(key, toPath);
                        if (updateInForeground) {
                            // The last counted download to end saves any pending changes and
                            // removes the notification; the clamp keeps the counter from going
                            // negative.
                            if (--foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    if (!isCurrent) {
                        // Downloaded for another cache file: let the updater record it there
                        final String serviceToPath = intent.getStringExtra(EXTRA_TO_PATH);
                        if (currentServiceFilename != null && currentServiceFilename.length() > 0) {
                            if (serviceToPath != null && serviceToPath.length() > 0) {
                                // The updater receives every original extra, including the
                                // autoplay flag and PendingIntent, and then the cache name, key
                                // and path are set explicitly; it is started as a foreground
                                // service.
                                final Intent serviceIntent = new Intent(ACTION_UPDATER_SET_DOWNLOADED, null, getApplicationContext(), AudioCacheUpdater.class);
                                serviceIntent.putExtras(intent.getExtras());
                                serviceIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentServiceFilename);
                                serviceIntent.putExtra(EXTRA_KEY, key);
                                serviceIntent.putExtra(EXTRA_PATH, serviceToPath);
                                android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                            }
                        }
                    }
                }
            }
            // Updates the shared notification with the file name and the byte counts; it has no
            // effect on the map or on foregroundCount.
            if (BROADCAST_FILEDOWNLOADER_PROGRESS.equals(action)) {
                final String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (isCurrent || cacheMap.hasItem(key)) {
                        final long soFar = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                        final long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                        final String to = intent.getStringExtra(EXTRA_TO_PATH);

                        // The text shows only the last path segment: "/x/y/song.mp3" gives
                        // "song.mp3", "C:\d\song.mp3" gives "song.mp3", and "song.mp3" is used as
                        // it is.
                        String target = "";
                        if (to != null) {
                            int slashIndex = to.lastIndexOf('/');
                            if (slashIndex < 0) {
                                slashIndex = to.lastIndexOf('\\');
                            }
                            if (slashIndex >= 0) {
                                target = to.substring(slashIndex+1);
                            } else {
                                target = to;
                            }
                        }

                        final Notification notification = getNotificationBuilder()
                                .setContentText(target)
                                .setProgress((int) total, (int) soFar, false)
                                .build();
                        // Posts under the same id that startForeground used, so the foreground
                        // notification is updated in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            // A cancelled download ends its counted slot the same way a finished one does, but
            // sends no broadcast of its own apart from the status change.
            if (BROADCAST_FILEDOWNLOADER_CANCELLED.equals(action)) {
                final String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (isCurrent || cacheMap.hasItem(key)) {
                        cacheMap.setStatus(key, CacheItem.Status.CANCELLED);
                        // A download for another cache file that is no longer pending was either
                        // never counted or has already been released, so foregroundCount is left
                        // alone.
                        if (isCurrent || isPendingDownload(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
                            }
                            if (--foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if (BROADCAST_FILEDOWNLOADER_ERROR.equals(action)) {
                final String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (isCurrent || cacheMap.hasItem(key)) {
                        cacheMap.setStatus(key, CacheItem.Status.ERROR);
                        final String msg = intent.getStringExtra(BROADCAST_EXTRA_ERROR_MESSAGE);
                        // When the downloader supplied a message, it is passed on with the key;
                        // otherwise a generic error with an empty file extra is sent.
                        if (msg != null && msg.length() > 0) {
                            broadcastErrorMessage(key, msg);
                        } else {
                            broadcastError();
                        }
                        if (isCurrent || isPendingDownload(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
                            }
                            if (--foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives AudioCacheSaver results; only a result for the name in savingFileName is used, and
     * every outcome clears that name so the same file can be saved again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (BROADCAST_DISK_SAVED.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Results for a file that is no longer the one being saved, for example after
                // onDestroy reset the name, are ignored.
                if (filename != null && filename.equals(savingFileName)) {
                    // The time the save started, so changes made while it ran stay pending.
                    lastSaveTime = savingStartTime;
                    final Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    // Cleared after the saved broadcast is sent, and before any queued load, so
                    // that startSave accepts this file again.
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoad(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            // lastSaveTime is left unchanged here, so the changes remain pending and a later
            // saveIfChanged will retry.
            if (BROADCAST_DISK_SAVE_CANCELLED.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoad(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            // As with a cancellation, lastSaveTime stays unchanged, so the unsaved changes are
            // still reported as pending.
            if (BROADCAST_DISK_SAVE_ERROR.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoad(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }

        }
    }

    /**
     * Receives AudioCacheLoader results. Results flagged merge-and-delete fold another cache file
     * into the current one. Any other result is applied only when it names the file in
     * loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (BROADCAST_DISK_LOADED.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    // Here the loaded file is a second cache file whose map is registered under
                    // its own name, and it is not the current file.
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                        if (!filename.equals(currentFileName)) {
                            AudioCacheMap cache = AudioCacheService.getCacheMap(filename);
                            if (cache != null) {
                                cache.deleteListener = cacheListener;
                                cache.statusListener = cacheStatusListener;
                                // The current entries are merged into the loaded map, which then
                                // becomes current and is registered under currentFileName, so the
                                // one map now holds both sets of entries.
                                if (cache != cacheMap && cacheMap != null) {
                                    cache.merge(cacheMap);
                                }
                                cacheMap = cache;
                                registerCacheMap(currentFileName, cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the file is deleted asynchronously, and the
                                // result of the deletion is ignored.
                                final File path = getFileStreamPath(filename);

                                final String absolutePath = path.getAbsolutePath();
                                if (path.exists()) {
                                    FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public void onFinished(boolean result) {
                                        }
                                    });
                                    deleter.execute(absolutePath);
                                }
                                // Records in preferences that the merged file no longer exists,
                                // then removes its registry entry so it can no longer be looked up
                                // by its old name.
                                markNotFound(AudioCacheService.this, filename);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                // Forces the merged map to count as changed, so the next
                                // saveIfChanged writes it under the current file name.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else if (filename.equals(loadingFileName)) {
                        // loadCache adopts the map registered under filename, merging the current
                        // entries into it. If none is registered, it builds an empty map, and its
                        // startLoad call does nothing because loadingFileName still equals
                        // filename until it is cleared below.
                        loadCache(filename, true);
                        if (filename.equals(queuedFileName)) {
                            queuedFileName = "";
                        }
                        // Loading counts as a change, so the adopted map is saved at the next
                        // opportunity.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFileName = "";
                    }
                }
            }
            // Only a cancellation of the load in progress is reported; the current map is left
            // unchanged.
            if (BROADCAST_DISK_LOAD_CANCELLED.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            }
            // For a merge-and-delete request, a missing file is only recorded in preferences, with
            // no broadcast. For a normal load, an error is broadcast when the missing file is the
            // one being loaded.
            if (BROADCAST_DISK_FILE_NOT_FOUND.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
            // Load errors on merge-and-delete requests are ignored; only a failure of the current
            // load is broadcast, and it clears loadingFileName.
            if (BROADCAST_DISK_LOAD_ERROR.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Receives AudioCacheUpdater results for downloads that belong to another cache file; a key
     * lowers foregroundCount here only if the downloader receiver did not already release it.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
        }
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (BROADCAST_UPDATER_SAVED.equals(action)) {
                final String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    final String toPath = intent.getStringExtra(EXTRA_PATH);
                    boolean updateInForeground = false;
                    final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ce) {
                            }
                        }
                    }
                    // pendingDownloads cannot be null here, because isPendingDownload has just
                    // returned true.
                    if (isPendingDownload(key)) {
                        updateInForeground = true;
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    // The downloaded broadcast is sent for every updater success, whether or not
                    // the key was still pending.
                    broadcastDownloaded(key, toPath);
                    if (updateInForeground) {
                        if (--foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            // A cancelled or failed update releases the counted slot only for a key that is still
            // pending; nothing is broadcast for it.
            if (BROADCAST_UPDATER_SAVE_CANCELLED.equals(action)) {
                final String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        if (--foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if (BROADCAST_UPDATER_SAVE_ERROR.equals(action)) {
                final String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        if (--foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the notification builder once and reuses it. Text and progress set on it persist into
     * later builds, which is why download() sets the text to empty before each start.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Each bind returns a new ServiceBinder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Prepares broadcasts, the notification channel, the current map and the four receivers; it
     * must run before any download, load or save, because those use broadcastManager.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        ConnectivityChecker.setContext(getApplicationContext());

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels must be created in code from Android O on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
            // The channel is hidden on the lock screen, has no badge, lights or vibration, and
            // uses low importance, so progress updates stay quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map, or the shared EMPTY map, with a fresh one before any listener is
        // attached to it.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), cacheListener);
        }
        // The map built by the field initializer has only the delete listener, so the status
        // listener is attached here.
        cacheMap.statusListener = this.cacheStatusListener;

        if (downloaderReceiver == null) {
            // Listens for the downloader's five actions; every listener requires CATEGORY_DEFAULT,
            // which each sender adds.
            IntentFilter filter = new IntentFilter(BROADCAST_FILEDOWNLOADER_DOWNLOADED);
            filter.addAction(BROADCAST_FILEDOWNLOADER_DOWNLOADING);
            filter.addAction(BROADCAST_FILEDOWNLOADER_PROGRESS);
            filter.addAction(BROADCAST_FILEDOWNLOADER_CANCELLED);
            filter.addAction(BROADCAST_FILEDOWNLOADER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_DISK_SAVED);
            filter.addAction(BROADCAST_DISK_SAVE_CANCELLED);
            filter.addAction(BROADCAST_DISK_SAVE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            // Resetting the name when the saver receiver is registered lets the first save after
            // creation start.
            savingFileName = "";
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_DISK_LOADED);
            filter.addAction(BROADCAST_DISK_FILE_NOT_FOUND);
            filter.addAction(BROADCAST_DISK_LOAD_CANCELLED);
            filter.addAction(BROADCAST_DISK_LOAD_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            // Resetting the name when the loader receiver is registered lets the first load after
            // creation start.
            loadingFileName = "";
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_UPDATER_SAVED);
            filter.addAction(BROADCAST_UPDATER_SAVE_CANCELLED);
            filter.addAction(BROADCAST_UPDATER_SAVE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Stops listening before the final save, and clears the save and load names, so results that
     * arrive later are ignored.
     */
    @Override
    public void onDestroy() {

        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run before cacheMap is nulled, because startSave ignores a null map. Since
        // savingFileName was reset above, a save is started even if one for the same file was
        // already running.
        saveIfChanged();

        // The listeners are detached so that a map still held in the static registry no longer
        // calls into this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    /**
     * Called when memory is running low and the system has asked the application to minimize its
     * overall memory usage.  This will generally be called when all background processes have
     * been killed, and so the application's only remaining running code is what is currently in
     * the foreground.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action. Save and load requests without a filename fall back to
     * currentFileName. Start and set-item requests do nothing beyond starting the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        final String action = intent.getAction();

        if (action.equals(AudioCacheService.ACTION_START)) {
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) && (currentFileName != null && currentFileName.length() > 0)) {
                filename = currentFileName;
            }
            // With EXTRA_ONLY_IF_CHANGED set, the save is skipped unless a change is newer than
            // the last save; without it, the save always starts.
            boolean saveIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if (!saveIfChanged || isChangePending()) {
                saveFile(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) && (currentFileName != null && currentFileName.length() > 0)) {
                filename = currentFileName;
            }
            startLoad(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {

        } else if (action.equals(ACTION_DOWNLOAD)) {
            // The URI extra is used as the cache key, and a missing autoplay PendingIntent is
            // passed on as null.
            download(
                    intent.getStringExtra(EXTRA_FROM_URI)
                    , intent.getBooleanExtra(EXTRA_OVERWRITE, false)
                    , intent.getBooleanExtra(EXTRA_AUTOPLAY, false)
                    , intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT)
            );
        } else if (action.equals(ACTION_DELETE)) {
            deleteItem(intent.getStringExtra(EXTRA_FROM_URI));
        }

        // START_NOT_STICKY tells the system not to recreate the service after it is killed unless
        // new start intents are waiting.
        return START_NOT_STICKY;
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }


    // *** Broadcast senders ***

    void broadcastCancelled(String filename) {
        // Each sender builds an implicit intent with CATEGORY_DEFAULT and sends it through the
        // local broadcast manager, so only receivers in this process see it.
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    void broadcastLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an error without a message and with an empty file extra, for failures that cannot be
     * tied to a key.
     */
    void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(BROADCAST_EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an error carrying the message, with the key in the file extra, so listeners can match
     * it to the item.
     */
    void broadcastErrorMessage(String key, String msg) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(BROADCAST_EXTRA_ERROR_MESSAGE, msg);
        intent.putExtra(BROADCAST_EXTRA_FILE, key);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String from, String to) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, from);
        intent.putExtra(EXTRA_TO_PATH, to);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent instead of starting a download when the entry is marked downloaded and its file still
     * exists.
     */
    private void broadcastAlreadyInCache(String from, String to) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, from);
        intent.putExtra(EXTRA_TO_PATH, to);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(String from, String to) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, from);
        intent.putExtra(EXTRA_TO_PATH, to);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Actions accepted by onStartCommand, followed by the broadcasts this service sends to its own
     * listeners.
     */
    static final String ACTION_LOAD_CACHE = "com.BravoTix.TikTok.AudioCache.action.LOAD_CACHE";
    static final String ACTION_SAVE_CACHE = "com.BravoTix.TikTok.AudioCache.action.SAVE_CACHE";
    static final String ACTION_SET_ITEM = "com.BravoTix.TikTok.AudioCache.action.SET_ITEM";
    static final String ACTION_DOWNLOAD = "com.BravoTix.TikTok.AudioCache.action.DOWNLOAD";
    static final String ACTION_DELETE = "com.BravoTix.TikTok.AudioCache.action.DELETE";
    static final String ACTION_START = "com.BravoTix.TikTok.AudioCache.action.START";
    static final String BROADCAST_ALREADY_IN_CACHE = "com.BravoTix.TikTok.AudioCache.broadcast.ALREADY_IN_CACHE";
    static final String BROADCAST_DOWNLOADED = "com.BravoTix.TikTok.AudioCache.broadcast.DOWNLOADED";
    static final String BROADCAST_DOWNLOADING = "com.BravoTix.TikTok.AudioCache.broadcast.DOWNLOADING";
    static final String BROADCAST_DELETED = "com.BravoTix.TikTok.AudioCache.broadcast.DELETED";
    static final String BROADCAST_SAVED = "com.BravoTix.TikTok.AudioCache.broadcast.SAVED";
    static final String BROADCAST_LOADED = "com.BravoTix.TikTok.AudioCache.broadcast.LOADED";
    static final String BROADCAST_CANCELLED = "com.BravoTix.TikTok.AudioCache.broadcast.CANCELLED";
    static final String BROADCAST_STATUS_CHANGE = "com.BravoTix.TikTok.AudioCache.broadcast.STATUS_CHANGE";
    static final String BROADCAST_ERROR = "com.BravoTix.TikTok.AudioCache.broadcast.ERROR";
    static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    /**
     * The only extra that is private; onStartCommand reads it when handling save requests.
     */
    private static final String EXTRA_ONLY_IF_CHANGED = "com.BravoTix.TikTok.extra.ONLY_IF_CHANGED";

    /**
     * Results sent by the loader and the saver, handled by AudioCacheLoaderReceiver and
     * AudioCacheSaverReceiver.
     */
    static final String BROADCAST_DISK_LOADED = "com.BravoTix.TikTok.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_DISK_LOAD_CANCELLED = "com.BravoTix.TikTok.AudioCacheLoader.broadcast.CANCELLED";
    static final String BROADCAST_DISK_FILE_NOT_FOUND = "com.BravoTix.TikTok.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String BROADCAST_DISK_LOAD_ERROR = "com.BravoTix.TikTok.AudioCacheLoader.broadcast.ERROR";
    static final String BROADCAST_DISK_SAVED = "com.BravoTix.TikTok.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_DISK_SAVE_CANCELLED = "com.BravoTix.TikTok.AudioCacheSaver.broadcast.CANCELLED";
    static final String BROADCAST_DISK_SAVE_ERROR = "com.BravoTix.TikTok.AudioCacheSaver.broadcast.ERROR";

    /**
     * The updater request action started from FileDownloaderReceiver, and the three results that
     * AudioCacheUpdaterReceiver handles.
     */
    static final String ACTION_UPDATER_SET_DOWNLOADED = "com.BravoTix.TikTok.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String BROADCAST_UPDATER_SAVED = "com.BravoTix.TikTok.AudioCacheUpdater.broadcast.SAVED";
    static final String BROADCAST_UPDATER_SAVE_CANCELLED = "com.BravoTix.TikTok.AudioCacheUpdater.broadcast.CANCELLED";
    static final String BROADCAST_UPDATER_SAVE_ERROR = "com.BravoTix.TikTok.AudioCacheUpdater.broadcast.ERROR";

    /**
     * Downloader results, all handled by FileDownloaderReceiver.
     */
    static final String BROADCAST_FILEDOWNLOADER_DOWNLOADED = "com.BravoTix.TikTok.FileDownloader.broadcast.DOWNLOADED";
    static final String BROADCAST_FILEDOWNLOADER_DOWNLOADING = "com.BravoTix.TikTok.FileDownloader.broadcast.DOWNLOADING";
    static final String BROADCAST_FILEDOWNLOADER_PROGRESS = "com.BravoTix.TikTok.FileDownloader.broadcast.PROGRESS";
    static final String BROADCAST_FILEDOWNLOADER_CANCELLED = "com.BravoTix.TikTok.FileDownloader.broadcast.CANCELLED";
    static final String BROADCAST_FILEDOWNLOADER_ERROR = "com.BravoTix.TikTok.FileDownloader.broadcast.ERROR";

    /**
     * Extras on outgoing broadcasts: the key or file, an optional error message, and a status
     * given as the enum name.
     */
    static final String BROADCAST_EXTRA_FILE = "com.BravoTix.TikTok.extra.FILE";
    static final String BROADCAST_EXTRA_ERROR_MESSAGE = "com.BravoTix.TikTok.extra.ERROR_MESSAGE";
    static final String BROADCAST_EXTRA_STATUS = "com.BravoTix.TikTok.extra.STATUS";

    /**
     * Extras shared by requests and results between this service and its helper services;
     * EXTRA_FROM_URI doubles as the cache key.
     */
    static final String EXTRA_FILENAME = "com.BravoTix.TikTok.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "com.BravoTix.TikTok.extra.MERGE_AND_DELETE";
    static final String EXTRA_FROM_URI = "com.BravoTix.TikTok.extra.FROM_URI";
    static final String EXTRA_TO_PATH = "com.BravoTix.TikTok.extra.TO_PATH";
    static final String EXTRA_OVERWRITE = "com.BravoTix.TikTok.extra.OVERWRITE";
    static final String EXTRA_AUTOPLAY = "com.BravoTix.TikTok.extra.AUTOPLAY";
    static final String EXTRA_AUTOPLAY_INTENT = "com.BravoTix.TikTok.extra.AUTOPLAY_INTENT";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.BravoTix.TikTok.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_ACCEPT_HEADER = "com.BravoTix.TikTok.extra.ACCEPT_HEADER";
    static final String EXTRA_TIMESTAMP = "com.BravoTix.TikTok.extra.TIMESTAMP";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.BravoTix.TikTok.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * Byte counts in progress broadcasts, read as longs and defaulting to 0; the key and path
     * extras are used in updater requests and results.
     */
    static final String EXTRA_PROGRESS_BYTES = "com.BravoTix.TikTok.extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = "com.BravoTix.TikTok.extra.TOTAL_BYTES";
    static final String EXTRA_KEY = "com.BravoTix.TikTok.extra.KEY";
    static final String EXTRA_PATH = "com.BravoTix.TikTok.extra.PATH";

}
