/*
 * Opens the connection and rejects HTTP errors and refused content types before reading any body.
 * It then copies the body into a sibling .part file while reporting progress through the callback.
 * On success the .part file is renamed to the target. If the callback asks to stop, the .part file
 * is deleted and the call returns normally. The connection is disconnected on every path.
 */
package com.valnetra.dizi.hercai;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URI to a file over HttpURLConnection, reporting progress to a callback that can
 * stop it. The file appears only once the download is complete.
 */
final class StreamDownloader {
    interface DownloadCallback {
        /** Bytes between two progress reports. */
        int getUpdateThreshold();

        /** Reports the bytes downloaded so far; true stops the download. */
        boolean onProgress(long downloaded);

        void setTotalBytes(long total);
    }

    private StreamDownloader() {
    }

    static void download(String uri, File to, String acceptHeader,
            Collection<String> unacceptableMimeTypes, DownloadCallback cb) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            // Only codes of 400 and above throw here.
            if (code >= 400) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
            }
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null) {
                // Parameters are dropped before comparing, so "audio/mpeg; charset=x" is checked
                // as audio/mpeg, and case is ignored.
                String mimeType = type.split(";")[0].trim();
                for (String refused : unacceptableMimeTypes) {
                    if (refused.equalsIgnoreCase(mimeType)) {
                        throw new IOException("Unacceptable MIME type " + mimeType + ": " + uri);
                    }
                }
            }
            // HttpURLConnection gives -1 when the length is unknown, and that value is passed on
            // as is.
            cb.setTotalBytes(connection.getContentLengthLong());

            File part = new File(to.getPath() + ".part");
            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16 * 1024];
                long downloaded = 0;
                // Example with a threshold of 65536 and full 16 KiB reads: reports fire at 65536,
                // then 131072, and so on, each next report counted from the byte total actually
                // reached.
                long nextReport = cb.getUpdateThreshold();
                int n;
                while (!stopped && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    downloaded += n;
                    if (downloaded >= nextReport) {
                        stopped = cb.onProgress(downloaded);
                        nextReport = downloaded + cb.getUpdateThreshold();
                    }
                }
                // A final report with the full count, unless the callback has already stopped;
                // this report can still stop the download.
                if (!stopped) {
                    stopped = cb.onProgress(downloaded);
                }
            }
            if (stopped) {
                part.delete();
            } else if (!part.renameTo(to)) {
                part.delete();
                throw new IOException("Unable to write " + to);
            }
        } finally {
            connection.disconnect();
        }
    }
}
