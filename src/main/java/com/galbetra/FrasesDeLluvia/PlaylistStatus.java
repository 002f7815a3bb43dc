/*
 * Lists the states a playlist manager reports; because the names are stored and broadcast,
 * renaming a constant changes what is read back.
 */
package com.galbetra.FrasesDeLluvia;

/** What a playlist manager last did; the names are stored in preferences and sent in broadcasts. */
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
