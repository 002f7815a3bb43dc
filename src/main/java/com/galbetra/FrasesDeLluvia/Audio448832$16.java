package com.galbetra.FrasesDeLluvia;

/**
 * Listener tied to one AudioItem, which is passed on when the download completes.
 */
final class Audio448832$16
		implements Downloader.DownloadListener
{
	final Audio448832 audio;
	final AudioItem item;

	Audio448832$16(Audio448832 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onDownloadComplete(DownloadResult result)
	{
		Audio448832.access$3300(audio, item, result);
	}

	@Override
	public final void onDownloadStatus(String message, int code)
	{
		// Only codes -3 and -1 store the message. Any other code is ignored and leaves the
		// previous message in place.
		if (code == -3)
			audio.downloadErrorMessage = message;
		else if (code == -1)
			audio.downloadErrorMessage = message;
	}
}
