/*
 * Looks up a live stream's current status off the main thread and hands it to a listener.
 * doInBackground fetches the status page from the stream's own host and port and parses it with
 * TrackInfo.fromStatusPage, and onPostExecute then passes the result on the main thread, together
 * with the URL it was asked about.
 */
package com.valnetra.dizi.hercai;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its server's Shoutcast page /7.html; an unreachable or
 * unreadable page gives TrackInfo.empty().
 */
public class StreamTrackInfoTask extends AsyncTask<String, Void, TrackInfo> implements CancellableTask {
    private final PodcastTrackInfoListener listener;
    private String url;

    public StreamTrackInfoTask(PodcastTrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        // Only the first URL is read, and it is kept in a field because onPostExecute needs it on
        // the other thread.
        url = urls[0];
        try {
            URL stream = new URL(url);
            // Keeps the scheme, host and port but replaces path and query with /7.html. A URL
            // without a port gives -1 here, which makes the new URL use the scheme's default port.
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            // Shoutcast servers answer browsers with the page and players with the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int n;
                // Stops at end of stream or once 64 KiB are held. The size is checked before each
                // write, so the body can end up to 1023 bytes past that.
                while ((n = in.read(buffer)) != -1 && body.size() < 64 * 1024) {
                    body.write(buffer, 0, n);
                }
                return TrackInfo.fromStatusPage(body.toString("UTF-8"));
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            return TrackInfo.empty();
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(url, info);
    }
}
