package com.evviTro;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * HTTP downloads into files, reporting progress by chunks.
 */
public final class FileTransfer {
    public interface ProgressCallback {
        /**
         * Bytes between two progress reports; asked once the total is known.
         */
        int getChunkSize();

        /**
         * The content length, or -1 when the server gives none.
         */
        void setTotalBytes(long totalBytes);

        /**
         * Bytes received so far; returning true cancels the transfer.
         */
        boolean onProgress(long progressBytes);
    }

    /**
     * Downloads fromUri into target. A cancel ends it normally; a cancelled or failed transfer
     * leaves no partial file. HTTP errors and unacceptable content types throw with a readable
     * message.
     */
    public static void download(String fromUri, File target, String accept, Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String contentType = connection.getContentType();
            String mimeType = contentType != null ? contentType.split(";")[0].trim().toLowerCase(Locale.US) : "";
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
            }
            callback.setTotalBytes(connection.getContentLength());
            int chunkSize = callback.getChunkSize();

            boolean complete = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                long total = 0;
                long reported = 0;
                boolean cancelled = false;
                for (int count; !cancelled && (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                    total += count;
                    if (total - reported >= chunkSize) {
                        reported = total;
                        cancelled = callback.onProgress(total);
                    }
                }
                // The last, partial chunk is reported too.
                if (!cancelled && total > reported) {
                    cancelled = callback.onProgress(total);
                }
                complete = !cancelled;
            } finally {
                in.close();
                out.close();
                if (!complete) {
                    target.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
