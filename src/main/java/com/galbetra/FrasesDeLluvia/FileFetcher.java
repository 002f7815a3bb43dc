/*
 * Streams an HTTP response into a file in 8 KB reads and reports progress to a listener that may
 * stop the transfer. The partial file is deleted whenever the transfer does not end with a final
 * progress call that lets it finish. copy is a plain stream-to-stream helper that Playlist.Loader
 * uses.
 */
package com.galbetra.FrasesDeLluvia;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/** Fetches a URL into a file with an HTTP GET. */
public final class FileFetcher {

    public interface ProgressListener {
        /** Bytes between progress calls. */
        int getChunkSize();

        /** Called every chunk and at the end; true stops the transfer. */
        boolean onProgress(long bytesSoFar);

        /** Called before any progress, with the content length (-1 when unknown). */
        void setTotalBytes(long totalBytes);
    }

    private FileFetcher() {
    }

    /**
     * A response typed as one of unacceptableMimeTypes fails with an IOException naming the type;
     * so does a refused connection or an error status. A transfer that fails or is stopped leaves
     * no file.
     */
    public static void download(String fromUri, File toFile, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // getInputStream connects and throws an IOException for an error status before any
            // file exists.
            InputStream in = connection.getInputStream();
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null
                    && unacceptableMimeTypes.contains(type.split(";")[0].trim())) {
                throw new IOException("Unacceptable content type " + type + ": " + fromUri);
            }
            listener.setTotalBytes(connection.getContentLength());
            OutputStream out = new FileOutputStream(toFile);
            boolean complete = false;
            try {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                // Progress fires when the running total first reaches the next threshold. With a
                // 65536-byte chunk and full 8192-byte reads, it fires after the 8th read, and then
                // at the first total at least 65536 past that.
                long next = listener.getChunkSize();
                int count;
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    if (bytes >= next) {
                        if (listener.onProgress(bytes)) {
                            // Returning from inside the try leaves complete false, so the finally
                            // block deletes the partial file.
                            return;
                        }
                        next = bytes + listener.getChunkSize();
                    }
                }
                // The final call can still cancel: if it returns true, even the fully written file
                // is deleted.
                complete = !listener.onProgress(bytes);
            } finally {
                out.close();
                if (!complete) {
                    toFile.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }

    /** Copies the rest of in to out; closes neither. */
    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
        }
    }
}
