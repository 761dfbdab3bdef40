/*
 * Holds an ordered track list, a current index and the repeat and shuffle modes; step() moves the
 * current index along either list order or the shuffled order. PlaylistLoader turns a playlist
 * into a JSON file in app-private storage and back, and PlaylistExpander builds tracks from
 * parallel resource arrays. Both helpers share a small state machine: PENDING, then RUNNING, then
 * DONE or FAILED, with CANCELLED sticky once set from any thread. copyTo moves every field into a
 * fresh Playlist, which is how an expander becomes a plain playlist.
 */
package com.mivorio.dev452380.app450696;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks, with the current track and the play modes. Rows show the items in
 * list order; in SHUFFLE mode next and previous follow the order made by shuffle().
 */
public class Playlist {
    /**
     * step() only tests for OFF; ONE_TRACK and ALL_TRACKS both wrap at the ends there.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistType { AUTOMATIC }

    public enum AdvanceReason { MANUAL }

    /**
     * One generator shared by every playlist's shuffle().
     */
    private static final Random RANDOM = new Random();

    /** "AudioNNNNN/playlist_K"; also the default asset folder. */
    public String id;
    public String title;
    /** Asset folder: an asset item opens at folder + "/" + uri. */
    public String folder;
    /** Class name of the screen that owns the playlist. */
    public String ownerClassName;
    public PlaylistType type = PlaylistType.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** The service's state, copied in by the screens so rows show it at once. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /** Metadata the managers carry from a seed playlist to the expanded one. */
    public String artist, album, year, artwork, genre, imageUrl, description, category, author, baseUrl;
    public String[] files, titles, descriptions, trackTypes;
    public boolean autoPlay, continuousPlay;

