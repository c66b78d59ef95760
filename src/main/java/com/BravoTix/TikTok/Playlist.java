/*
 * Models a playlist with ordered tracks, plus two helpers that run on a worker while the main
 * thread may cancel them. PlaylistFile reads JSON text into content, which the Playlist
 * constructor turns into fields and tracks; save goes the other way through toJson.
 * PlaylistExpander zips parallel string arrays into tracks. Both helpers keep a volatile state
 * that cancellation sets to CANCELLED and that they check between steps, returning early without
 * finishing.
 */
package com.BravoTix.TikTok;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistFile keeps it as JSON in one of the app's private files;
 * PlaylistExpander builds it from the playlist's resource arrays.
 */
public class Playlist {
    final String id;
    final String name;
    String author;
    String coverArt;
    String description;
    String genre;
    /**
     * Kept in order; the file and the expander both add tracks by index.
     */
    final List<Track> tracks = new ArrayList<>();

    static class Track {
        final String file;
        final String title;
        final String description;
        final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    private Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Takes what the file read. load has checked the content's shape already.
     */
    Playlist(PlaylistFile file, Context context) {
        // optString does not throw on a missing field; it supplies a default instead.
        this(file.content.optString("id"), file.content.optString("name"));
        author = file.content.optString("author");
        coverArt = file.content.optString("coverArt");
        description = file.content.optString("description");
        genre = file.content.optString("genre");
        JSONArray array = file.content.optJSONArray("tracks");
        // A missing tracks array gives no tracks, and entries that are not objects are skipped, so
        // later tracks move up an index.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject track = array.optJSONObject(i);
            if (track != null) {
                tracks.add(new Track(track.optString("file"), track.optString("title"), track.optString("description"), track.optString("type")));
            }
        }
    }

    private JSONObject toJson(long savedAtMillis) throws JSONException {
        JSONArray array = new JSONArray();
        for (Track track : tracks) {
            array.put(new JSONObject()
                    .put("file", track.file)
                    .put("title", track.title)
                    .put("description", track.description)
                    .put("type", track.type));
        }
        // savedAtMillis and tracks are the two fields load requires. A null field such as author
        // is left out, because JSONObject.put with a null value removes the key, and optString
        // reads it back as a default.
        return new JSONObject()
                .put("savedAtMillis", savedAtMillis)
                .put("id", id)
                .put("name", name)
                .put("author", author)
                .put("coverArt", coverArt)
                .put("description", description)
                .put("genre", genre)
                .put("tracks", array);
    }

    /**
     * Reads or writes a playlist file on the manager's worker thread. The main thread may set
     * state to CANCELLED at any time, so the worker never overwrites that state.
     */
    public static class PlaylistFile {
        public enum FileState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile, as the main thread sets CANCELLED while the worker reads the state between
         * lines.
         */
        volatile FileState state = FileState.PENDING;
        long savedAtMillis;
        private JSONObject content;
        private final Playlist playlist;

        PlaylistFile() {
            // A file made this way has no playlist to write and serves for loading.
            this.playlist = null;
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        private void setState(FileState newState) {
            // Once CANCELLED, the state stays so, which lets the main thread see that the work was
            // dropped.
            if (!isCancelled()) {
                state = newState;
            }
        }

        /**
         * Throws FileNotFoundException for a missing file. A file whose content is not a
         * playlist leaves the state FAILED.
         */
        void load(Context context, String name) throws IOException {
            setState(FileState.RUNNING);
            StringBuilder text = new StringBuilder();
            try (InputStream in = context.openFileInput(name)) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String line;
                // Cancellation stops the read between lines; the lines are joined with newlines,
                // which the JSON parser treats as whitespace.
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    text.append(line).append('\n');
                }
            }
            // A cancelled load returns with content unset and throws nothing, unlike a missing
            // file.
            if (isCancelled()) return;
            try {
                JSONObject json = new JSONObject(text.toString());
                // getLong and getJSONArray throw JSONException when the field is absent or of the
                // wrong type, so content is kept only when both are present.
                savedAtMillis = json.getLong("savedAtMillis");
                json.getJSONArray("tracks");
                content = json;
                setState(FileState.DONE);
            } catch (JSONException e) {
                setState(FileState.FAILED);
            }
        }

        /**
         * Writes the playlist with the time of saving, which load compares with the maximum age.
         */
        void save(Context context, String name) throws IOException {
            setState(FileState.RUNNING);
            // Taken before the write, so it marks when the save started.
            savedAtMillis = System.currentTimeMillis();
            try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
                // The whole JSON is built in memory and written as UTF-8 in one call.
                out.write(playlist.toJson(savedAtMillis).toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
            // An IOException above skips this, leaving the state RUNNING, and the caller gets the
            // exception.
            setState(FileState.DONE);
        }
    }

    /**
     * Builds a playlist from parallel arrays of track fields. cancel() may come from the main
     * thread while build runs on the worker, and build then returns null.
     */
    public static class PlaylistExpander {
        public enum ExpanderState { PENDING, RUNNING, DONE, CANCELLED }

        volatile ExpanderState state = ExpanderState.PENDING;
        private final String id;
        private final String name;
        String author;
        String coverArt;
        String description;
        String genre;
        /**
         * Empty to start with, so build without setTracks gives a playlist with no tracks; the
         * other arrays may stay null.
         */
        private String[] files = new String[0];
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // The arrays are kept as given, and files alone sets the number of tracks.
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        // An array shorter than the files gives empty fields past its end
        private static String at(String[] array, int index) {
            // A null array likewise gives an empty field for every track.
            return (array != null && index < array.length) ? array[index] : "";
        }

        Playlist build() {
            if (isCancelled()) return null;
            state = ExpanderState.RUNNING;
            Playlist playlist = new Playlist(id, name);
            playlist.author = author;
            playlist.coverArt = coverArt;
            playlist.description = description;
            playlist.genre = genre;
            for (int i = 0; i < files.length; i++) {
                // Checked for each track, so a long list stops within one track of a cancel.
                if (isCancelled()) return null;
                playlist.tracks.add(new Track(files[i], at(titles, i), at(descriptions, i), at(trackTypes, i)));
            }
            // The last check and the move to DONE hold the same lock as cancel: a cancel either
            // comes first, and build returns null, or comes after DONE and the built playlist is
            // returned.
            synchronized (this) {
                if (isCancelled()) return null;
                state = ExpanderState.DONE;
            }
            return playlist;
        }

        synchronized void cancel() {
            state = ExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }
}
