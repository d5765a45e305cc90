package com.mivorio.dev712412.app759186;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads the podcast settings from the app's default preferences.
 */
public class PodcastPreferences
{
	public static final String KEY_PLAYER_TYPE = "player_type";

	// stream or play from the download cache; STREAM unless the preference says otherwise
	public static PlayerType getPlayerType(Context context)
	{
		String name = PreferenceManager.getDefaultSharedPreferences(context)
				.getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
		return PlayerType.valueOf(name);
	}
}
