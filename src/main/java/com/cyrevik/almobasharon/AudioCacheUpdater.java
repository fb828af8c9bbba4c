/*
 * Records a finished download in the file of a cache map that is not the current one, on a worker
 * thread kept in the foreground through AudioCacheSaver.startForeground. It uses the map
 * registered under the file name if there is one, otherwise reads the file, otherwise starts
 * empty, then sets the item for KEY and writes the whole map back. Files that
 * AudioCacheService.isNotFound reports, such as one merged away, are left untouched.
 */
package com.cyrevik.almobasharon;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Records a download in the cache file of a map that is no longer the current one, and answers
 * SAVED, CANCELLED when that file was merged away, or ERROR; each answer carries the request's
 * extras.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheSaver.startForeground(this);

        String fileName = intent.getStringExtra("com.cyrevik.almobasharon.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.cyrevik.almobasharon.extra.KEY");
        String result = "SAVED";
        // Checked first so that a merged and deleted file is never created again by this write.
        if (AudioCacheService.isNotFound(this, fileName)) {
            result = "CANCELLED";
        } else {
            try {
                // The registered map is preferred so that the items it holds in memory are written
                // along with this one.
                AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
                if (cacheMap == null) {
                    // A missing file is not an error here; the item becomes the first entry of a
                    // new file.
                    cacheMap = getFileStreamPath(fileName).exists()
                            ? AudioCacheLoader.read(this, fileName)
                            : new AudioCacheMap(null);
                }
                cacheMap.setPath(key, intent.getStringExtra("com.cyrevik.almobasharon.extra.PATH"));
                cacheMap.setDownloaded(key, true);
                // Rewrites the whole file rather than appending one item.
                AudioCacheSaver.write(this, fileName, cacheMap);
            } catch (IOException | XmlPullParserException e) {
                result = "ERROR";
            }
        }

        Intent broadcast = new Intent("com.cyrevik.almobasharon.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every request extra, including KEY and PATH, so the receiver can match the answer
        // to its request.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
