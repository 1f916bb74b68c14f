package com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil;

/**
 * The state of a playlist manager's last load, expand or save. The names are stored in
 * shared preferences and sent in broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