    /**
     * The tracks in list order; row positions, currentIndex and the entries of order are all
     * indexes into it.
     */
    final List<AudioItem> items = new ArrayList<>();
    /** Play order made by shuffle(): item indexes, the current track first. Null until shuffled. */
    int[] order;
    /**
     * -1 means no current track; setCurrentIndex and step keep it a valid index or -1.
     */
    private int currentIndex = -1;

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        // An out-of-range index gives null rather than an exception.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** An index outside the list selects nothing (-1). */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        // The -1 guard keeps isCurrentIndex(-1) false even when nothing is current.
        return index != -1 && index == currentIndex;
    }

    public boolean isPlayable(int index) {
        return isValidIndex(index);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Compares by isSameTrack, and the first match wins when a track appears twice.
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri never matches, so it always gives -1.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in play order. At the end, OFF stays on the last track and returns
     * false; ONE_TRACK and ALL_TRACKS wrap to the first (a manual move leaves the repeated track).
     */
    public boolean advance(AdvanceReason reason) {
        return step(1);
    }

    /** Moves to the previous track in play order; at the start OFF stays, the others wrap. */
    public boolean previous() {
        return step(-1);
    }

    private boolean step(int delta) {
        // An empty list never moves, and the current index is left unchanged.
        int n = items.size();
        if (n == 0) {
            return false;
        }
        int[] playOrder = playOrder();
        int position = -1;
        // Play order is a permutation of the item indexes, so at most one slot matches.
        for (int i = 0; i < n; i++) {
            if (playOrder[i] == currentIndex) {
                position = i;
            }
        }
        // With nothing current, either direction selects the first track in play order; previous()
        // does not start from the last.
        if (position == -1) {
            currentIndex = playOrder[0];
            return true;
        }
        position += delta;
        // Worked example with n=3 and the current track at position 2: advance makes position 3;
        // OFF returns false and stays, while the repeat modes give (3+3)%3=0. previous() from
        // position 0 gives (-1+3)%3=2.
        if (position < 0 || position >= n) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = (position + n) % n;
        }
        currentIndex = playOrder[position];
        return true;
    }

    private int[] playOrder() {
        // A shuffle whose length no longer matches the list, because items were added after it, is
        // ignored and list order is used until the next shuffle(). SEQUENTIAL keeps order, so
        // switching back to SHUFFLE reuses it.
        if (shuffleMode == ShuffleMode.SHUFFLE && order != null && order.length == items.size()) {
            return order;
        }
        // A fresh identity order, 0..n-1, is built on every call.
        int[] sequential = new int[items.size()];
        for (int i = 0; i < sequential.length; i++) {
            sequential[i] = i;
        }
        return sequential;
    }

    /** Makes a new random play order that starts with the current track, which stays current. */
    public void shuffle() {
        int n = items.size();
        order = new int[n];
        for (int i = 0; i < n; i++) {
            // Inside-out Fisher–Yates: value i goes to a random slot j≤i and the value that was
            // there moves to slot i. For example, with n=2 and j=0 at i=1, [0] becomes [1,0].
            int j = RANDOM.nextInt(i + 1);
            order[i] = order[j];
            order[j] = i;
        }
        // Moves the current track to the front so play continues through the new order from it;
        // with currentIndex -1 nothing matches and the order stays fully random.
        for (int i = 0; i < n; i++) {
            if (order[i] == currentIndex) {
                order[i] = order[0];
                order[0] = currentIndex;
            }
        }
    }

    /** Same playlist: the same id. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** Nothing to set up before isEqualTo; kept as the screens' hook. */
    public static void prepare() {
    }

    /** Equal: a Playlist with the same id and the same tracks in the same list order. */
    public boolean isEqualTo(Object o) {
        if (this == o) {
            return true;
        }
        // Goes through isSamePlaylist, so two distinct playlists with null ids are never equal;
        // only the same object is.
        if (!(o instanceof Playlist) || !isSamePlaylist((Playlist) o) || ((Playlist) o).size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameTrack(((Playlist) o).items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** The other list shares this one's play order: it is the same object, so shuffling it again is not needed. */
    public boolean hasSameOrder(Playlist other) {
        return other == this;
    }

    /**
     * A list with a remote file or live stream goes through the screen's playlist manager (saved
     * file, or EXPAND); a list of assets only is built at once.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources r = context.getResources();
        String[] types = r.getStringArray(typesRes);
        // Only the pairs both arrays have are checked; extra entries in the longer array are
        // ignored, and empty arrays give false.
        int count = Math.min(types.length, r.getStringArray(filesRes).length);
        for (int i = 0; i < count; i++) {
            if (AudioItem.TrackType.parse(types[i]) != AudioItem.TrackType.ASSET) {
                return true;
            }
        }
        return false;
    }

    void copyTo(Playlist p) {
        p.id = id;
        p.title = title;
        p.folder = folder;
        p.ownerClassName = ownerClassName;
        p.type = type;
        p.shuffleMode = shuffleMode;
        p.repeatMode = repeatMode;
        p.artist = artist;
        p.album = album;
        p.year = year;
        p.artwork = artwork;
        p.genre = genre;
        p.imageUrl = imageUrl;
        p.description = description;
        p.category = category;
        p.author = author;
        p.baseUrl = baseUrl;
        p.files = files;
        p.titles = titles;
        p.descriptions = descriptions;
        p.trackTypes = trackTypes;
        p.autoPlay = autoPlay;
        p.continuousPlay = continuousPlay;
        // Appends to p's list, so p must start empty for currentIndex to line up. The AudioItem
        // objects and the string arrays are shared, not copied.
        p.items.addAll(items);
        // Sharing the array is harmless to shuffle(), which always allocates a new one before
        // filling it.
        p.order = order;
        p.currentIndex = currentIndex;
    }

    /** Reads and writes a playlist file (JSON) in the app's private files. */
    public static class PlaylistLoader {
        public enum FileState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** Set to CANCELLED from another thread to stop a load or save. */
        public volatile FileState state = FileState.PENDING;
        /** When the loaded file was saved (ms). */
        public long timestamp;
        private final Playlist playlist;
        /**
         * Set only by a successful load(), and read by getPlaylist(), which needs that load first.
         */
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == FileState.PENDING;
        }

        public boolean isRunning() {
            return state == FileState.RUNNING;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == FileState.FAILED;
        }

        private boolean begin() {
            // A loader cancelled before it starts does nothing and returns normally, so callers
            // see cancellation through isCancelled() rather than an exception.
            if (state == FileState.CANCELLED) {
                return false;
            }
            state = FileState.RUNNING;
            return true;
        }

        private void end(FileState result) {
            // CANCELLED is never overwritten, so a cancel that arrives during a run still reads as
            // cancelled afterwards.
            if (state != FileState.CANCELLED) {
                state = result;
            }
        }

        /** A missing file throws FileNotFoundException. */
        public void load(Context context, String filename) throws IOException {
            if (!begin()) {
                return;
            }
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Cancellation is checked between 8 KB chunks, so a long read can stop part way.
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
                // A cancelled load returns quietly without parsing: no exception, json unchanged,
                // state still CANCELLED.
                if (isCancelled()) {
                    return;
                }
                // Decoded as UTF-8, the encoding save() writes.
                json = new JSONObject(bytes.toString("UTF-8"));
                // getLong throws JSONException when the key is missing, so a file without a
                // timestamp ends as FAILED.
                timestamp = json.getLong("timestamp");
                end(FileState.DONE);
            } catch (JSONException e) {
                // Parse errors are wrapped so callers only handle IOException; the state is set
                // before rethrowing.
                end(FileState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                end(FileState.FAILED);
                throw e;
            }
        }

        /** The playlist read by load(). */
        public Playlist getPlaylist(Context context) {
            Playlist p = new Playlist();
            p.id = json.optString("id", null);
            p.title = json.optString("title", null);
            p.folder = json.optString("folder", null);
            p.ownerClassName = json.optString("ownerClassName", null);
            // A missing key falls back to the default, but an unknown name makes valueOf throw
            // IllegalArgumentException.
            p.type = PlaylistType.valueOf(json.optString("type", PlaylistType.AUTOMATIC.name()));
            p.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            p.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            JSONArray items = json.optJSONArray("items");
            for (int i = 0; items != null && i < items.length(); i++) {
                // Each item's "type" must hold a TrackType constant name as save() writes it;
                // valueOf throws on anything else.
                JSONObject o = items.optJSONObject(i);
                AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
                        o.optString("description", null), AudioItem.TrackType.valueOf(o.optString("type")));
                item.artist = o.optString("artist", null);
                item.album = o.optString("album", null);
                item.year = o.optString("year", null);
                p.items.add(item);
            }
            // Read back exactly as saved; playOrder() ignores it if its length differs from the
            // loaded items.
            JSONArray order = json.optJSONArray("order");
            if (order != null) {
                p.order = new int[order.length()];
                for (int i = 0; i < p.order.length; i++) {
                    p.order[i] = order.optInt(i);
                }
            }
            // Set after the items are added, so the index is checked against the loaded list; an
            // out-of-range value becomes -1.
            p.setCurrentIndex(json.optInt("currentIndex", -1));
            return p;
        }

        /** Writes the playlist given to the constructor, with the time it was saved. */
        public void save(Context context, String filename) throws IOException {
            if (!begin()) {
                return;
            }
            try {
                JSONObject o = new JSONObject();
                // Written first because load() requires it.
                o.put("timestamp", System.currentTimeMillis());
                // In org.json a null value removes the key, so null fields are left out and read
                // back as null through the optString defaults.
                o.put("id", playlist.id);
                o.put("title", playlist.title);
                o.put("folder", playlist.folder);
                o.put("ownerClassName", playlist.ownerClassName);
                o.put("type", playlist.type.name());
                o.put("shuffleMode", playlist.shuffleMode.name());
                o.put("repeatMode", playlist.repeatMode.name());
                o.put("currentIndex", playlist.currentIndex);
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year).put("type", item.type.name()));
                }
                o.put("items", items);
                if (playlist.order != null) {
                    JSONArray order = new JSONArray();
                    for (int index : playlist.order) {
                        order.put(index);
                    }
                    o.put("order", order);
                }
                // Checked after building the JSON but before opening the file, so a cancelled save
                // leaves any existing file as it was.
                if (isCancelled()) {
                    return;
                }
                // MODE_PRIVATE replaces an existing file of the same name.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(o.toString().getBytes("UTF-8"));
                }
                end(FileState.DONE);
            } catch (JSONException e) {
                end(FileState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                end(FileState.FAILED);
                throw e;
            }
        }
    }

    /**
     * Builds a playlist: the screens make a seed (key, modes, owner) or a whole list from their
     * resource arrays; the managers fill a seed's id and title with the tracks of the arrays.
     */
    public static class PlaylistExpander extends Playlist {
        /** Becomes the playlist's id (and so its default folder). */
        public String key;
        /**
         * Tracks its own progress, separate from any loader; it uses the same FileState values.
         */
        private volatile PlaylistLoader.FileState state = PlaylistLoader.FileState.PENDING;

        /**
         * The context is not used; id and title stay null until set directly or through key.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander setResources(Context context, int files, int titles, int descs, int types) {
            Resources r = context.getResources();
            return expand(r.getStringArray(files), r.getStringArray(titles), r.getStringArray(descs),
                    r.getStringArray(types));
        }

        /** Appends one track per entry of the four parallel arrays. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descs, String[] types) {
            // A cancelled expander adds nothing and returns itself unchanged.
            if (state == PlaylistLoader.FileState.CANCELLED) {
                return this;
            }
            state = PlaylistLoader.FileState.RUNNING;
            // titles, descs and types need at least files.length entries, or indexing throws
            // ArrayIndexOutOfBoundsException. Each call appends, so expanding twice lists the
            // tracks twice.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                items.add(new AudioItem(files[i], titles[i], descs[i], AudioItem.TrackType.parse(types[i])));
            }
            // DONE is set only when the loop was not cancelled part way.
            if (!isCancelled()) {
                state = PlaylistLoader.FileState.DONE;
            }
            return this;
        }

        /**
         * For example, key "Audio00007/playlist_1" with folder unset gives that value as both id
         * and folder, so asset "a.mp3" opens at "Audio00007/playlist_1/a.mp3".
         */
        public Playlist build() {
            Playlist p = new Playlist();
            copyTo(p);
            // key wins over an id given to the constructor.
            if (key != null) {
                p.id = key;
            }
            if (p.folder == null) {
                p.folder = p.id;
            }
            return p;
        }

        public void cancel() {
            // May be called from any thread; the volatile state is seen by the expand loop at its
            // next check.
            state = PlaylistLoader.FileState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.FileState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.FileState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.FileState.RUNNING;
        }
    }
}
