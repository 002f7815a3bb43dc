/*
 * Runs one status-page fetch in the background: doInBackground downloads <url>/7.html, parse turns
 * its body into a DownloadResult, and onPostExecute reports on the UI thread. A failure is
 * recorded in failure and url during the background step and read afterwards, so the listener
 * hears onDownloadStatus first and then onDownloadComplete.
 */
package com.galbetra.FrasesDeLluvia;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Fetches a stream's SHOUTcast status page, {@code <stream url>/7.html}, whose body is
 * {@code currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle}.
 * On the UI thread the listener first hears of a failure (code -1: not a status page, -3: no
 * connection, the message being the stream URL) and then gets the result, DownloadResult.none()
 * after a failure.
 */
public class Downloader extends TrackInfoTask<String> {

    /** Told on the UI thread how the fetch went. */
    public interface DownloadListener {

        void onDownloadComplete(DownloadResult result);

        void onDownloadStatus(String message, int code);
    }

    static final int NOT_A_STATUS_PAGE = -1;
    static final int CONNECTION_FAILED = -3;

    /** A status page is a few hundred bytes; a server that sends the stream itself is cut off. */
    private static final int MAX_PAGE_BYTES = 16384;

    private final DownloadListener listener;
    private String url;
    /**
     * Holds 0 while nothing has failed, and otherwise one of the two codes above.
     */
    private int failure;

    public Downloader(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... urls) {
        url = urls[0];
        String page;
        try {
            // Only a thrown IOException, such as a timeout, counts as CONNECTION_FAILED. A non-200
            // answer or an oversized body comes back as null and is reported below as
            // NOT_A_STATUS_PAGE.
            page = fetch(url + "/7.html");
        } catch (IOException e) {
            failure = CONNECTION_FAILED;
            return DownloadResult.none();
        }
        DownloadResult result = page == null ? null : parse(page);
        if (result == null) {
            failure = NOT_A_STATUS_PAGE;
            return DownloadResult.none();
        }
        return result;
    }

    @Override
    protected void onPostExecute(Object result) {
        if (failure != 0) {
            listener.onDownloadStatus(url, failure);
        }
        listener.onDownloadComplete((DownloadResult) result);
    }

    /** The page's text, or null when the server does not answer 200 or sends too much. */
    private static String fetch(String pageUrl) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(pageUrl).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // SHOUTcast servers answer a browser with the page and anything else with the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                // The size is checked after each write, so reading stops at most one buffer past
                // the limit. If every read fills the buffer, four reads reach exactly 16384, and
                // the fifth takes the total to 20480 and the fetch gives up.
                if (out.size() > MAX_PAGE_BYTES) {
                    return null;
                }
            }
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /** The figures of a status page, or null when the page is not one. */
    static DownloadResult parse(String page) {
        // The tags are found in a lower-cased copy, but the text is cut from the original page, so
        // the song title keeps its case.
        String lower = page.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        // Searching from start + 1 keeps a </body> that comes before <body> from being taken as
        // the end.
        int end = lower.indexOf("</body>", start + 1);
        if (start < 0 || end < 0) {
            return null;
        }
        // The limit of 7 leaves any commas of the song title inside the last field:
        // "12,1,40,100,30,128,Artist - Song, Live" gives the title "Artist - Song, Live".
        String[] fields = page.substring(start + "<body>".length(), end).trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            // The fields map out of page order: the status goes to online, the current listeners
            // come first, and the unique listeners go to totalListeners. Any field that is not a
            // number makes the whole page count as no status page.
            return new DownloadResult(Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
