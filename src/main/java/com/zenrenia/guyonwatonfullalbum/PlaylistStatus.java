/*
 * Names the states a playlist manager records as it loads, expands and saves a playlist, plus
 * UNKNOWN, FRESH, STALE and NOT_FOUND.
 */
package com.zenrenia.guyonwatonfullalbum;

/**
 * Status of a playlist manager, stored by name in its SharedPreferences.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
