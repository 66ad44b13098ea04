/*
 * Holds an ordered list of AudioItems with a current index and, in SHUFFLE mode, a separate play
 * order of item indexes that next and previous step through according to the repeat mode.
 * PlaylistBuilder assembles a Playlist from parallel arrays of files, titles, descriptions and
 * track types, fetching each remote .m3u entry over HTTP and replacing it with its tracks; build
 * then copies its settings and items across. PlaylistFile writes a Playlist with its settings,
 * source arrays, items and current index to a private JSON file and reads it back into a new
 * Playlist, with a state field that another thread can set to CANCELLED. Items and play order are
 * always set together through setItems, which resets the order to item order.
 */
package com.evviTro;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current index, a play order for shuffling and the modes the
 * player follows.
 */
public class Playlist {
    public enum LoadMode {
        AUTOMATIC
    }

    public enum PlaylistMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /**
     * Why the playlist moves on: the user asked, or a track finished.
     */
    public enum AdvanceReason {
        MANUAL, COMPLETED
    }

    /**
     * Identity of the playlist; playlists with the same id are the same logical playlist.
     */
    public String id;
    /**
     * Assets folder of the local tracks.
     */
    public String folder;
    /**
     * Class name of the screen that owns the playlist.
     */
    public String className;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    // Attributes the playlist managers carry from a playlist into its expansion.
    public String category;
    public String format;
    public String source;
    public String options;
    public String description;
    public String author;
    public String artwork;
    public boolean namesAreUris;
    public boolean excluded;
    public long minTrackDuration;
    public boolean useAudioFocus;
    public String artist;
    public String album;
    public String genre;

    /**
     * The track entries the playlist was built from, before expansion.
     */
    public String[] files = new String[0];
    public String[] titles = new String[0];
    public String[] descriptions = new String[0];
    public String[] trackTypes = new String[0];

    /**
     * The tracks after expansion; only setItems replaces them, and it resets order at the same
     * time.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means no current track; setCurrentIndex and a loaded file can put any value here, and
     * getItem returns null for an index outside the list.
     */
    private int currentIndex = -1;
    /**
     * Play order for SHUFFLE: item indexes.
     */
    private final List<Integer> order = new ArrayList<>();
    /**
     * Set by shuffle; while it is false, the first step in SHUFFLE mode shuffles order before
     * using it.
     */
    private boolean shuffled;

    /**
     * Whether the track arrays name a remote playlist, which has to be expanded into its tracks.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        String[] types = context.getResources().getStringArray(typesArrayRes);
        String[] files = context.getResources().getStringArray(filesArrayRes);
        // Only pairs up to the shorter array are checked, and one PLAYLIST entry with an http or
        // https address is enough.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.PLAYLIST && URLUtil.isNetworkUrl(files[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called when a screen starts to hand its playlist to the service; there is nothing to
     * prepare.
     */
    public static void beginSync() {
    }

