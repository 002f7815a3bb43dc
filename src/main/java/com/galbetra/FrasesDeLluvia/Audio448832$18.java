package com.galbetra.FrasesDeLluvia;

/**
 * Fallback that shows only the item's title and description. Every other field is blanked.
 */
final class Audio448832$18
		implements Runnable
{
	final Audio448832 audio;
	final AudioItem item;

	Audio448832$18(Audio448832 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Unlike the TrackInfoCallback path, access$5500 runs here before the fields are set.
		audio.removeDialog(3);
		Audio448832.access$5300(audio);
		Audio448832.access$5500(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio448832.access$5100(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
