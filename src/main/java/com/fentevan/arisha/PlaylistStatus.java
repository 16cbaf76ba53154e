/*
 * PlaylistRequest turns a broadcast's status name into one of these with valueOf, so the names
 * must match exactly.
 */
package com.fentevan.arisha;

/**
 * The last step of a playlist manager, kept in its shared preferences for readStatus.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
