/*
 * Keeps per-URI cache records in an access-ordered LinkedHashMap, so each get or put moves a URI
 * to the most recent end. When a put makes the map exceed maxEntries, the eldest record is
 * evicted, its file is deleted and deleteCallback is told. Most methods synchronize on the map
 * object, and status changes reach statusListener outside that lock. Files inside getDirectory are
 * stored by bare name and turned back into absolute paths by resolve. write and read convert the
 * index to JSON and back.
 */
package com.mivorio.dev452380.app450696;

import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache index: one CacheItem per track URI. It holds at most maxEntries items; the least
 * recently used one goes first, with its file.
 */
public class AudioCacheMap {
	public interface DeleteCallback {
		void onDeleteResult(String uri, String path, boolean deleted);
	}

	/**
	 * With maxEntries 0, any item put into it is evicted right after the put because size 1 is
	 * greater than 0, so this map stays empty.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	public StatusListener statusListener;
	public DeleteCallback deleteCallback;

	private final Map<String, CacheItem> items;

	public AudioCacheMap(final int maxEntries, DeleteCallback deleteCallback) {
		this.deleteCallback = deleteCallback;
		// Capacity 16 and load factor 0.75 are the HashMap defaults. true selects access order
		// instead of insertion order, which makes the eldest entry the least recently used one.
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				// Called after each put and removes at most one entry per call. Example with
				// maxEntries 2 holding A then B: putting C makes the size 3, so A is removed and
				// its file deleted, leaving B and C.
				if (size() <= maxEntries) {
					return false;
				}
				final String fileName = eldest.getValue().fileName;
				if (fileName != null && !fileName.isEmpty()) {
					final String path = resolve(fileName);
					// The delete result is only passed to the callback; the entry is removed
					// whether or not the file went away.
					final boolean deleted = new File(path).delete();
					final DeleteCallback callback = AudioCacheMap.this.deleteCallback;
					if (callback != null) {
						callback.onDeleteResult(eldest.getKey(), path, deleted);
					}
				}
				return true;
			}
		};
	}

	/**
	 * Creates and stores an empty CacheItem for an unknown URI, so any setter call on an unseen
	 * URI adds it and may evict the eldest item. Callers hold the map's lock, except read, whose
	 * map is not yet shared.
	 */
	private CacheItem entry(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	public void setStatus(String uri, CacheItem.CacheState status) {
		setProgressAndStatus(uri, -1, status);
	}

	/** A negative progress leaves the progress as it is. */
	public void setProgressAndStatus(String uri, int progress, CacheItem.CacheState status) {
		final boolean changed;
		synchronized (this) {
			// Checked before entry adds the URI, so a URI seen for the first time always counts as
			// changed.
			final boolean known = items.containsKey(uri);
			final CacheItem item = entry(uri);
			changed = !known || item.state != status;
			item.state = status;
			if (progress >= 0) {
				item.progress = progress;
			}
		}
		// Read once into a local and called after the lock is released, so the listener never runs
		// while this map is locked.
		final StatusListener listener = statusListener;
		if (changed && listener != null) {
			listener.onStatusChanged(uri, status);
		}
	}

	public synchronized CacheItem.CacheState getStatus(String uri) {
		final CacheItem item = items.get(uri);
		return item != null ? item.state : CacheItem.CacheState.NONE;
	}

	public synchronized boolean hasFile(String uri) {
		final CacheItem item = items.get(uri);
		return item != null && item.fileName != null && !item.fileName.isEmpty();
	}

	public synchronized String getPath(String uri) {
		// Looks the item up again under the same reentrant lock. An unknown URI or one without a
		// file gives an empty string, never null.
		return hasFile(uri) ? resolve(items.get(uri).fileName) : "";
	}

	/** A path inside the cache directory is kept as the file's name alone. */
	public synchronized void setPath(String uri, String path) {
		final File file = new File(path);
		// Example with directory /d: path /d/a.mp3 is stored as a.mp3 and path /e/a.mp3 is kept
		// whole; resolve later turns a.mp3 back into /d/a.mp3.
		entry(uri).fileName = getDirectory().equals(file.getParent()) ? file.getName() : path;
	}

	public String getDirectory() {
		// Uses the external files directory when the platform returns one and falls back to
		// audio_cache under the internal files directory when it returns null.
		final File external = AudioCacheService.appContext.getExternalFilesDir("audio_cache");
		return (external != null ? external : new File(AudioCacheService.appContext.getFilesDir(), "audio_cache")).getAbsolutePath();
	}

	/** A file in the cache directory named after the URI, its hash keeping two URIs apart. */
	public String makeTempPath(String uri) {
		// Example: a hashCode of 255 gives the prefix ff_, and a negative hash gives eight hex
		// digits because toHexString prints the two's complement.
		final String name = Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
		return new File(getDirectory(), name).getAbsolutePath();
	}

	String resolve(String fileName) {
		// Absolute names, which setPath keeps for files outside the directory, are returned
		// unchanged.
		return new File(fileName).isAbsolute() ? fileName : new File(getDirectory(), fileName).getAbsolutePath();
	}

	public synchronized void setCached(String uri, boolean cached) {
		entry(uri).pinned = cached;
	}

	public synchronized boolean contains(String uri) {
		return items.containsKey(uri);
	}

	public synchronized String getFileName(String uri) {
		final CacheItem item = items.get(uri);
		return item != null && item.fileName != null ? item.fileName : "";
	}

	public synchronized void setProgress(String uri, int progress) {
		entry(uri).progress = progress;
	}

	public synchronized CacheItem getItem(String uri) {
		final CacheItem item = items.get(uri);
		// Unlike the setters, this does not add an unknown URI to the map.
		return item != null ? item : CacheItem.empty();
	}

	/** Copies the other map's items into this one; they replace items of the same URI. */
	public void merge(AudioCacheMap other) {
		final Map<String, CacheItem> copy;
		synchronized (other) {
			// The other map is copied under its own lock, and that lock is released before this
			// map's lock is taken, so the two locks are never held together.
			copy = new LinkedHashMap<>(other.items);
		}
		synchronized (this) {
			// putAll puts the entries one by one, so each merged URI becomes most recent, and each
			// put can evict this map's eldest item and delete its file.
			items.putAll(copy);
		}
	}

	/** Writes the index as JSON: {uri: {"file", "pinned", "state", "progress"}}. */
	synchronized void write(OutputStream out) throws IOException {
		try {
			final JSONObject json = new JSONObject();
			// Iterating entrySet does not change the access order.
			for (Map.Entry<String, CacheItem> e : items.entrySet()) {
				final CacheItem item = e.getValue();
				// JSONObject.put with a null value leaves the key out, so an item without a file
				// is written with no file key; read maps a missing key back to null.
				json.put(e.getKey(), new JSONObject().put("file", item.fileName).put("pinned", item.pinned)
						.put("state", item.state.name()).put("progress", item.progress));
			}
			out.write(json.toString().getBytes(StandardCharsets.UTF_8));
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	static AudioCacheMap read(InputStream in) throws IOException {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final byte[] buffer = new byte[8192];
		// Reads to the end of the stream and never closes it, so the caller keeps ownership of the
		// stream.
		for (int count; (count = in.read(buffer)) != -1; ) {
			bytes.write(buffer, 0, count);
		}
		// Items are added in JSON key order. If there are more than defaultCacheSize of them, the
		// eldest are evicted and their files deleted during the read, and no callback is told.
		final AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
		try {
			final JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
			for (Iterator<String> uris = json.keys(); uris.hasNext(); ) {
				final String uri = uris.next();
				final JSONObject o = json.getJSONObject(uri);
				final CacheItem item = map.entry(uri);
				item.fileName = o.has("file") ? o.getString("file") : null;
				item.pinned = o.getBoolean("pinned");
				item.state = CacheItem.CacheState.valueOf(o.getString("state"));
				item.progress = o.getInt("progress");
			}
		} catch (JSONException | IllegalArgumentException e) {
			// An empty or malformed file, a missing pinned, state or progress key, or a state name
			// that is not a CacheState constant all surface here as IOException.
			throw new IOException(e);
		}
		return map;
	}
}
