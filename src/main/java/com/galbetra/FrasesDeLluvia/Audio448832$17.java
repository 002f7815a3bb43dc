package com.galbetra.FrasesDeLluvia;

/**
 * Fills the track info fields for one item and then shows dialog 2.
 */
final class Audio448832$17
		implements TrackInfoCallback
{
	final Audio448832 audio;
	final AudioItem item;

	Audio448832$17(Audio448832 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		audio.removeDialog(3);
		Audio448832.access$5300(audio);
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
		Audio448832.access$5100(audio);
		audio.showingTrackInfo = true;
		Audio448832.access$5500(audio);
		audio.showDialog(2);
	}
}
