package com.fennenix.colinde.craciun;

/**
 * What a playlist manager is doing or last did. The managers store the name in their shared
 * preferences and read it back with valueOf, so the names must not change.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	/** The saved playlist was young enough and has been loaded. */
	FRESH,
	/** The saved playlist is older than the allowed age, so it was not loaded. */
	STALE,
	NOT_FOUND,
	/**
	 * An ERROR broadcast carrying this name is the one that stops the radio screen's refresh
	 * spinner.
	 */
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
