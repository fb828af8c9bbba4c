package com.cyrevik.almobasharon;

import android.app.PendingIntent;

/**
 * What the audio cache service offers a bound client.
 */
public interface AudioCacheControl {

    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.Status status);
    }

    boolean hasItem(String fromUri);

    boolean isDownloaded(String fromUri);

    CacheItem getItem(String fromUri);

    String getPath(String fromUri);

    void setDownloaded(String fromUri, boolean downloaded);

    void setProgress(String fromUri, int progress);

    void setStatus(String fromUri, CacheItem.Status status);

    /**
     * With overwrite set, a file already in the cache is fetched again; otherwise it is answered
     * from the cache. While storage is not mounted, download returns false.
     */
    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean download(String fromUri);

    boolean delete(String fromUri);

    /**
     * @param listener told of every status change, or null to stop telling
     */
    void setStatusListener(StatusListener listener);
}
