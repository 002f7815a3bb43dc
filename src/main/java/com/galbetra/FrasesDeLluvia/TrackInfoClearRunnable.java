/*
 * Runs on Audio448832: it removes the DLG_GETTING_TRACK_INFO dialog, then shows a long toast
 * saying the track info could not be obtained.
 */
package com.galbetra.FrasesDeLluvia;

import android.widget.Toast;

/**
 * Shown when track info cannot be obtained.
 */
final class TrackInfoClearRunnable
		implements Runnable
{
	final Audio448832 audio;

	TrackInfoClearRunnable(Audio448832 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(Audio448832.DLG_GETTING_TRACK_INFO);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
