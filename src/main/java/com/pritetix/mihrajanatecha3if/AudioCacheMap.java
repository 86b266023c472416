/*
 * Keeps one CacheItem per uri, in insertion order. Reads through getItem never add an entry and
 * fall back to CacheItem.empty() instead, while every setter goes through entry() and so creates
 * one. setStatus calls the single registered listener only when the state really changes. toJson
 * and fromJson give the stored form, and writeToParcel and CREATOR reuse it as one JSON string, so
 * a parcel round trip keeps every field that toJson writes.
 */
package com.pritetix.mihrajanatecha3if;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The download cache as a map from uri to CacheItem. The setters create an entry for a uri they
 * do not know yet. Files go to a folder of the app's cache storage. It travels in intents as a
 * Parcelable and is stored as JSON.
 */
public class AudioCacheMap implements CacheAccessor, Parcelable {

    /** A shared empty cache, to be replaced by a map of one's own. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * LinkedHashMap keeps insertion order, so toJson writes entries, and getUriForPath scans them,
     * in the order their uris were first set.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    /**
     * At most one listener; while it is null, status changes go unreported.
     */
    private Listener listener;

    public AudioCacheMap() {
    }

    /**
     * Get-or-create: a missing uri gets a fresh CacheItem stored under it, so the item returned is
     * always the live map value and changes to it persist.
     */
    private CacheItem entry(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    @Override
    public boolean contains(String fromUri) {
        // Checks only the key, so an entry made by any setter counts, whatever its state.
        return items.containsKey(fromUri);
    }

    @Override
    public boolean isDownloaded(String fromUri) {
        // An unknown uri answers from CacheItem.empty(), and no entry is added.
        return getItem(fromUri).downloaded;
    }

    @Override
    public CacheItem.CacheState getStatus(String fromUri) {
        return getItem(fromUri).state;
    }

    @Override
    public String getPath(String fromUri) {
        return getItem(fromUri).path;
    }

    @Override
    public String getUriForPath(String path) {
        // Linear scan in which the first entry whose path equals the argument wins; a null path
        // matches nothing and yields null.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (path != null && path.equals(entry.getValue().path)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /** A new file path in the cache folder, keeping the uri's file extension. */
    @Override
    public String createPath(String fromUri) {
        // Takes the text after the last '/', or the whole uri when there is none; for example,
        // .../song.mp3 gives the name song.mp3, the extension .mp3 and a file named <random
        // UUID>.mp3.
        String name = fromUri.substring(fromUri.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        // Anything but letters, digits and dots is dropped, so song.mp3?v=2 yields .mp3v2; a name
        // with no dot gets no extension.
        String extension = dot < 0 ? "" : name.substring(dot).replaceAll("[^A-Za-z0-9.]", "");
        // The random UUID name keeps two uris that share a file name from getting the same path.
        return new File(getCacheDirectory(), UUID.randomUUID() + extension).getPath();
    }

    @Override
    public String getCacheDirectory() {
        return new File(AndromoApplication.getContext().getCacheDir(), "audio").getPath();
    }

    @Override
    public CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        // Unlike entry(), this lookup never inserts, so changes made to a returned fallback are
        // not stored in the map.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public void setPath(String fromUrl, String path) {
        entry(fromUrl).path = path;
    }

    @Override
    public void setDownloaded(String fromUri, boolean downloaded) {
        entry(fromUri).downloaded = downloaded;
    }

    @Override
    public void setDownloadSize(String fromUri, int downloadSize) {
        entry(fromUri).downloadSize = downloadSize;
    }

    @Override
    public void setStatus(String fromUri, CacheItem.CacheState status) {
        // entry() runs first, so setting a status on an unknown uri adds that uri.
        CacheItem item = entry(fromUri);
        // An equal state skips both the write and the callback, so the listener, called on the
        // caller's thread, sees only real transitions.
        if (item.state != status) {
            item.state = status;
            if (listener != null) {
                listener.onStatusChanged(fromUri, status);
            }
        }
    }

    @Override
    public void setDownloadSizeAndStatus(String fromUri, int downloadSize, CacheItem.CacheState status) {
        // The size is stored before setStatus, so a listener called back already sees it.
        setDownloadSize(fromUri, downloadSize);
        setStatus(fromUri, status);
    }

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // The state is stored by its name(). A null path makes JSONObject.put drop the key,
            // which fromJson reads back with optString.
            json.put(entry.getKey(), new JSONObject().put("state", item.state.name()).put("pinned", item.pinned)
                    .put("downloaded", item.downloaded).put("path", item.path)
                    .put("downloadSize", item.downloadSize).put("position", item.position));
        }
        return json;
    }

    static AudioCacheMap fromJson(JSONObject json) throws JSONException {
        AudioCacheMap map = new AudioCacheMap();
        // The listener is not part of the JSON, so a loaded or unparceled map starts without one.
        for (Iterator<String> uris = json.keys(); uris.hasNext(); ) {
            String uri = uris.next();
            JSONObject entry = json.getJSONObject(uri);
            CacheItem item = map.entry(uri);
            // valueOf throws IllegalArgumentException on an unknown state name, and getBoolean and
            // getInt throw JSONException on a missing key, so every field but path must be
            // present.
            item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
            item.pinned = entry.getBoolean("pinned");
            item.downloaded = entry.getBoolean("downloaded");
            item.path = entry.optString("path", null);
            item.downloadSize = entry.getInt("downloadSize");
            item.position = entry.getInt("position");
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        try {
            // The whole map travels as one JSON string; the checked JSONException is rethrown as
            // IllegalStateException because writeToParcel can't declare it.
            out.writeString(toJson().toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            try {
                // Reads back the single string that writeToParcel wrote.
                return fromJson(new JSONObject(in.readString()));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
