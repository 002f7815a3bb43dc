/*
 * An immutable set of listener counts, bitrate and song title read from one status page.
 * Downloader builds it, and every failure hands back the one instance that none() always returns.
 */
package com.galbetra.FrasesDeLluvia;

/** The figures of a SHOUTcast status page; none() is the one shared result for "no figures". */
public final class DownloadResult {

    /**
     * All figures are zero and the title is empty, so a caller that shows the figures after a
     * failure shows zeros instead of meeting null.
     */
    private static final DownloadResult NONE = new DownloadResult(0, 0, 0, 0, 0, 0, "");

    public final int online;
    public final int currentListeners;
    public final int totalListeners;
    public final int peakListeners;
    public final int maxListeners;
    public final int bitrate;
    private final String streamTitle;

    DownloadResult(int online, int currentListeners, int totalListeners, int peakListeners,
            int maxListeners, int bitrate, String streamTitle) {
        this.online = online;
        this.currentListeners = currentListeners;
        this.totalListeners = totalListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.streamTitle = streamTitle;
    }

    static DownloadResult none() {
        return NONE;
    }

    /** The song now playing on the stream; "" when there is none. */
    public String getStreamTitle() {
        return streamTitle;
    }
}
