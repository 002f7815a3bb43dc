/*
 * Passes Downloader events on to Audio448832 for one AudioItem. A finished download goes to
 * showTrackInfo together with the item fixed at construction. Status messages for a failed
 * connection or a non-status page are kept in lastBadHtml.
 */
package com.galbetra.FrasesDeLluvia;

/**
 * Listener tied to one AudioItem, which is passed on when the download completes.
 */
final class TrackInfoDownloadListener
		implements Downloader.DownloadListener
{
	final Audio448832 audio;
	final AudioItem item;

	TrackInfoDownloadListener(Audio448832 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onDownloadComplete(DownloadResult result)
	{
		// The result is passed on as received, paired with the item this listener was created for.
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onDownloadStatus(String message, int code)
	{
		// Only these two codes store the message. Any other code is ignored and leaves the
		// previous message in place.
		if (code == Downloader.CONNECTION_FAILED)
			audio.lastBadHtml = message;
		else if (code == Downloader.NOT_A_STATUS_PAGE)
			audio.lastBadHtml = message;
	}
}
