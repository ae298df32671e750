/*
 * The states a playlist manager reports for loading, expanding and saving, plus UNKNOWN.
 */
package com.mivorio.dev455392.app968899;

/** The steps of a playlist manager's requests, as getStatus reports them. */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
