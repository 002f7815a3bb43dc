/*
 * Takes a lookup's result and closes the progress dialog. It then copies the item's title and
 * description, plus whatever metadata arrived, into the screen's track info fields and shows the
 * dialog. A null result leaves artist, album and year empty.
 */
package com.galbetra.FrasesDeLluvia;

/**
 * Fills the track info fields for one item and then shows the track info dialog.
 */
final class TrackInfoLoadListener
		implements TrackInfoCallback
{
	final Audio448832 audio;
	final AudioItem item;

	TrackInfoLoadListener(Audio448832 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		audio.removeDialog(Audio448832.DLG_GETTING_TRACK_INFO);
		// The task has finished, so nothing is left for the screen to cancel.
		audio.trackInfoTask = null;
		audio.trackInfoTitle = item.title;
		// With no track info, the fields are blanked so no values from an earlier track remain.
		if (trackInfo != null)
		{
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Always cleared, whether or not track info arrived.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.pendingTrackItem = null;
		// Shown last so the dialog finds every field already set.
		audio.showDialog(Audio448832.DLG_TRACK_INFO);
	}
}
