/*
 * Downloads on the IntentService worker, one request at a time, and reports each step by local
 * broadcast: downloading, progress after each buffer, then downloaded, error or cancelled. An
 * existing target without the overwrite flag is reported as downloaded at once, with no network
 * access. Every broadcast carries the source address, the target path and the cache file name, so
 * a receiver can match it to its request.
 */
package com.BravoTix.TikTok;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import static com.BravoTix.TikTok.AudioCacheService.*;

/**
 * Fetches one address into one file. It writes to a temporary file beside the target and renames
 * it when complete, so a partial file never stands at the target.
 */
public class FileDownloader extends IntentService {
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final File target = new File(intent.getStringExtra(EXTRA_TO_PATH));
        // Overwrite defaults to false, so an existing file is kept unless it is asked for; no
        // downloading broadcast is sent in that case.
        if (!intent.getBooleanExtra(EXTRA_OVERWRITE, false) && target.exists()) {
            broadcastDownloaded(intent);
            return;
        }
        // For a target x/song.mp3 the data first goes to x/song.mp3.part; FileOutputStream
        // truncates any leftover file of that name.
        final File partial = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            broadcast(newResult(BROADCAST_FILEDOWNLOADER_DOWNLOADING, intent));
            // A null or malformed address throws MalformedURLException, and a non-HTTP address
            // fails the cast; both end in the error broadcast from the catch below.
            connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA_FROM_URI)).openConnection();
            final String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request and waits for the headers. Only 2xx goes on, so a
            // 404 Not Found ends with the message HTTP 404 Not Found and no file.
            final int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            // The type without its parameters, as in "text/html; charset=utf-8".
            String type = connection.getContentType();
            type = (type != null) ? type.split(";")[0].trim() : "";
            final ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // Compared exactly, so a listed type has to be bare and match the server's case; a
            // missing header gives the empty type.
            if (unacceptable != null && unacceptable.contains(type)) {
                broadcastError(intent, "Unacceptable type " + type);
                return;
            }
            // getContentLength gives -1 when the server sends no length, and that -1 is passed on
            // as the total.
            final long total = connection.getContentLength();
            long soFar = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                final byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked after each read returns, so a stop takes effect at the next buffer
                    // rather than while the read blocks, and the bytes just read are dropped.
                    if (cancelled) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    soFar += count;
                    // One broadcast per buffer of up to 16384 bytes with the running count, so a
                    // 1048576-byte file gives at least 64 progress broadcasts.
                    final Intent progress = newResult(BROADCAST_FILEDOWNLOADER_PROGRESS, intent);
                    progress.putExtra(EXTRA_PROGRESS_BYTES, soFar);
                    progress.putExtra(EXTRA_TOTAL_BYTES, total);
                    broadcast(progress);
                }
            }
            // The try block has closed both streams by now, so the partial file is complete on
            // disk before the rename.
            if (cancelled) {
                partial.delete();
                broadcast(newResult(BROADCAST_FILEDOWNLOADER_CANCELLED, intent));
            } else if (target.exists() && !target.delete() || !partial.renameTo(target)) {
                partial.delete();
                broadcastError(intent, "Unable to write " + target.getPath());
            } else {
                broadcastDownloaded(intent);
            }
        } catch (IOException | RuntimeException e) {
            // The partial data is removed on any failure; deleting a file that was never made just
            // returns false.
            partial.delete();
            // String.valueOf turns a null message into the text null rather than throwing.
            broadcastError(intent, String.valueOf(e.getMessage()));
        } finally {
            if (connection != null) {
                // Reached on every path, including the early returns for a bad status or type.
                connection.disconnect();
            }
        }
    }

    @Override
    public void onDestroy() {
        // The download loop sees this at its next buffer.
        cancelled = true;
        super.onDestroy();
    }

    /**
     * Every broadcast names the address, the target and the cache file it was started for.
     */
    private static Intent newResult(String action, Intent request) {
        final Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        return intent;
    }

    private void broadcastDownloaded(Intent request) {
        final Intent intent = newResult(BROADCAST_FILEDOWNLOADER_DOWNLOADED, request);
        intent.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
        intent.putExtra(EXTRA_AUTOPLAY_INTENT, (PendingIntent) request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        broadcast(intent);
    }

    private void broadcastError(Intent request, String message) {
        final Intent intent = newResult(BROADCAST_FILEDOWNLOADER_ERROR, request);
        intent.putExtra(BROADCAST_EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
