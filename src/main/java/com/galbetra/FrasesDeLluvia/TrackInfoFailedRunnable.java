/*
 * Shows the track info dialog for an item from the item's own title and description alone, after
 * closing the lookup's progress dialog and dropping the finished task.
 */
package com.galbetra.FrasesDeLluvia;

/**
 * Fallback that shows only the item's title and description. Every other field is blanked.
 */
final class TrackInfoFailedRunnable
		implements Runnable
{
	final Audio448832 audio;
	final AudioItem item;

	TrackInfoFailedRunnable(Audio448832 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Unlike the TrackInfoCallback path, pendingTrackItem is cleared here before the fields are set.
		audio.removeDialog(Audio448832.DLG_GETTING_TRACK_INFO);
		audio.trackInfoTask = null;
		audio.pendingTrackItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// Starts the new dialog at its top, not where an earlier one was scrolled.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(Audio448832.DLG_TRACK_INFO);
	}
}
