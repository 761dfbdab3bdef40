/*
 * Status values: one unknown starting state, then the progress and outcome values for load, expand
 * and save.
 */
package com.mivorio.dev452380.app450696;

/** Where a playlist manager's last LOAD, EXPAND or SAVE stands; persisted by its name(). */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
