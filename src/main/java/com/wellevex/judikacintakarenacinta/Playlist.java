/*
 * Holds tracks in a fixed list and a current index into it; the playing order is a second list of
 * indexes, used only with shuffle on, so getCurrentPosition and indexAt translate between a
 * track's place in that order and its index in the list. previous and advance step through that
 * order and wrap around at both ends. PlaylistExpander gathers tracks from resource arrays and
 * podcast feeds and builds a Playlist, and PlaylistFile writes one as JSON and reads it back, the
 * header first and the body afterwards.
 */
package com.wellevex.judikacintakarenacinta;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Scanner;

/**
 * A list of tracks, played in their order or, with shuffle on, in a shuffled sequence beside them,
 * with its current track, its modes and the metadata that the playlist managers carry over. Built
 * from a screen's resource arrays by a PlaylistExpander, and saved and read back by a PlaylistFile.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum AdvanceMode { MANUAL }

    public enum PlaylistType { AUTOMATIC }

    public String id;
    public String title;
    public String creator;
    public String info;
    public String annotation;
    public String image;
    /** The asset folder of the ASSET tracks. */
    public String folder;
    /** The class name of the screen that made the playlist. */
    public String ownerName;
    public PlaylistType type = PlaylistType.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> tracks = new ArrayList<>();
    /**
     * -1 means no current track; previous and advance treat it as position -1, so advance goes to
     * the first track in playing order and previous to the last.
     */
    private int currentIndex = -1;
    /** The track indexes in shuffled order, once shuffle is on. */
    private final List<Integer> sequence = new ArrayList<>();

    /** A playlist is expandable when one of its tracks is a podcast feed. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        // Enum valueOf throws IllegalArgumentException for a string that names no TrackType, so
        // every entry of the types array must be a TrackType name; the loop stops at the first
        // PODCAST_FEED.
        for (String type : context.getResources().getStringArray(typesResId)) {
            if (AudioItem.TrackType.valueOf(type) == AudioItem.TrackType.PODCAST_FEED) {
                return true;
            }
        }
        return false;
    }

    /** Called before a screen syncs with the service; playlists share no state to reset. */
    public static void reset() {
    }

    public int size() {
        return tracks.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < tracks.size();
    }

    /** The track at the index, or null for an invalid index. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    public String uriAt(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    /** The index of the current track, or -1. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Stores the index without checking it; an index outside the list makes getCurrentItem
        // return null and isCurrentIndex false, and an existing shuffled sequence is not remade
        // around it.
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /**
     * The current track's place in the playing order: the shuffled sequence with shuffle on, made
     * here for a playlist built, read or switched to SHUFFLE without one, else the list.
     */
    public int getCurrentPosition() {
        // With no tracks shuffle() leaves the sequence empty, so each call on an empty playlist
        // shuffles again and the position comes out -1.
        if (shuffleMode == ShuffleMode.SHUFFLE && sequence.isEmpty()) {
            shuffle();
        }
        // Example: sequence [2, 0, 3, 1] with current index 3 gives position 2; in sequential
        // order the position is the index itself.
        return (shuffleMode == ShuffleMode.SEQUENTIAL) ? currentIndex : sequence.indexOf(currentIndex);
    }

    /** The index of the track at the place in the playing order. */
    public int indexAt(int position) {
        // With shuffle on this needs the sequence that getCurrentPosition fills, which is why
        // previous and advance call it first; a position outside 0..size-1 then throws
        // IndexOutOfBoundsException, while in sequential order the position is returned unchecked.
        return (shuffleMode == ShuffleMode.SEQUENTIAL) ? position : sequence.get(position);
    }

    /** Moves the current track back one in the playing order, from the first to the last. */
    public void previous() {
        if (!tracks.isEmpty()) {
            int position = getCurrentPosition();
            // Example with 4 tracks: position 2 gives index at position 1, and position 0 (or -1
            // for no current track) falls back to size, so the new position is 4 - 1 = 3, the
            // last.
            currentIndex = indexAt(((position > 0) ? position : tracks.size()) - 1);
        }
    }

    /** Moves the current track on one in the playing order, from the last to the first. */
    public void advance(AdvanceMode advanceMode) {
        if (!tracks.isEmpty()) {
            // Example with 4 tracks: position 3 gives (3 + 1) % 4 = 0, back to the first; position
            // -1 gives 0.
            currentIndex = indexAt((getCurrentPosition() + 1) % tracks.size());
        }
    }

    /** Makes a new shuffled sequence that starts at the current track (or the first); the tracks keep their order. */
    public void shuffle() {
        // Clearing first makes every call a fresh shuffle with exactly one entry per track index.
        sequence.clear();
        for (int i = 0; i < tracks.size(); i++) {
            sequence.add(i);
        }
        Collections.shuffle(sequence);
        // With no current track index 0 is moved to the front; e.g. current 2 and shuffled [3, 0,
        // 2, 1] swaps places 0 and 2 to [2, 0, 3, 1]. With no tracks isValidIndex(0) fails and the
        // sequence stays empty.
        if (isValidIndex(Math.max(currentIndex, 0))) {
            Collections.swap(sequence, 0, sequence.indexOf(Math.max(currentIndex, 0)));
        }
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < tracks.size(); i++) {
            // AudioItem.matches decides equality, so when several tracks match the first one wins.
            if (tracks.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < tracks.size(); i++) {
            // Objects.equals lets a null uri match a track whose uri is null.
            if (Objects.equals(tracks.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist with the same tracks, whatever their order and current track. */
    public boolean isSameAs(Playlist other) {
        // Ids are compared with Objects.equals, so two playlists with null ids pass this step.
        if (other == null || !Objects.equals(id, other.id) || other.size() != size()) {
            return false;
        }
        // Only the presence of each of this playlist's tracks somewhere in the other is checked,
        // through AudioItem.matches.
        for (AudioItem item : tracks) {
            if (other.indexOf(item) == -1) {
                return false;
            }
        }
        return true;
    }

    /** The same tracks in the same order, with the same shuffled sequence. */
    public boolean matches(Playlist other) {
        // The sequences are compared as lists, so a playlist whose sequence is not made yet
        // differs from a shuffled copy with equal tracks, while two sequential playlists with
        // empty sequences pass.
        if (!isSameAs(other) || !sequence.equals(other.sequence)) {
            return false;
        }
        // Here tracks are compared index by index, so the same tracks in another order fail.
        for (int i = 0; i < tracks.size(); i++) {
            if (!tracks.get(i).matches(other.getItem(i))) {
                return false;
            }
        }
        return true;
    }

    /** This very playlist object. */
    public boolean isIdentical(Playlist other) {
        return this == other;
    }

    /**
     * Builds playlists. A screen sets the key ("folder/name") and the modes and adds its resource
     * arrays as they are; a manager adds the arrays with addTracks, which reads each podcast feed
     * over HTTP and adds one remote track per item with an enclosure.
     */
    public static class PlaylistExpander {
        /**
         * build() makes the whole key the playlist id and the text before its first '/' the
         * folder.
         */
        public String key;
        public String title;
        public String creator;
        public String info;
        public String annotation;
        public String image;
        public String ownerName;
        public PlaylistType type = PlaylistType.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * Filled by withResources and addTracks in the order added; build() copies them into the
         * playlist.
         */
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Volatile so that cancel() called from another thread is seen by the loops in addTracks
         * and readFeed, which check it on every step.
         */
        private volatile PlaylistFile.LoadState state = PlaylistFile.LoadState.PENDING;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String key, String title) {
            this.key = key;
            this.title = title;
        }

        public PlaylistExpander withResources(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] types = resources.getStringArray(typesResId);
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(AudioItem.TrackType.valueOf(types[i]), files[i], titles[i], descriptions[i]));
            }
            return this;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Does network I/O on the calling thread, which Android refuses on the main thread;
            // non-feed entries are added as given and each feed entry is replaced by the tracks
            // its items yield.
            state = PlaylistFile.LoadState.RUNNING;
            try {
                // Cancellation is checked before each entry, so cancel() stops the loop at the
                // next entry and keeps the tracks gathered so far.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.TrackType trackType = AudioItem.TrackType.valueOf(types[i]);
                    if (trackType == AudioItem.TrackType.PODCAST_FEED) {
                        readFeed(files[i]);
                    } else {
                        tracks.add(new AudioItem(trackType, files[i], titles[i], descriptions[i]));
                    }
                }
                // finish() changes only a RUNNING state, so a cancel during the loop stays
                // CANCELLED instead of turning FINISHED.
                finish(PlaylistFile.LoadState.FINISHED);
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                finish(PlaylistFile.LoadState.FAILED);
            }
            return this;
        }

        private void readFeed(String url) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding makes the parser determine the encoding itself.
                parser.setInput(in, null);
                AudioItem item = null;
                // The cancel check sits in the loop condition, so a cancel ends the read at the
                // next event and the item half read is dropped.
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
                    String name = parser.getName();
                    if (event == XmlPullParser.START_TAG && "item".equals(name)) {
                        item = new AudioItem(AudioItem.TrackType.REMOTE_FILE, null, null, null);
                    } else if (event == XmlPullParser.START_TAG && item != null) {
                        if ("title".equals(name)) {
                            // nextText reads the element's text and moves to its end tag, so the
                            // loop's next event follows that element.
                            item.title = parser.nextText();
                        } else if ("description".equals(name)) {
                            item.description = parser.nextText();
                        } else if ("enclosure".equals(name)) {
                            item.uri = parser.getAttributeValue(null, "url");
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                        // An item without an enclosure url is dropped; e.g. 10 items of which 2
                        // lack an enclosure add 8 tracks.
                        if (item != null && item.uri != null) {
                            tracks.add(item);
                        }
                        item = null;
                    }
                }
            } finally {
                // Runs after the stream is closed, whether reading succeeded or threw.
                connection.disconnect();
            }
        }

        private void finish(PlaylistFile.LoadState endState) {
            // Once cancel() or an end state has replaced RUNNING, a later finish leaves it alone.
            if (state == PlaylistFile.LoadState.RUNNING) {
                state = endState;
            }
        }

        public void cancel() {
            // Only the loops in addTracks and readFeed react to it, at their next step.
            state = PlaylistFile.LoadState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistFile.LoadState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistFile.LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistFile.LoadState.RUNNING;
        }

        /** The playlist, or null when reading a feed failed. */
        public Playlist build() {
            // Only FAILED yields null; a cancelled or never-run expander still builds a playlist
            // with the tracks it holds.
            if (state == PlaylistFile.LoadState.FAILED) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = key;
            // Example: key "music/hits" gives folder "music"; a key without '/' or a null key
            // gives "".
            playlist.folder = (key != null && key.contains("/")) ? key.substring(0, key.indexOf('/')) : "";
            playlist.title = title;
            playlist.creator = creator;
            playlist.info = info;
            playlist.annotation = annotation;
            playlist.image = image;
            playlist.ownerName = ownerName;
            playlist.type = type;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // The playlist gets its own list holding the same AudioItem objects, and no shuffle
            // sequence, which getCurrentPosition makes when needed.
            playlist.tracks.addAll(tracks);
            return playlist;
        }
    }

    /**
     * A playlist file in the app's storage: JSON with a header holding the timestamp (epoch ms)
     * and then the playlist. read() reads the header, so the age can be checked before
     * readPlaylist() makes the playlist from the body.
     */
    public static class PlaylistFile {
        /**
         * A job moves from PENDING to RUNNING and then to one end state; PlaylistExpander uses the
         * same values.
         */
        public enum LoadState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Volatile so a value set on another thread, such as CANCELLED, is seen; finish() only
         * changes it from RUNNING.
         */
        public volatile LoadState state = LoadState.PENDING;
        /**
         * Set only by read(); write() stores the time in the file without setting this field.
         */
        public long timestamp;

        private Playlist playlist;
        /**
         * The whole parsed file, kept by read() for readPlaylist(), which therefore must run after
         * a successful read().
         */
        private JSONObject json;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public void read(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            try (Scanner scanner = new Scanner(context.openFileInput(filename), "UTF-8")) {
                // \A matches only at the start of input, so the first token is the whole file; an
                // empty file has none and is parsed as "", which fails as JSON.
                scanner.useDelimiter("\\A");
                json = new JSONObject(scanner.hasNext() ? scanner.next() : "");
                // A missing header or timestamp throws JSONException, so the read counts as
                // failed.
                timestamp = json.getJSONObject("header").getLong("timestamp");
                finish(LoadState.FINISHED);
            } catch (JSONException e) {
                // The JSON error is rewrapped as IOException so callers catch a single type.
                finish(LoadState.FAILED);
                throw new IOException(e);
            }
        }

        public Playlist readPlaylist(Context context) throws IOException {
            try {
                JSONObject body = json.getJSONObject("playlist");
                Playlist playlist = new Playlist();
                // optString with a null fallback gives null for an absent key; write() leaves out
                // null fields, since JSONObject.put removes a key given null, so null fields come
                // back as null.
                playlist.id = body.optString("id", null);
                playlist.title = body.optString("title", null);
                playlist.creator = body.optString("creator", null);
                playlist.info = body.optString("info", null);
                playlist.annotation = body.optString("annotation", null);
                playlist.image = body.optString("image", null);
                playlist.folder = body.optString("folder", null);
                playlist.ownerName = body.optString("ownerName", null);
                // The enum names and currentIndex are required: a missing key throws
                // JSONException, and a name matching no constant throws IllegalArgumentException
                // from valueOf, which reaches the caller unwrapped.
                playlist.type = PlaylistType.valueOf(body.getString("type"));
                playlist.repeatMode = RepeatMode.valueOf(body.getString("repeatMode"));
                playlist.shuffleMode = ShuffleMode.valueOf(body.getString("shuffleMode"));
                // Restored as stored; playbackState and the shuffle sequence are not in the file,
                // so the playlist starts Stopped and a new sequence is made on first use.
                playlist.currentIndex = body.getInt("currentIndex");
                JSONArray tracks = body.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(AudioItem.TrackType.valueOf(track.getString("type")),
                            track.optString("uri", null), track.optString("title", null), track.optString("description", null));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    playlist.tracks.add(item);
                }
                return playlist;
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        public void write(Context context, String filename) throws IOException {
            // Needs a PlaylistFile made with a playlist; MODE_PRIVATE replaces any earlier file of
            // that name.
            state = LoadState.RUNNING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    // Each track stores its type by enum name, the form readPlaylist parses with
                    // valueOf.
                    tracks.put(new JSONObject().put("type", item.trackType.name()).put("uri", item.uri)
                            .put("title", item.title).put("description", item.description)
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                JSONObject body = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                        .put("creator", playlist.creator).put("info", playlist.info)
                        .put("annotation", playlist.annotation).put("image", playlist.image)
                        .put("folder", playlist.folder).put("ownerName", playlist.ownerName)
                        .put("type", playlist.type.name()).put("repeatMode", playlist.repeatMode.name())
                        .put("shuffleMode", playlist.shuffleMode.name()).put("currentIndex", playlist.currentIndex)
                        .put("tracks", tracks);
                // The header carries the write time, which read() later loads into timestamp for
                // the age check.
                JSONObject header = new JSONObject().put("timestamp", System.currentTimeMillis());
                // The whole document is built in memory and written in one call as UTF-8, the
                // charset read() uses.
                out.write(new JSONObject().put("header", header).put("playlist", body).toString().getBytes("UTF-8"));
                finish(LoadState.FINISHED);
            } catch (JSONException e) {
                finish(LoadState.FAILED);
                throw new IOException(e);
            }
        }

        private void finish(LoadState endState) {
            if (state == LoadState.RUNNING) {
                state = endState;
            }
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }
    }
}
