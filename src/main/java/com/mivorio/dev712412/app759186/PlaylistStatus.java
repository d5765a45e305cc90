package com.mivorio.dev712412.app759186;

/**
 * State of a playlist manager service (AudioNNNNNN_PlaylistManager). The services store it by
 * name() in their preferences and send it in EXTRA_STATUS; readers get it back with valueOf().
 */
public enum PlaylistStatus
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
