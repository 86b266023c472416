/*
 * Holds the tracks of one playlist with a current index that previous(), next() and shuffle() move
 * by the repeat and shuffle modes. PlaylistBuilder collects tracks, either straight from a
 * screen's string-arrays or, on a worker thread, expanding each podcast entry into its feed's
 * episodes. Another thread can cancel it through the shared volatile flags and connection. build()
 * then copies the collected tracks into a new Playlist. PlaylistFile saves a playlist as JSON with
 * its save time; read() followed by toPlaylist() rebuilds one.
 */
package com.pritetix.mihrajanatecha3if;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** An ordered list of tracks with a current index and the modes that say how playback moves on. */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Why the current index moves on: a user's request, or the end of the track that played. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    public enum PlaylistOrigin { AUTOMATIC }

    public String id;
    public String title;
    /** Asset folder of the bundled tracks; "" when there is none. */
    public String folder;
    public String creator;
    public String info;
    public String annotation;
    public String image;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    /**
     * -1 means no current track; getCurrentItem() then returns null.
     */
    private int currentIndex = -1;

    private Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.items = items;
        // The folder is the id up to its last slash: "music/set1/list" gives "music/set1", and an
        // id with no slash, or a null id, gives "".
        int slash = id == null ? -1 : id.lastIndexOf('/');
        folder = slash < 0 ? "" : id.substring(0, slash);
        // A non-empty list starts at its first track, an empty one with no current track.
        currentIndex = items.isEmpty() ? -1 : 0;
    }

    /** True when the screen's arrays hold an entry that the playlist manager must expand. */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayRes);
        String[] files = resources.getStringArray(filesArrayRes);
        // Only indexes present in both arrays are checked; files serves as a bound and its values
        // are not read.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.MediaType.fromWord(types[i]) == AudioItem.MediaType.PODCAST) {
                return true;
            }
        }
        return false;
    }

    /** Called before a screen compares its playlist with the service's; this build has nothing to prepare. */
    public static void initialize() {
    }

    /** Same logical playlist: the same id. */
    public boolean isSamePlaylist(Playlist other) {
        // A null id never matches, not even the same object.
        return other != null && id != null && id.equals(other.id);
    }

    /** This very playlist object. */
    public boolean isSameAs(Object other) {
        return this == other;
    }

    /** The same tracks in the same order. */
    public boolean hasSameOrder(Playlist other) {
        // The size check first lets the loop index both lists without going out of range.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!AudioItem.isSame(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        // An index out of range gives null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Any value is accepted unchecked; an out-of-range index leaves getCurrentItem() returning
        // null.
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.isSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Moves back one track; from the first, to the last when all tracks repeat. */
    public void previous() {
        // From the first track with repeat OFF or ONE_TRACK the index stays put; with ALL_TRACKS
        // and five tracks, index 0 becomes 4.
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = items.size() - 1;
        }
    }

    /**
     * Moves on one track as the repeat mode says: a track that ended repeats under ONE_TRACK; past
     * the last track the list starts over under ALL_TRACKS. Returns false when there is no track
     * to move to.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // A track that ended under ONE_TRACK keeps its index and returns true, so it plays again;
        // a MANUAL skip still moves on.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        // With three tracks and index 2 there is no next track: ALL_TRACKS wraps to 0, and any
        // other mode returns false with the index left at 2. From -1 the list starts at 0.
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /** Puts the tracks in a random order; the current track stays current. */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        // Reorders this playlist's own list. build() hands each playlist a copy, so the builder's
        // list is left as it was.
        Collections.shuffle(items);
        if (current != null) {
            // The current item is looked up again with List.indexOf, so the same track stays
            // current at its new place.
            currentIndex = items.indexOf(current);
        }
    }

    /** Builds playlists: straight from a screen's arrays, or on a worker thread with podcast feeds expanded. */
    public static class PlaylistBuilder {

        private enum TaskState { PENDING, RUNNING, FINISHED }

        public String playlistKey;
        public String title;
        public PlaylistOrigin origin;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public String className;
        public String creator;
        public String info;
        public String annotation;
        public String image;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * These fields are volatile because cancel() and the state queries run on other threads
         * while addTracks() runs on a worker thread.
         */
        private volatile TaskState taskState = TaskState.PENDING;
        private volatile boolean cancelled;
        private volatile HttpURLConnection connection;

        /**
         * The context is not used; key, title and the other fields stay null until set before
         * build().
         */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            this.playlistKey = id;
            this.title = title;
        }

        /** Adds one track per entry of the four string-arrays, as they stand. */
        public PlaylistBuilder fromResources(Context context, int filesArrayRes, int titlesArrayRes,
                int descriptionsArrayRes, int typesArrayRes) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesArrayRes);
            String[] titles = resources.getStringArray(titlesArrayRes);
            String[] descriptions = resources.getStringArray(descriptionsArrayRes);
            String[] types = resources.getStringArray(typesArrayRes);
            // One track per file entry, so the titles, descriptions and types arrays must be at
            // least as long as files.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.MediaType.fromWord(types[i])));
            }
            return this;
        }

        /**
         * Adds one track per entry; a podcast entry is fetched and gives one track per episode of
         * its feed. Runs on the caller's (worker) thread until done or cancelled.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // The finally block sets FINISHED even when a fetch throws, so isRunning() never stays
            // true afterwards.
            taskState = TaskState.RUNNING;
            try {
                // Checked before each entry; once cancelled, a builder stays cancelled, and later
                // calls add nothing.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.MediaType type = AudioItem.MediaType.fromWord(types[i]);
                    if (type == AudioItem.MediaType.PODCAST) {
                        addEpisodes(files[i]);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
            } finally {
                taskState = TaskState.FINISHED;
            }
            return this;
        }

        private void addEpisodes(String feedUri) {
            try {
                // Kept in a field so that cancel() on another thread can disconnect it while the
                // feed is read.
                connection = (HttpURLConnection) new URL(feedUri).openConnection();
                try (InputStream in = connection.getInputStream()) {
                    XmlPullParser parser = Xml.newPullParser();
                    // A null encoding lets the parser take the encoding from the feed itself.
                    parser.setInput(in, null);
                    String episodeTitle = null;
                    String description = null;
                    String enclosure = null;
                    String text = "";
                    for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled;
                            event = parser.next()) {
                        if (event == XmlPullParser.START_TAG) {
                            // The text is reset at each start tag, so the text used at an end tag
                            // is the last text seen after the latest start tag: <title>Ep
                            // 1</title> gives "Ep 1".
                            text = "";
                            if ("item".equals(parser.getName())) {
                                // Resetting at each item keeps one episode from inheriting
                                // another's fields, including the channel's own title seen before
                                // the first item.
                                episodeTitle = description = enclosure = null;
                            } else if ("enclosure".equals(parser.getName())) {
                                enclosure = parser.getAttributeValue(null, "url");
                            }
                        } else if (event == XmlPullParser.TEXT) {
                            text = parser.getText();
                        } else if (event == XmlPullParser.END_TAG) {
                            if ("title".equals(parser.getName())) {
                                episodeTitle = text.trim();
                            } else if ("description".equals(parser.getName())) {
                                description = text.trim();
                            } else if ("item".equals(parser.getName()) && enclosure != null) {
                                items.add(new AudioItem(enclosure, episodeTitle, description, AudioItem.MediaType.REMOTE));
                            }
                        }
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                // an unreachable or unreadable feed adds no episodes
                e.printStackTrace();
            } finally {
                // Cleared so that a later cancel() does not disconnect a finished connection.
                connection = null;
            }
        }

        public Playlist build() {
            // A copy, so build() can run again and the playlist's shuffle leaves the builder's
            // list intact.
            Playlist playlist = new Playlist(playlistKey, title, new ArrayList<>(items));
            playlist.creator = creator;
            playlist.info = info;
            playlist.annotation = annotation;
            playlist.image = image;
            // Unset modes keep the playlist's defaults, OFF and SEQUENTIAL.
            if (repeatMode != null) {
                playlist.repeatMode = repeatMode;
            }
            if (shuffleMode != null) {
                playlist.shuffleMode = shuffleMode;
            }
            return playlist;
        }

        public boolean isRunning() {
            return taskState == TaskState.RUNNING;
        }

        public boolean isPending() {
            return taskState == TaskState.PENDING;
        }

        /** Stops addTracks from another thread, breaking off a feed being fetched. */
        public void cancel() {
            cancelled = true;
            // Read into a local once, because addEpisodes() may set the field to null between the
            // test and the disconnect.
            HttpURLConnection current = connection;
            if (current != null) {
                current.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }

    /** Writes a playlist to a JSON file in the app's files folder with its save time, and reads it back. */
    public static class PlaylistFile {

        public enum FileTaskState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Volatile so that another thread can set CANCELLED and stop a read() in progress.
         */
        public volatile FileTaskState state = FileTaskState.PENDING;
        /** When the file was saved, epoch ms. */
        public long timestamp;

        private final Playlist playlist;
        /**
         * Set only by a successful read(); toPlaylist() needs one first.
         */
        private JSONObject data;

        public PlaylistFile() {
            this(null);
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; FileNotFoundException when there is none, other IOExceptions when it can't be read. */
        public void read(Context context, String filename) throws IOException {
            state = FileTaskState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // Checked per chunk. A cancelled read returns with state CANCELLED and the
                    // earlier data kept.
                    if (state == FileTaskState.CANCELLED) {
                        return;
                    }
                    bytes.write(buffer, 0, n);
                }
            } catch (FileNotFoundException e) {
                state = FileTaskState.FAILED;
                throw e;
            }
            // An empty file fails without an exception; hasFailed() is how the caller learns of
            // it.
            if (bytes.size() == 0) {
                state = FileTaskState.FAILED;
                return;
            }
            try {
                data = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
                // The save time is required; a file without it throws here and counts as
                // unreadable.
                timestamp = data.getLong("timestamp");
            } catch (JSONException e) {
                state = FileTaskState.FAILED;
                throw new IOException("Unreadable playlist file " + filename, e);
            }
            // Only a read still RUNNING becomes FINISHED, so a cancel that came during parsing
            // stays CANCELLED.
            if (state == FileTaskState.RUNNING) {
                state = FileTaskState.FINISHED;
            }
        }

        /** The playlist from the data read. */
        public Playlist toPlaylist(Context context) throws IOException {
            try {
                JSONArray tracks = data.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.getString("uri"), track.optString("title"),
                            track.optString("description"), AudioItem.MediaType.valueOf(track.getString("type")));
                    items.add(item);
                }
                // Fields that were null when saved are absent from the file, since JSONObject.put
                // drops a null value, and optString(key, null) restores them as null. The rebuilt
                // playlist starts at its first track, as the current index is not saved.
                Playlist result = new Playlist(data.optString("id", null), data.optString("title", null), items);
                result.creator = data.optString("creator", null);
                result.info = data.optString("info", null);
                result.annotation = data.optString("annotation", null);
                result.image = data.optString("image", null);
                // Both modes are required; a missing or unknown name makes the whole file
                // unreadable.
                result.repeatMode = RepeatMode.valueOf(data.getString("repeatMode"));
                result.shuffleMode = ShuffleMode.valueOf(data.getString("shuffleMode"));
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Unreadable playlist data", e);
            }
        }

        /** Writes the playlist with the current time as its save time. */
        public void write(Context context, String filename) throws IOException {
            state = FileTaskState.RUNNING;
            try {
                JSONObject json = new JSONObject();
                // The save time is taken before the file is written and is kept in timestamp as
                // well as in the file.
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("creator", playlist.creator);
                json.put("info", playlist.info);
                json.put("annotation", playlist.annotation);
                json.put("image", playlist.image);
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                JSONArray tracks = new JSONArray();
                // Only the tracks and the listed fields are saved; the current index and
                // playerState are not.
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name()));
                }
                json.put("tracks", tracks);
                // MODE_PRIVATE replaces any earlier file of that name.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                state = FileTaskState.FINISHED;
            } catch (JSONException e) {
                state = FileTaskState.FAILED;
                throw new IOException("Playlist could not be written", e);
            }
        }

        public boolean isCancelled() {
            return state == FileTaskState.CANCELLED;
        }

        /** The read ended without data and without an exception. */
        public boolean hasFailed() {
            return state == FileTaskState.FAILED;
        }

        public boolean isRunning() {
            return state == FileTaskState.RUNNING;
        }

        public boolean isPending() {
            return state == FileTaskState.PENDING;
        }
    }
}