    /**
     * Copies the list's contents and rebuilds order as 0..n-1, so three items give order [0, 1,
     * 2]; the shuffled flag is left as it is.
     */
    private void setItems(List<AudioItem> newItems) {
        items.clear();
        items.addAll(newItems);
        order.clear();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Equality goes through AudioItem.areSame, so the first equal item is found even when
            // the argument is a different instance.
            if (AudioItem.areSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        // Items without a uri are skipped, and a null argument matches none of them because
        // equals(null) is false.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The play order, shuffled on first use however the playlist came to be in SHUFFLE mode.
     */
    private List<Integer> playOrder() {
        if (playlistMode == PlaylistMode.SHUFFLE && !shuffled) {
            shuffle();
        }
        // Outside SHUFFLE this returns null, so callers use item indexes directly as positions.
        return playlistMode == PlaylistMode.SHUFFLE ? order : null;
    }

    private int orderPosition() {
        List<Integer> playOrder = playOrder();
        // In SHUFFLE the position is where currentIndex sits in order; with currentIndex -1 it is
        // -1, so next starts at position 0 and previous wraps to the last.
        return playOrder != null ? playOrder.indexOf(currentIndex) : currentIndex;
    }

    private int indexAt(int position) {
        List<Integer> playOrder = playOrder();
        return playOrder != null ? playOrder.get(position) : position;
    }

    /**
     * Moves to the next track in play order. A finished track is repeated with ONE_TRACK; past
     * the end the list wraps when asked by the user or with ALL_TRACKS, and otherwise stays and
     * returns false.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // With ONE_TRACK a finished track keeps currentIndex and returns true, so the same track
        // plays again; a manual next still moves on.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // Example: three items, SEQUENTIAL, currentIndex 2. A COMPLETED next with repeat OFF
        // reaches position 3, returns false and keeps index 2; a MANUAL next wraps to position 0
        // and index 0. In SHUFFLE with order [2, 0, 1] and currentIndex 0, position 1 becomes 2,
        // which is index 1.
        int position = orderPosition() + 1;
        if (position >= items.size()) {
            if (reason != AdvanceReason.MANUAL && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves to the previous track in play order, wrapping to the last.
     */
    public void previous() {
        if (!items.isEmpty()) {
            int position = orderPosition() - 1;
            // Position 0 steps to -1 and wraps to the last position, which in SHUFFLE maps through
            // order: with order [2, 0, 1] and currentIndex 2 the result is index 1.
            currentIndex = indexAt(position < 0 ? items.size() - 1 : position);
        }
    }

    /**
     * A new random play order that starts with the current track.
     */
    public void shuffle() {
        shuffled = true;
        Collections.shuffle(order);
        // The Integer cast makes remove take an element rather than a position. Example: order [0,
        // 1, 2] with current 1, shuffled to [2, 1, 0], becomes [1, 2, 0]; with currentIndex -1
        // nothing is moved.
        if (order.remove((Integer) currentIndex)) {
            order.add(0, currentIndex);
        }
    }

    public boolean hasSameOrder(Playlist other) {
        // Compares play orders element by element, so two playlists of the same size whose orders
        // setItems just rebuilt match.
        return other != null && order.equals(other.order);
    }

    /**
     * The same logical playlist: the same id.
     */
    public boolean matches(Playlist other) {
        // A null id matches nothing, not even this same playlist; isSame checks identity first, so
        // it still accepts the same instance.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * The same instance, or the same playlist with the same tracks in the same order.
     */
    public boolean isSame(Playlist other) {
        if (other == this) {
            return true;
        }
        // Size is compared first, so the loop can index other.items at the same positions.
        if (!matches(other) || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Loads a playlist from, or saves one to, a JSON file in the app's private files, with the
     * time it was saved. It runs on a worker thread; setting state to CANCELLED stops a load.
     */
    public static class PlaylistFile {
        public enum LoaderState {
            PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED
        }

        /**
         * Volatile, so a CANCELLED written by another thread is seen by the read loop in load.
         */
        public volatile LoaderState state = LoaderState.PENDING;

        /**
         * When the loaded file was saved, in milliseconds since the epoch.
         */
        public long timestamp;

        private Playlist playlist;
        private JSONObject json;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.LOADING || state == LoaderState.SAVING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * The file was read but holds no playlist.
         */
        public boolean hasError() {
            return state == LoaderState.FAILED;
        }

        /**
         * CANCELLED is final: a load or save that ends after a cancel leaves the state CANCELLED
         * rather than DONE or FAILED.
         */
        private void finish(LoaderState result) {
            if (state != LoaderState.CANCELLED) {
                state = result;
            }
        }

        /**
         * A missing file throws FileNotFoundException, other read errors IOException.
         */
        public void load(Context context, String fileName) throws IOException {
            // A load cancelled before it starts never opens the file and leaves json unset.
            if (isCancelled()) {
                return;
            }
            state = LoaderState.LOADING;
            InputStream in = context.openFileInput(fileName);
            StringBuilder text = new StringBuilder();
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, Charset.forName("UTF-8")));
                // The loop stops early once cancelled, and each line gets back the newline that
                // readLine strips.
                for (String line = reader.readLine(); line != null && !isCancelled(); line = reader.readLine()) {
                    text.append(line).append('\n');
                }
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            } finally {
                in.close();
            }
            // A missing or non-numeric timestamp marks the file FAILED like any other JSON error
            // and is not thrown.
            try {
                json = new JSONObject(text.toString());
                timestamp = json.getLong("timestamp");
                finish(LoaderState.DONE);
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
            }
        }

        /**
         * Reads the json kept by a successful load. Fields that save wrote as null are absent from
         * the file, so optString with a null fallback brings them back as null. Missing required
         * keys and unknown enum names are rethrown as IOException.
         */
        public Playlist getPlaylist(Context context) throws IOException {
            try {
                Playlist result = new Playlist();
                result.id = json.optString("id", null);
                result.folder = json.optString("folder", null);
                result.className = json.optString("className", null);
                result.loadMode = LoadMode.valueOf(json.getString("loadMode"));
                result.playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                result.category = json.optString("category", null);
                result.format = json.optString("format", null);
                result.source = json.optString("source", null);
                result.options = json.optString("options", null);
                result.description = json.optString("description", null);
                result.author = json.optString("author", null);
                result.artwork = json.optString("artwork", null);
                result.namesAreUris = json.getBoolean("namesAreUris");
                result.excluded = json.getBoolean("excluded");
                result.minTrackDuration = json.getLong("minTrackDuration");
                result.useAudioFocus = json.getBoolean("useAudioFocus");
                result.artist = json.optString("artist", null);
                result.album = json.optString("album", null);
                result.genre = json.optString("genre", null);
                result.files = strings(json.getJSONArray("files"));
                result.titles = strings(json.getJSONArray("titles"));
                result.descriptions = strings(json.getJSONArray("descriptions"));
                result.trackTypes = strings(json.getJSONArray("trackTypes"));
                List<AudioItem> tracks = new ArrayList<>();
                JSONArray jsonItems = json.getJSONArray("items");
                for (int i = 0; i < jsonItems.length(); i++) {
                    JSONObject jsonItem = jsonItems.getJSONObject(i);
                    AudioItem item = new AudioItem(jsonItem.optString("uri", null), jsonItem.optString("title", null), jsonItem.optString("description", null), AudioItem.TrackType.valueOf(jsonItem.getString("type")));
                    item.artist = jsonItem.optString("artist", null);
                    item.album = jsonItem.optString("album", null);
                    item.year = jsonItem.optString("year", null);
                    tracks.add(item);
                }
                result.setItems(tracks);
                // currentIndex is taken as saved, without checking it against the number of items.
                result.currentIndex = json.getInt("currentIndex");
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Unreadable playlist", e);
            }
        }

        private static String[] strings(JSONArray array) throws JSONException {
            // The copy has the array's length, so an empty JSON array gives an empty array, not
            // null.
            String[] result = new String[array.length()];
            for (int i = 0; i < result.length; i++) {
                result[i] = array.getString(i);
            }
            return result;
        }

        /**
         * Saves the playlist with the current time; any failure throws.
         */
        public void save(Context context, String fileName) throws IOException {
            // The state moves to SAVING before the JSON is built, so isRunning is true for the
            // whole save.
            state = LoaderState.SAVING;
            try {
                JSONObject out = new JSONObject();
                // This is the timestamp that load later requires and exposes.
                out.put("timestamp", System.currentTimeMillis());
                out.put("id", playlist.id);
                out.put("folder", playlist.folder);
                out.put("className", playlist.className);
                out.put("loadMode", playlist.loadMode.name());
                out.put("playlistMode", playlist.playlistMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("category", playlist.category);
                out.put("format", playlist.format);
                out.put("source", playlist.source);
                out.put("options", playlist.options);
                out.put("description", playlist.description);
                out.put("author", playlist.author);
                out.put("artwork", playlist.artwork);
                out.put("namesAreUris", playlist.namesAreUris);
                out.put("excluded", playlist.excluded);
                out.put("minTrackDuration", playlist.minTrackDuration);
                out.put("useAudioFocus", playlist.useAudioFocus);
                out.put("artist", playlist.artist);
                out.put("album", playlist.album);
                out.put("genre", playlist.genre);
                out.put("files", new JSONArray(Arrays.asList(playlist.files)));
                out.put("titles", new JSONArray(Arrays.asList(playlist.titles)));
                out.put("descriptions", new JSONArray(Arrays.asList(playlist.descriptions)));
                out.put("trackTypes", new JSONArray(Arrays.asList(playlist.trackTypes)));
                JSONArray jsonItems = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject jsonItem = new JSONObject();
                    jsonItem.put("uri", item.uri);
                    jsonItem.put("title", item.title);
                    jsonItem.put("description", item.description);
                    jsonItem.put("type", item.type.name());
                    jsonItem.put("artist", item.artist);
                    jsonItem.put("album", item.album);
                    jsonItem.put("year", item.year);
                    jsonItems.put(jsonItem);
                }
                out.put("items", jsonItems);
                out.put("currentIndex", playlist.currentIndex);
                // MODE_PRIVATE replaces any earlier file of this name in the app's private files.
                OutputStream stream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    stream.write(out.toString().getBytes(Charset.forName("UTF-8")));
                } finally {
                    stream.close();
                }
                finish(LoaderState.DONE);
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
                throw new IOException("Unable to save the playlist", e);
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
        }
    }

    private static String[] concat(String[] first, String[] second) {
        // Arrays.copyOf pads with nulls that arraycopy then fills, so {a, b} and {c} give {a, b,
        // c}.
        String[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    /**
     * Builds a playlist from track arrays, expanding the remote playlists they name into their
     * tracks. The expansion runs on a worker thread and can be cancelled from another.
     */
    public static class PlaylistBuilder {
        /**
         * Stages of progress; isPending and isRunning report the first two.
         */
        private static final int PENDING = 0;
        private static final int RUNNING = 1;
        private static final int DONE = 2;

        public String id;
        public String name;
        public String className;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        public String category;
        public String format;
        public String source;
        public String options;
        public String description;
        public String author;
        public String artwork;
        public boolean namesAreUris;
        public boolean excluded;
        public long minTrackDuration;
        public boolean useAudioFocus;
        public String artist;
        public String album;
        public String genre;

        public String[] files = new String[0];
        public String[] titles = new String[0];
        public String[] descriptions = new String[0];
        public String[] trackTypes = new String[0];

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile because the expansion runs on one thread while isPending, isRunning and cancel
         * are used from another.
         */
        private volatile int progress = PENDING;
        private volatile boolean cancelled;
        /**
         * Set when an expansion throws, after which build returns null; nothing in the builder
         * clears it.
         */
        private boolean failed;

        /**
         * For a screen: its playlist's id is the name it sets.
         */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Takes the tracks from four parallel string-array resources.
         */
        public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesRes), resources.getStringArray(titlesRes), resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /**
         * Adds these entries to the builder's own and makes the tracks of all of them; a remote
         * playlist entry becomes the tracks it lists.
         */
        public PlaylistBuilder expand(String[] newFiles, String[] newTitles, String[] newDescriptions, String[] newTrackTypes) {
            // Each call appends the new entries to the earlier ones and rebuilds items from all of
            // them, so remote playlists named in earlier calls are fetched again.
            progress = RUNNING;
            files = concat(files, newFiles);
            titles = concat(titles, newTitles);
            descriptions = concat(descriptions, newDescriptions);
            trackTypes = concat(trackTypes, newTrackTypes);
            items.clear();
            try {
                // A cancel stops the loop between entries, and the items made so far stay in the
                // builder.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    // Titles and descriptions may be shorter than files, and the missing ones
                    // become null; trackTypes is indexed directly, so it needs an entry for every
                    // file.
                    String title = i < titles.length ? titles[i] : null;
                    String itemDescription = i < descriptions.length ? descriptions[i] : null;
                    AudioItem.TrackType type = AudioItem.TrackType.parse(trackTypes[i]);
                    // A PLAYLIST entry contributes the tracks it lists, each with the entry's
                    // description; the entry's own title is not used.
                    if (type == AudioItem.TrackType.PLAYLIST) {
                        items.addAll(readRemotePlaylist(files[i], itemDescription));
                    } else {
                        items.add(new AudioItem(files[i], title, itemDescription, type));
                    }
                }
            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
                failed = true;
            }
            progress = DONE;
            return this;
        }

        /**
         * Reads an .m3u playlist; its entries may be relative to its own address, and an
         * #EXTINF line gives the title of the entry that follows.
         */
        private List<AudioItem> readRemotePlaylist(String playlistUri, String itemDescription) throws IOException {
            List<AudioItem> result = new ArrayList<>();
            HttpURLConnection connection = (HttpURLConnection) new URL(playlistUri).openConnection();
            try {
                // Any response other than 200 fails the whole expansion.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + ": " + playlistUri);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), Charset.forName("UTF-8")));
                String title = null;
                // The cancel flag is checked once per line, so a cancel ends the read after the
                // current line.
                for (String line = reader.readLine(); line != null && !cancelled; line = reader.readLine()) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        // The text after the first comma becomes the pending title, so a line with
                        // a duration, a comma and then a name yields the name.
                        title = line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // The entry is resolved against the playlist's own address, so a bare file
                        // name points beside the playlist and an absolute address stays as it is.
                        String uri = new URL(new URL(playlistUri), line).toString();
                        // Without a preceding #EXTINF line, the title is the last path segment of
                        // the resolved address. The pending title is cleared so that it applies to
                        // one entry only.
                        result.add(new AudioItem(uri, title != null ? title : Uri.parse(uri).getLastPathSegment(), itemDescription, AudioItem.TrackType.REMOTE));
                        title = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
            return result;
        }

        /**
         * The playlist, or null when an expansion failed.
         */
        public Playlist build() {
            if (failed) {
                return null;
            }
            Playlist playlist = new Playlist();
            // The id falls back to the name, and the name also becomes the assets folder.
            playlist.id = id != null ? id : name;
            playlist.folder = name;
            playlist.className = className;
            playlist.loadMode = loadMode;
            playlist.playlistMode = playlistMode;
            playlist.repeatMode = repeatMode;
            playlist.category = category;
            playlist.format = format;
            playlist.source = source;
            playlist.options = options;
            playlist.description = description;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.namesAreUris = namesAreUris;
            playlist.excluded = excluded;
            playlist.minTrackDuration = minTrackDuration;
            playlist.useAudioFocus = useAudioFocus;
            playlist.artist = artist;
            playlist.album = album;
            playlist.genre = genre;
            playlist.files = files;
            playlist.titles = titles;
            playlist.descriptions = descriptions;
            playlist.trackTypes = trackTypes;
            // The playlist gets its own list holding the builder's items, so a later expand does
            // not change it.
            playlist.setItems(items);
            return playlist;
        }

        public void cancel() {
            // Sets the flag that the loops in expand and readRemotePlaylist check; a fetch that is
            // waiting on the network finishes that read first.
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return progress == PENDING;
        }

        public boolean isRunning() {
            return progress == RUNNING;
        }
    }
}
