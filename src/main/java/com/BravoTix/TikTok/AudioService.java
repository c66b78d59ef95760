/*
 * Keeps the most recently loaded or expanded playlist in one static field; both hooks replace it,
 * so whichever is called last wins.
 */
package com.BravoTix.TikTok;

/**
 * Stand-in for the app's player, which lies outside these sources: only the two hooks that the
 * playlist manager calls. Each keeps the playlist it is handed as the one to play; nothing here
 * plays.
 */
public class AudioService {
    private static Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
