package com.evviTro;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's figures from its server's status page, /7.html on the stream's server:
 * "current listeners,status,peak,max,unique listeners,bitrate,song title".
 */
public class LiveStreamInfoTask extends TrackInfoTask<String> {
    /**
     * Told of a status page that was read, or of one that could not be.
     */
    public interface ItemCallback {
        void onItemLoaded(MediaItem item);

        void onItemError(String message, int errorCode);
    }

    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public LiveStreamInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected MediaItem doInBackground(String... uris) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(uris[0]), "/7.html").openConnection();
            // Stream servers send the stream itself, not the page, to clients that are not browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            StringBuilder page = new StringBuilder();
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "ISO-8859-1"));
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    page.append(line);
                }
            } finally {
                connection.disconnect();
            }
            Matcher body = BODY.matcher(page);
            if (!body.find()) {
                return MediaItem.empty();
            }
            String[] values = body.group(1).split(",", 7);
            MediaItem item = new MediaItem(values.length > 6 ? values[6] : "");
            item.currentListeners = Integer.parseInt(values[0].trim());
            item.status = Integer.parseInt(values[1].trim());
            item.peakListeners = Integer.parseInt(values[2].trim());
            item.maxListeners = Integer.parseInt(values[3].trim());
            item.uniqueListeners = Integer.parseInt(values[4].trim());
            item.bitrate = Integer.parseInt(values[5].trim());
            return item;
        } catch (IOException | RuntimeException e) {
            return MediaItem.empty();
        }
    }
}
