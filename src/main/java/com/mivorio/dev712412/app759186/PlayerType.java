package com.mivorio.dev712412.app759186;

/**
 * How tracks are played: streamed from their URL, or played from the download cache.
 */
public enum PlayerType
{
	STREAM,
	DOWNLOAD
}
