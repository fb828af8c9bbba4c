/*
 * Loads a saved cache file on a worker thread, parses it into a fresh AudioCacheMap, registers
 * that map with AudioCacheService under the file name, and reports the outcome by local broadcast.
 * The static read is also called directly by AudioCacheUpdater and the tests. It restores only
 * each item's path and downloaded flag, so status and progress come back at their defaults. The
 * answer echoes the file name and the MERGE_AND_DELETE flag so that its receiver can tell which
 * load finished and what to do with the map.
 */
package com.cyrevik.almobasharon;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's cache file of the given name into a new map, registers it under that name and
 * answers LOADED, FILE_NOT_FOUND or ERROR. MERGE_AND_DELETE is passed back as it was given.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result = "LOADED";
        try {
            // putCacheMap is reached only when read returns, so no map is registered for a load
            // that throws.
            AudioCacheService.putCacheMap(fileName, read(this, fileName));
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it has to be caught first to
            // be answered apart from ERROR.
            result = "FILE_NOT_FOUND";
        } catch (IOException | XmlPullParserException e) {
            result = "ERROR";
        }

        // The action ends in the result, for example "...AudioCacheLoader.broadcast.LOADED".
        Intent broadcast = new Intent("com.cyrevik.almobasharon.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        // Defaults to false when the request carried no such extra.
        broadcast.putExtra("com.cyrevik.almobasharon.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.cyrevik.almobasharon.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Reads a map written by {@link AudioCacheSaver#write}.
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException, XmlPullParserException {
        AudioCacheMap cacheMap = new AudioCacheMap(null);
        try (InputStream in = context.openFileInput(fileName)) {
            XmlPullParser xml = Xml.newPullParser();
            xml.setInput(in, "UTF-8");
            for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
                if (event == XmlPullParser.START_TAG && "item".equals(xml.getName())) {
                    String fromUri = xml.getAttributeValue(null, "uri");
                    cacheMap.setPath(fromUri, xml.getAttributeValue(null, "path"));
                    // A missing or other downloaded value parses as false.
                    cacheMap.setDownloaded(fromUri, Boolean.parseBoolean(xml.getAttributeValue(null, "downloaded")));
                }
            }
        }
        return cacheMap;
    }
}
