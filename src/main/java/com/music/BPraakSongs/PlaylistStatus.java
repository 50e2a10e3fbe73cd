/*
 * Names the stages and outcomes of loading, expanding and saving a playlist; tests compare
 * broadcast STATUS extras with these names.
 */
package com.music.BPraakSongs;

/**
 * The playlist manager's status; its names are stored in preferences.
 */
enum PlaylistStatus
{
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
