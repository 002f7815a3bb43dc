/*
 * Robolectric tests for Downloader, which reads a listener status page served by a local server,
 * and for TimeFormatter's time labels.
 */
package com.galbetra.FrasesDeLluvia;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** The rules under the audio screens: the SHOUTcast status page and the time labels. */
@RunWith(RobolectricTestRunner.class)
public class AudioHelpersTest {

    /**
     * Callbacks in order of arrival: each status adds its message and then its code, and the
     * result comes last.
     */
    private final List<Object> heard = new ArrayList<Object>();

    /** Runs a Downloader on the stream URL; heard gets each status (message, code), then the result. */
    private DownloadResult download(String streamUrl) throws Exception {
        heard.clear();
        new Downloader(new Downloader.DownloadListener() {
            @Override
            public void onDownloadComplete(DownloadResult result) {
                heard.add(result);
            }

            @Override
            public void onDownloadStatus(String message, int code) {
                heard.add(message);
                heard.add(code);
            }
        }).execute(streamUrl);
        // Status callbacks come before completion, so the wait ends only when the newest entry is
        // a DownloadResult.
        TestSupport.waitFor(() -> !heard.isEmpty() && heard.get(heard.size() - 1) instanceof DownloadResult);
        return (DownloadResult) heard.get(heard.size() - 1);
    }

    private static HttpServer serve(String html) throws Exception {
        return TestSupport.serve("/7.html", "text/html", html.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void statusPageGivesTheStreamFigures() throws Exception {
        // The assertions read the body's comma fields as current listeners, online, peak, max,
        // total and bitrate; everything after the sixth comma is the title, kept as is with its
        // commas and the entity.
        HttpServer server = serve("<html><head></head><BODY>12,1,40,500,33,128,Rain, Wind &amp; Thunder</BODY></html>");
        try {
            DownloadResult result = download(TestSupport.url(server, ""));
            // A successful read reports no status, only the result.
            assertEquals(1, heard.size());
            assertEquals(1, result.online);
            assertEquals(12, result.currentListeners);
            assertEquals(33, result.totalListeners);
            assertEquals(40, result.peakListeners);
            assertEquals(500, result.maxListeners);
            assertEquals(128, result.bitrate);
            assertEquals("Rain, Wind &amp; Thunder", result.getStreamTitle());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void failuresReportTheUrlAndCompleteWithNone() throws Exception {
        HttpServer server = serve("<html><body>Welcome to the radio</body></html>");
        String url = TestSupport.url(server, "");
        try {
            download(url);
            // A page without the figures reports the URL with code -1; after the server is
            // stopped, the failed connection reports -3. Both then complete with none().
            assertEquals(Arrays.asList(url, -1, DownloadResult.none()), heard);
        } finally {
            server.stop(0);
        }
        download(url);
        assertEquals(Arrays.asList(url, -3, DownloadResult.none()), heard);
    }

    @Test
    public void timesShowMinutesOrHours() {
        // A negative time shows 0:00; 7999 ms drops the part-second to give 0:07; 3723000 ms is 1
        // h 2 min 3 s, so hours appear.
        assertEquals("0:00", TimeFormatter.format(-1));
        assertEquals("0:07", TimeFormatter.format(7999));
        assertEquals("59:59", TimeFormatter.format(3599000));
        assertEquals("1:02:03", TimeFormatter.format(3723000));
    }
}
