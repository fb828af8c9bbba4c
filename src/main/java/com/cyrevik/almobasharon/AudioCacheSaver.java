package com.cyrevik.almobasharon;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Xml;

import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Writes the cache map registered under a file name to the app's file of that name and answers
 * SAVED, ERROR when it can't write, or CANCELLED when no map is registered under the name.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Called before any file work, so the foreground deadline is met even when the write is
        // slow.
        startForeground(this);

        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // The map is looked up when the request runs, not when it was sent.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
        String result = "CANCELLED";
        if (cacheMap != null) {
            try {
                write(this, fileName, cacheMap);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }

        Intent broadcast = new Intent("com.cyrevik.almobasharon.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Puts a service started through startForegroundService in the foreground, as Android requires.
     */
    static void startForeground(Service service) {
        // Every caller uses the same id, so the saver and the updater share one notification. The
        // audio_cache channel must already exist.
        service.startForeground(R.id.audio_cache_file_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .build());
    }

    /**
     * Writes the map as XML: one item element for each URI, with its path and whether it is
     * downloaded.
     */
    static void write(Context context, String fileName, AudioCacheMap cacheMap) throws IOException {
        // MODE_PRIVATE replaces the file's former content.
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            XmlSerializer xml = Xml.newSerializer();
            xml.setOutput(out, "UTF-8");
            xml.startDocument("UTF-8", true);
            xml.startTag(null, "cache");
            // Iterating a ConcurrentHashMap never throws on a concurrent change. Items changed
            // meanwhile may or may not be written.
            for (Map.Entry<String, CacheItem> entry : cacheMap.items.entrySet()) {
                xml.startTag(null, "item");
                xml.attribute(null, "uri", entry.getKey());
                // Status and progress are not written, so an item read back is READY with progress
                // 0.
                xml.attribute(null, "path", entry.getValue().path);
                xml.attribute(null, "downloaded", String.valueOf(entry.getValue().downloaded));
                xml.endTag(null, "item");
            }
            xml.endTag(null, "cache");
            xml.endDocument();
        }
    }
}
