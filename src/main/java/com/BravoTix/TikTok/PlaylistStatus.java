/*
 * The phases of a playlist's load, expansion and save, each an in-progress value followed by its
 * outcomes.
 */
package com.BravoTix.TikTok;

/**
 * Where the playlist manager's last request stands. Stored by name, so getStatus reads it back.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
