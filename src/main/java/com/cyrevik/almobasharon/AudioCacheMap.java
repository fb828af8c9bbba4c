package com.cyrevik.almobasharon;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cached items by their source URI. A helper service may read it on its own thread while the
 * service changes it. The setters create an item that is absent.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String fromUri, String toPath, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    AudioCacheControl.StatusListener statusListener;
    DeleteListener deleteListener;
    /**
     * ConcurrentHashMap rejects null keys, so a null URI throws from every getter and setter.
     */
    final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    private CacheItem item(String fromUri) {
        return items.computeIfAbsent(fromUri, uri -> new CacheItem());
    }

    public boolean hasItem(String fromUri) {
        return items.containsKey(fromUri);
    }

    public CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        // The fallback item is not stored, so changes made to it are lost. An unknown URI reads as
        // path "" and not downloaded.
        return item != null ? item : CacheItem.empty();
    }

    public boolean isDownloaded(String fromUri) {
        return getItem(fromUri).downloaded;
    }

    public void setDownloaded(String fromUri, boolean downloaded) {
        item(fromUri).downloaded = downloaded;
    }

    public String getPath(String fromUri) {
        return getItem(fromUri).path;
    }

    public void setPath(String fromUri, String toPath) {
        item(fromUri).path = toPath;
    }

    public void setProgress(String fromUri, int progress) {
        item(fromUri).progress = progress;
    }

    public void setStatus(String fromUri, CacheItem.Status status) {
        item(fromUri).status = status;

        // The listener is read once so that a clear from another thread can't turn it null between
        // the check and the call.
        AudioCacheControl.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(fromUri, status);
        }
    }

    /**
     * @return the download folder, on external storage
     */
    public String getFolder() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
    }

    /**
     * @return a path in the download folder for the file downloaded from the URI
     */
    public String makePath(String fromUri) {
        String name = Uri.parse(fromUri).getLastPathSegment();
        // For a URI ending in /x.mp3 the name is the hex of the URI's hash code plus "_x.mp3".
        // With no path segment, the name is the hex alone. Slashes are replaced so the name stays
        // one file.
        return new File(getFolder(), Integer.toHexString(fromUri.hashCode())
                + (name != null ? "_" + name.replace('/', '_') : "")).getPath();
    }

    /**
     * Folds the other map's items into this one; where both hold a URI, the other map's item
     * replaces this one's.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Afterwards the item objects are shared with the other map, not copied.
        items.putAll(other.items);
    }
}
