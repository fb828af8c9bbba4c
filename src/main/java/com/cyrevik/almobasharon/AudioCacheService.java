/*
 * Keeps a map of downloaded audio entries for one named cache file and drives the helper services
 * that download, save, load and update those entries. Requests arrive through onStartCommand or
 * the AudioCacheControl methods of a bound client. They start the FileDownloader, AudioCacheSaver,
 * AudioCacheLoader or AudioCacheUpdater services with intents. Four local broadcast receivers take
 * those services' replies, update the current map, and re-announce the results as this service's
 * own BROADCAST_* intents. The static cacheMaps registry shares maps by base file name between the
 * service and its helpers. Saves and loads are serialized through savingFileName, loadingFileName
 * and pendingFileName, and a running download count keeps the service in the foreground until it
 * reaches zero.
 */
package com.cyrevik.almobasharon;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves bound clients through onBind and intent callers through onStartCommand. Its state lives
 * on the instance, except for the static cacheMaps registry and the not-found flags kept in shared
 * preferences.
 */
public class AudioCacheService extends Service implements AudioCacheControl {

    /**
     * Actions accepted by onStartCommand; only SAVE_CACHE, LOAD_CACHE, DOWNLOAD and DELETE do any
     * work there.
     */
    public static final String ACTION_START = "com.cyrevik.almobasharon.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "com.cyrevik.almobasharon.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.cyrevik.almobasharon.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_DOWNLOAD = "com.cyrevik.almobasharon.AudioCache.action.DOWNLOAD";
    public static final String ACTION_SET_ITEM = "com.cyrevik.almobasharon.AudioCache.action.SET_ITEM";
    public static final String ACTION_DELETE = "com.cyrevik.almobasharon.AudioCache.action.DELETE";
    /**
     * Actions of the broadcasts this service sends through LocalBroadcastManager; each carries
     * CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_SAVED = "com.cyrevik.almobasharon.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.cyrevik.almobasharon.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_DOWNLOADING = "com.cyrevik.almobasharon.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.cyrevik.almobasharon.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.cyrevik.almobasharon.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_DELETED = "com.cyrevik.almobasharon.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_ERROR = "com.cyrevik.almobasharon.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_LOADED = "com.cyrevik.almobasharon.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_STATUS_CHANGE = "com.cyrevik.almobasharon.AudioCache.broadcast.STATUS_CHANGE";

    /**
     * EXTRA_FILENAME carries a cache file base name, while EXTRA_FILE carries a source URI in
     * status and error broadcasts.
     */
    public static final String EXTRA_FILENAME = "com.cyrevik.almobasharon.extra.FILENAME";
    public static final String EXTRA_FILE = "com.cyrevik.almobasharon.extra.FILE";
    public static final String EXTRA_FROM_URI = "com.cyrevik.almobasharon.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.cyrevik.almobasharon.extra.TO_PATH";
    public static final String EXTRA_STATUS = "com.cyrevik.almobasharon.extra.STATUS";
    public static final String EXTRA_ERROR_MESSAGE = "com.cyrevik.almobasharon.extra.ERROR_MESSAGE";

    /**
     * Stays null until the first putCacheMap call creates it, so getCacheMap returns null before
     * then.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Stores the cache map under its cache file name, or removes the entry if
     * the map is null.
     *
     * @param cacheFile the cache file name (base name) of the cache map
     * @param cacheMap the cache map to be stored
     */
    public static void putCacheMap(String cacheFile, AudioCacheMap cacheMap) {
        // A null or empty name is ignored, so nothing can be registered under "".
        if (cacheFile != null && cacheFile.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(cacheFile, cacheMap);
                } else {
                    cacheMaps.remove(cacheFile);
                }
            }
        }
    }

    /**
     * Returns null when the name is empty, the registry has not been created yet, or nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap(String cacheFile) {
        AudioCacheMap cacheMap = null;

        if (cacheFile != null && cacheFile.length() > 0 && cacheMaps != null) {
            cacheMap = cacheMaps.get(cacheFile);
        }

        return cacheMap;
    }

    /**
     * Reads the flag that markNotFound stores under "notfound_" plus the name in the private
     * preferences file "AudioCacheService". An empty name gives false, and the name must not be
     * null because its length is read before any check.
     */
    static boolean isNotFound(Context context, String fileName) {
        boolean notFound = false;

        if (fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                notFound = preferences.getBoolean("notfound_" + fileName, false);
            }
        }

        return notFound;
    }

    /**
     * Writes the flag with apply(), which updates the in-memory preferences at once and writes to
     * disk in the background. No code in this class sets the flag back to false.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Base name of the save in progress, or empty when no save is running. saveFile uses it to
     * skip a repeated save, load uses it to defer, and the saver receiver uses it to match
     * replies.
     */
    private String savingFileName;
    /**
     * Millisecond timestamps; hasUnsavedChanges reports true only while lastChangeTime is later
     * than lastSaveTime.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    /**
     * URIs whose downloads are known to be in flight. The field is set back to null whenever it
     * empties, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Only download() raises this count when it starts a download, and finishDownload lowers it
     * again without letting it go below zero.
     */
    private int activeDownloads;
    @SuppressWarnings("FieldCanBeLocal")
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so download start and progress updates all change the same
     * notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Assigned in onCreate. Every sender and cacheCallback use it, so none of them may run before
     * onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * One listener at most; every status change forwarded by cacheCallback reaches it.
     */
    private AudioCacheControl.StatusListener clientListener;

    /**
     * The cache file names (base names) of the current and the pending maps
     */
    String currentFileName = "";
    /**
     * A load requested while a save was running. The saver receiver starts it once that save ends.
     */
    private String pendingFileName = "";

    /**
     * Attached to every map that this service adopts. It turns a map's delete result into a
     * DELETED broadcast, or into an ERROR broadcast that names the file it could not delete.
     */
    private AudioCacheMap.DeleteListener cacheListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String fromUri, String toPath, boolean deleted) {
            if (deleted) {
                sendDeleted(fromUri, toPath);
            } else {
                sendErrorFor(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * The field initializer runs before onCreate. onCreate replaces this map if it is null or
     * AudioCacheMap.EMPTY, and then attaches cacheCallback as its status listener.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(cacheListener);

    /**
     * Status listener for the current map. Each change marks the map as changed, broadcasts
     * STATUS_CHANGE with the status enum name and the URI, and then forwards the change to the
     * client listener.
     */
    private AudioCacheControl.StatusListener cacheCallback = new AudioCacheControl.StatusListener() {
        @Override
        public final void onStatusChanged(String fromUri, CacheItem.Status status) {
            // Stamping the change time is what makes the next finishDownload, onDestroy or
            // ONLY_IF_CHANGED save write the map.
            lastChangeTime = System.currentTimeMillis();

            Intent broadcast = new Intent();

            broadcast.setAction(BROADCAST_STATUS_CHANGE);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_STATUS, status.name());
            broadcast.putExtra(EXTRA_FILE, fromUri);

            localBroadcastManager.sendBroadcast(broadcast);

            if (clientListener != null) {
                clientListener.onStatusChanged(fromUri, status);
            }
        }
    };

    /**
     * A non-null receiver is one that onCreate registered; onDestroy unregisters each receiver and
     * sets it back to null.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Base name of the load in progress, or empty when no load is running. It stops a repeated
     * load of the same name and matches loader replies to the request.
     */
    private String loadingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    // =================== RECEIVERS ===================
    // =================================================

    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Handles each FileDownloader broadcast in a separate if block. An event concerns this
         * service when it names the current cache file or when its URI is present in the current
         * map.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String cacheFile = intent.getStringExtra("com.cyrevik.almobasharon.extra.AUDIO_CACHE_FILENAME");
            // For example, download() tags a download with currentFileName "a", and the current
            // file then switches to "b". The DOWNLOADED broadcast still names "a", so isCurrentMap
            // is false. The event updates the current map only if "b" also holds the URI, and it
            // is forwarded to the updater either way.
            boolean isCurrentMap = cacheFile != null && cacheFile.equals(currentFileName);

            if ("com.cyrevik.almobasharon.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentMap || cacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);

                        // A DOWNLOADING report adds the URI to the pending set even for a download
                        // that download() did not start here. activeDownloads is not raised for
                        // it.
                        addPending(fromUri);

                        AudioCacheService.this.sendDownloading(fromUri, toPath);
                    }
                }
            }

            if ("com.cyrevik.almobasharon.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentMap || cacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        // Fires the PendingIntent that was passed to download(). If that intent
                        // has already been cancelled, it is skipped without any report.
                        if (intent.getBooleanExtra("com.cyrevik.almobasharon.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.cyrevik.almobasharon.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // Downloads for the current cache map always count as pending
                        boolean pending = isCurrentMap || isPending(fromUri);
                        // pending is read before this removal, because afterwards
                        // isPending(fromUri) would be false and finishDownload would be skipped.
                        removePending(fromUri);
                        AudioCacheService.this.sendDownloaded(fromUri, toPath);
                        if (pending) finishDownload();
                    }

                    // Downloads for another cache map are passed on to the
                    // updater, which records them in that map
                    if (!isCurrentMap) {
                        // Every event here that does not name the current file is forwarded, even
                        // when the current map was also updated above.
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        if (cacheFile != null
                                && cacheFile.length() > 0
                                && fromUri != null
                                && fromUri.length() > 0
                                && toPath != null
                                && toPath.length() > 0) {
                            // Copies all of the downloader's extras, including AUTOPLAY and
                            // AUTOPLAY_INTENT, and then sets the cache file, KEY and PATH extras
                            // that the updater reads. The updater's replies come back to
                            // AudioCacheUpdaterReceiver.
                            Intent updaterIntent = new Intent("com.cyrevik.almobasharon.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }

                            updaterIntent.putExtra("com.cyrevik.almobasharon.extra.AUDIO_CACHE_FILENAME", cacheFile);
                            updaterIntent.putExtra("com.cyrevik.almobasharon.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.cyrevik.almobasharon.extra.PATH", toPath);

                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            if ("com.cyrevik.almobasharon.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentMap || cacheMap.hasItem(fromUri)) {
                        // A missing extra reads as 0. Both byte counts are cast to int for
                        // setProgress.
                        long progress = intent.getLongExtra("com.cyrevik.almobasharon.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.cyrevik.almobasharon.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        String toFileName = "";
                        if (null != toPath) {
                            // Takes the text after the last '/', or after the last '\\' if there
                            // is no '/'. For example, "/music/a/b.mp3" gives "b.mp3", "x\\y.mp3"
                            // gives "y.mp3", and "song.mp3" stays as it is.
                            int idx = toPath.lastIndexOf('/');
                            if (idx < 0) idx = toPath.lastIndexOf('\\');
                            if (idx >= 0)
                                toFileName = toPath.substring(idx + 1);
                            else
                                toFileName = toPath;
                        }

                        Notification notification =
                                getNotificationBuilder()
                                        .setContentText(toFileName)
                                        .setProgress((int) total, (int) progress, false)
                                        .build();
                        // Uses the same id as startForeground in download(), so progress replaces
                        // the foreground notification rather than adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("com.cyrevik.almobasharon.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentMap || cacheMap.hasItem(fromUri)) {
                        // A cancel sends no broadcast of its own; listeners learn of it only
                        // through the status change.
                        cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);

                        // The count is released only for downloads that were counted or are
                        // pending, using the same rule as DOWNLOADED.
                        if (isCurrentMap || isPending(fromUri)) {
                            removePending(fromUri);
                            finishDownload();
                        }
                    }
                }
            }

            if ("com.cyrevik.almobasharon.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentMap || cacheMap.hasItem(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);

                        String errorMsg = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        // An error with a message is broadcast without a URI. Without a message,
                        // the generic error is sent with an empty EXTRA_FILE.
                        if (errorMsg != null && errorMsg.length() > 0) {
                            sendErrorFor(errorMsg);
                        } else {
                            sendError();
                        }

                        if (isCurrentMap || isPending(fromUri)) {
                            removePending(fromUri);
                            finishDownload();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the saver's replies for the save named in savingFileName and ignores replies for any
     * other name. SAVED, CANCELLED and ERROR each clear savingFileName and then start any deferred
     * load. Only SAVED advances lastSaveTime, so after a cancel or an error the map still counts
     * as unsaved.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cyrevik.almobasharon.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String xmlFileName = intent.getStringExtra(EXTRA_FILENAME);

                if (xmlFileName != null && xmlFileName.equals(savingFileName)) {
                    // Stamped when the reply arrives, so any change stamped before this moment
                    // counts as saved.
                    lastSaveTime = System.currentTimeMillis();
                    sendSaved(xmlFileName);
                    // Cleared before the deferred load runs, because load() would otherwise defer
                    // that load again.
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        load(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }

            if ("com.cyrevik.almobasharon.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String xmlFileName = intent.getStringExtra(EXTRA_FILENAME);

                if (xmlFileName != null && xmlFileName.equals(savingFileName)) {
                    sendCancelled(xmlFileName);
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        load(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }

            if ("com.cyrevik.almobasharon.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String xmlFileName = intent.getStringExtra(EXTRA_FILENAME);

                if (xmlFileName != null && xmlFileName.equals(savingFileName)) {
                    sendError();
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        load(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the loader's replies. A MERGE_AND_DELETE load folds another file's map into the
     * current one. A load of the current file installs its map as the current one. A load of any
     * other file is only announced.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cyrevik.almobasharon.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String xmlFileName = intent.getStringExtra(EXTRA_FILENAME);

                if (xmlFileName != null && xmlFileName.length() > 0) {
                    // For example, with current file "b" and a merged load of "a", the map
                    // registered as "a" receives b's entries through mergeFrom and becomes b's
                    // map. File "a" is then deleted, flagged as not found, and removed from the
                    // registry.
                    if (intent.getBooleanExtra("com.cyrevik.almobasharon.extra.MERGE_AND_DELETE", false)) {
                        boolean merged = false;
                        if (xmlFileName != null && xmlFileName.length() > 0 && !xmlFileName.equals(currentFileName)) {
                            final AudioCacheMap cacheMap = getCacheMap(xmlFileName);

                            if (cacheMap != null) {
                                if (cacheMap != null) {
                                    // The adopted map gets this service's listeners, so its
                                    // deletes and status changes are reported like those of the
                                    // current map.
                                    cacheMap.deleteListener = cacheListener;
                                    cacheMap.statusListener = cacheCallback;

                                    if (cacheMap != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null) {
                                        cacheMap.mergeFrom(AudioCacheService.this.cacheMap);
                                    }

                                    AudioCacheService.this.cacheMap = cacheMap;
                                    // Registered under the current name, not the loaded one, so
                                    // later saves write the merged entries to the current file.
                                    putCacheMap(currentFileName, AudioCacheService.this.cacheMap);
                                }

                                // The merged cache file is deleted and marked as not found
                                final File xmlFile = getFileStreamPath(xmlFileName);
                                // getFileStreamPath resolves the base name inside the app's
                                // private files directory.
                                final String xmlPath = xmlFile.getAbsolutePath();
                                if (xmlFile.exists()) {
                                    // The deletion runs in the background, and its result is not
                                    // used.
                                    DeleteFileTask task = new DeleteFileTask(
                                            new DeleteFileTask.Listener() {
                                                @Override
                                                public void onFinished(boolean fileDeleted) {
                                                }
                                            });

                                    task.execute(xmlPath);
                                }

                                // The flag is set whether or not the file existed.
                                markNotFound(AudioCacheService.this, xmlFileName);
                                if (xmlFileName != null && xmlFileName.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(xmlFileName);
                                }

                                merged = true;
                            }
                        }

                        // LOADED is sent only when a registered map was found and merged;
                        // otherwise this reply sends nothing.
                        if (merged) {
                            lastChangeTime = System.currentTimeMillis();
                            sendLoaded(xmlFileName);
                        }
                    } else if (xmlFileName.equals(currentFileName)) {
                        // Makes the registered map for this name current and merges the map in use
                        // into it. If nothing is registered, setCurrentFile creates an empty map
                        // and calls load. When this load came from load(), loadingFileName still
                        // names the file, so that call starts nothing and the name is cleared
                        // below.
                        setCurrentFile(xmlFileName, true);

                        if (xmlFileName.equals(pendingFileName)) {
                            pendingFileName = "";
                        }

                        // Marks the installed map as changed, so the next save writes it.
                        lastChangeTime = System.currentTimeMillis();
                        sendLoaded(xmlFileName);
                        loadingFileName = "";
                    } else if (xmlFileName.equals(loadingFileName)) {
                        // Another file's map stays registered under its name for a later switch.
                        sendLoaded(xmlFileName);
                        loadingFileName = "";
                    }
                }
            }

            // A cancel is announced only for the load in progress.
            if ("com.cyrevik.almobasharon.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String xmlFileName = intent.getStringExtra(EXTRA_FILENAME);

                if (xmlFileName != null && xmlFileName.equals(loadingFileName)) {
                    sendCancelled(xmlFileName);
                    loadingFileName = "";
                }
            }

            if ("com.cyrevik.almobasharon.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String baseFileName = intent.getStringExtra(EXTRA_FILENAME);
                // For a merge, a missing file only records the flag that isNotFound reads, and
                // nothing is broadcast. For a normal load, an error is sent if the name matches
                // the load in progress.
                if (intent.getBooleanExtra("com.cyrevik.almobasharon.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, baseFileName);
                } else {
                    if (baseFileName != null && baseFileName.equals(loadingFileName)) {
                        sendError();
                        loadingFileName = "";
                    }
                }
            }

            if ("com.cyrevik.almobasharon.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String xmlFileName = intent.getStringExtra(EXTRA_FILENAME);
                // Errors from merge loads are dropped without any broadcast.
                if (!intent.getBooleanExtra("com.cyrevik.almobasharon.extra.MERGE_AND_DELETE", false)) {
                    if (xmlFileName != null && xmlFileName.equals(loadingFileName)) {
                        sendError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the updater's replies for downloads that FileDownloaderReceiver forwarded because
     * they named another cache file. Each reply that names a pending key releases its download
     * count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.cyrevik.almobasharon.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.cyrevik.almobasharon.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.cyrevik.almobasharon.extra.PATH");
                    if (intent.getBooleanExtra("com.cyrevik.almobasharon.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.cyrevik.almobasharon.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    // A key can still be pending here. For example, download() tagged the download
                    // "a", the current file became "b", and the URI is absent from b's map, so the
                    // downloader receiver skipped it and only forwarded it.
                    if (isPending(key)) {
                        removePending(key);
                        AudioCacheService.this.sendDownloaded(key, path);
                        finishDownload();
                    } else {
                        // The DOWNLOADED broadcast is sent even if the item
                        // isn't pending here
                        AudioCacheService.this.sendDownloaded(key, path);
                    }
                }
            }

            // A cancel or error from the updater sends no broadcast and only frees a pending
            // download.
            if ("com.cyrevik.almobasharon.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.cyrevik.almobasharon.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        removePending(key);
                        finishDownload();
                    }
                }
            }

            if ("com.cyrevik.almobasharon.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.cyrevik.almobasharon.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        removePending(key);
                        finishDownload();
                    }
                }
            }
        }
    }

    // ================= SENDERS ===================
    // =============================================

    void sendCancelled(String fileName) {
        // Every sender builds an intent with CATEGORY_DEFAULT and sends it through
        // localBroadcastManager, so only receivers registered with that manager in this process
        // receive it.
        Intent broadcast = new Intent();

        broadcast.setAction(BROADCAST_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);

        localBroadcastManager.sendBroadcast(broadcast);
    }

    void sendSaved(String fileName) {
        Intent broadcast = new Intent();

        broadcast.setAction(BROADCAST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);

        localBroadcastManager.sendBroadcast(broadcast);
    }

    void sendDownloading(String fromUri, String toPath) {
        Intent broadcast = new Intent();

        broadcast.setAction(BROADCAST_DOWNLOADING);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_TO_PATH, toPath);

        localBroadcastManager.sendBroadcast(broadcast);
    }

    void sendDownloaded(String fromUri, String toPath) {
        Intent broadcast = new Intent();

        broadcast.setAction(BROADCAST_DOWNLOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_TO_PATH, toPath);

        localBroadcastManager.sendBroadcast(broadcast);
    }

    void sendDeleted(String fromUri, String toPath) {
        Intent broadcast = new Intent();

        broadcast.setAction(BROADCAST_DELETED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_TO_PATH, toPath);

        localBroadcastManager.sendBroadcast(broadcast);
    }

    void sendError() {
        Intent broadcast = new Intent();

        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers reading EXTRA_FILE from this generic error get an empty string rather than
        // null.
        broadcast.putExtra(EXTRA_FILE, "");

        localBroadcastManager.sendBroadcast(broadcast);
    }

    void sendErrorFor(String fileName, String errorMessage) {
        Intent broadcast = new Intent();

        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        // This form carries the URI in EXTRA_FILE. The one-argument form below leaves EXTRA_FILE
        // out.
        broadcast.putExtra(EXTRA_FILE, fileName);

        localBroadcastManager.sendBroadcast(broadcast);
    }

    void sendErrorFor(String errorMessage) {
        Intent broadcast = new Intent();

        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);

        localBroadcastManager.sendBroadcast(broadcast);
    }

    void sendAlreadyInCache(String fromUri, String toPath) {
        Intent broadcast = new Intent();

        broadcast.setAction(BROADCAST_ALREADY_IN_CACHE);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_TO_PATH, toPath);

        localBroadcastManager.sendBroadcast(broadcast);
    }

    void sendLoaded(String fileName) {
        Intent broadcast = new Intent();

        broadcast.setAction(BROADCAST_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);

        localBroadcastManager.sendBroadcast(broadcast);
    }

    // ===========================================

    /**
     * @param fileName the name of the cache map save file (base name)
     */
    final void save(String fileName) {
        // Always saves the map in use, whatever name is given; saveFile decides whether anything
        // runs.
        saveFile(fileName, cacheMap);
    }

    private void saveFile(String fileName, AudioCacheMap cacheMap) {
        // Nothing runs for an empty name, a null map, or a name already being saved. A save under
        // another name starts anyway and replaces savingFileName. For example, if "a" is being
        // saved and save("b") is called, a later SAVED reply for "a" no longer matches and is
        // ignored.
        if (fileName != null && fileName.length() > 0
                && cacheMap != null
                && !fileName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // Register the map under its file name for the saver
            AudioCacheService.putCacheMap(fileName, cacheMap);
            intent.putExtra(EXTRA_FILENAME, fileName);
            savingFileName = fileName;
            // The saver is started as a foreground service, and it finds the map by its name in
            // cacheMaps.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            // When currentFileName is empty, saveFile ignores the call, so nothing is written.
            save(currentFileName);
        }
    }

    private boolean hasUnsavedChanges() {
        // For example, lastChangeTime 2000 and lastSaveTime 1500 give true, while equal values,
        // including both 0 at start, give false.
        return lastChangeTime > lastSaveTime;
    }


    final void load(String fileName) {
        // A name that is already loading is ignored. While a save runs, only the most recently
        // requested name is kept: load("a") followed by load("b") leaves pendingFileName as "b".
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            // A load asked while a save runs waits for it; the saver receiver starts it.
            if (savingFileName != null && savingFileName.length() > 0) {
                pendingFileName = fileName;
                return;
            }

            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, fileName);
            loadingFileName = fileName;
            // The loader is started as an ordinary service, and its reply comes to
            // AudioCacheLoaderReceiver.
            startService(intent);

            if (fileName.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * Like the other delegating methods below, this does nothing once onDestroy has set cacheMap
     * to null.
     */
    public final void setProgress(String fromUri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    public final void setStatus(String fromUri, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    private void addPending(String fromUri) {
        if (pendingDownloads == null) {
            // ArraySet keeps one entry per URI, so adding the same URI twice still leaves a single
            // pending entry.
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(fromUri);
    }

    private void removePending(String fromUri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty()) {
                // Reset to null when empty, which is why addPending recreates the set and
                // isPending checks for null.
                pendingDownloads = null;
            }
        }
    }

    final boolean isPending(String fromUri) {
        return pendingDownloads != null
                && fromUri != null
                && pendingDownloads.contains(fromUri);
    }

    /**
     * Returns true in three cases: the URI is already pending and nothing new is started, the item
     * is marked as downloaded and its file exists, or a new download was started. It returns false
     * for a null map, an empty URI, or unavailable storage.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean ok = false;

        if (isPending(fromUri)) {
            ok = true;
        } else {
            if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
                // With overwrite set, the cache check is skipped. An item marked as downloaded
                // whose file is gone falls through and is downloaded again.
                if (!overwrite && cacheMap.isDownloaded(fromUri)) {
                    String toPath = cacheMap.getPath(fromUri);
                    if (new File(toPath).exists()) {
                        cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                        ok = true;

                        // The ready status is set before the ALREADY_IN_CACHE broadcast, so
                        // receivers of that broadcast find the item ready.
                        sendAlreadyInCache(fromUri, toPath);
                    }
                }

                if (!ok) {
                    if (StorageState.isAvailable()) {
                        cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);

                        File folder = new File(cacheMap.getFolder());
                        // The result of mkdirs is not checked; the folder only has to exist before
                        // the downloader writes into it.
                        folder.mkdirs();

                        String toPath = cacheMap.makePath(fromUri);
                        cacheMap.setPath(fromUri, toPath);

                        Intent intent = new Intent(this, FileDownloader.class);

                        intent.putExtra(EXTRA_FROM_URI, fromUri);
                        intent.putExtra(EXTRA_TO_PATH, cacheMap.getPath(fromUri));
                        intent.putExtra("com.cyrevik.almobasharon.extra.ACCEPT_HEADER", "audio/*");
                        intent.putExtra("com.cyrevik.almobasharon.extra.AUTOPLAY", autoplay);
                        // Tags the download with the file that is current now. The downloader
                        // receiver compares this tag with currentFileName to decide where the
                        // result belongs.
                        intent.putExtra("com.cyrevik.almobasharon.extra.AUDIO_CACHE_FILENAME", currentFileName);
                        intent.putExtra("com.cyrevik.almobasharon.extra.TIMESTAMP", System.currentTimeMillis());
                        if (autoplayIntent != null) {
                            intent.putExtra("com.cyrevik.almobasharon.extra.AUTOPLAY_INTENT", autoplayIntent);
                        }
                        intent.putExtra("com.cyrevik.almobasharon.extra.OVERWRITE", overwrite);
                        // HTML responses are not accepted as audio files
                        ArrayList<String> mimeTypes =
                                new ArrayList<>();
                        // Names a MIME type that the downloader is told not to accept; text/html
                        // is the only entry.
                        mimeTypes.add("text/html");
                        intent.putStringArrayListExtra(
                                "com.cyrevik.almobasharon.extra.UNACCEPTABLE_MIME_TYPES",
                                mimeTypes);

                        startService(intent);

                        // Only a started download is counted and raises the foreground
                        // notification; finishDownload() takes each back.
                        Notification notification = getNotificationBuilder().setContentText("").build();
                        activeDownloads++;
                        // Each started download calls startForeground again with the same id,
                        // which keeps one notification however many downloads run.
                        startForeground(R.id.audio_download_notification, notification);

                        ok = true;

                        // The URI is added only after the downloader has been started. A
                        // DOWNLOADING report for it later re-adds it without creating a duplicate.
                        addPending(fromUri);
                    }
                }
            }
        }

        return ok;
    }

    /**
     * Downloads without overwrite and without autoplay.
     */
    public final boolean download(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true whenever storage is available and the item is marked as downloaded, even though
     * the file is deleted later in the background. The outcome arrives as a DELETED or ERROR
     * broadcast. If the recorded path is empty, it returns true and changes nothing.
     */
    public final boolean delete(String fromUri) {
        boolean ok = false;

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (StorageState.isAvailable()) {
                if (cacheMap.isDownloaded(fromUri)) {
                    ok = true;

                    final String toPath = cacheMap.getPath(fromUri);
                    if (toPath != null && toPath.length() > 0) {
                        File toFile = new File(toPath);
                        if (toFile.exists()) {
                            final DeleteFileTask deleteTask = new DeleteFileTask(
                                    new DeleteFileTask.Listener() {
                                        @Override
                                        public void onFinished(boolean deleted) {
                                            // cacheMap is read when the task finishes, so the
                                            // update goes to whichever map is current at that
                                            // time.
                                            if (deleted) {
                                                cacheMap.setDownloaded(fromUri, false);
                                                cacheMap.setStatus(fromUri, CacheItem.Status.READY);

                                                sendDeleted(fromUri, toPath);
                                            } else {
                                                sendErrorFor(fromUri, getString(R.string.unable_to_delete_file, toPath));
                                            }
                                        }
                                    });
                            deleteTask.execute(toPath);
                        } else {
                            // When the file is already gone, only the flags are reset, and no
                            // DELETED broadcast is sent.
                            cacheMap.setDownloaded(fromUri, false);
                            cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                        }
                    }
                }
            }
        }

        return ok;
    }

    public final void setStatusListener(AudioCacheControl.StatusListener listener) {
        // Replaces any earlier listener; passing null stops the forwarding.
        clientListener = listener;
    }

    public final void setDownloaded(String fromUri, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(fromUri, downloaded);
        }
    }

    public final boolean hasItem(String fromUri) {
        boolean ok = false;

        if (cacheMap != null) {
            ok = cacheMap.hasItem(fromUri);
        }

        return ok;
    }

    public final boolean isDownloaded(String fromUri) {
        boolean ok = false;

        if (cacheMap != null) {
            ok = cacheMap.isDownloaded(fromUri);
        }

        return ok;
    }

    public final CacheItem getItem(String fromUri) {
        CacheItem item;

        if (cacheMap != null) {
            item = cacheMap.getItem(fromUri);
        } else {
            // Callers receive CacheItem.empty() rather than null when no map is set.
            item = CacheItem.empty();
        }

        return item;
    }

    public final String getPath(String fromUri) {
        // Returns "" when no map is set.
        String toPath = "";

        if (cacheMap != null) {
            toPath = cacheMap.getPath(fromUri);
        }

        return toPath;
    }

    final void setCurrentFile(String baseFileName, boolean merge) {
        // A registered map is adopted and given this service's listeners. When merge is set, the
        // map in use is merged into it first. Without a registered map, an empty map is registered
        // and a load is started, the merge flag has no effect, and the entries of the previous map
        // are not carried over.
        AudioCacheMap map = AudioCacheService.getCacheMap(baseFileName);
        if (map == null) {
            cacheMap = new AudioCacheMap(cacheListener);
            cacheMap.statusListener = cacheCallback;
            AudioCacheService.putCacheMap(baseFileName, cacheMap);

            load(baseFileName);
        } else {
            map.deleteListener = cacheListener;
            map.statusListener = cacheCallback;
            if (merge && cacheMap != null && map != cacheMap) {
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }

        // Set after load() is called, and before any LOADED reply can arrive, so the loader
        // receiver finds the new name current.
        currentFileName = baseFileName;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // Uses the "audio_cache" channel, which onCreate creates on API 26 and later.
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(),
                            "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * For example, with two downloads started the count is 2. The first finish leaves 1 and stays
     * in the foreground. The second reaches 0, saves the map if it changed, and removes the
     * notification. Extra calls, such as those for URIs added only by DOWNLOADING reports, keep
     * the count at 0.
     */
    private void finishDownload() {
        activeDownloads--;

        // Once no download is left, save the map and leave the foreground
        if (activeDownloads <= 0) {
            activeDownloads = 0;

            saveIfChanged();
            stopForeground(true);
        }
    }

    // ===============================================================
    // ============================ Service ==========================
    // ===============================================================

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is returned for each bind call.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            // The channel uses low importance and disables its badge, lights, vibration and
            // lock-screen display.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel =
                    new NotificationChannel("audio_cache", name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces the map only if it is missing or is the shared EMPTY instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(cacheListener);
        }

        cacheMap.statusListener = cacheCallback;

        // Each filter adds CATEGORY_DEFAULT, the category every helper broadcast handled here is
        // expected to carry.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.cyrevik.almobasharon.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.cyrevik.almobasharon.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.cyrevik.almobasharon.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.cyrevik.almobasharon.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.cyrevik.almobasharon.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.cyrevik.almobasharon.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.cyrevik.almobasharon.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.cyrevik.almobasharon.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);

                // Starts with no save in progress; the same applies to loadingFileName below.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.cyrevik.almobasharon.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.cyrevik.almobasharon.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.cyrevik.almobasharon.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.cyrevik.almobasharon.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);

                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.cyrevik.almobasharon.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.cyrevik.almobasharon.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.cyrevik.almobasharon.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered before the final save, so that save's reply is no longer
        // handled by this instance.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run while cacheMap is still set, because saveFile saves the map that is passed to
        // it. The map also stays in cacheMaps under every name it was registered with.
        saveIfChanged();

        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }

        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Handles the SAVE_CACHE, LOAD_CACHE, DOWNLOAD and DELETE actions; START
     * and SET_ITEM do nothing here. A missing file name falls back to the
     * current cache file.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START and SET_ITEM take no action here.
        if (action.equals(ACTION_START)) {
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // An empty name falls back to the current file. If the current file is also empty,
            // save or load ignores the call.
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }

            // The save is skipped only when ONLY_IF_CHANGED is set and nothing has changed. For
            // example, flag set and lastChangeTime 900 with lastSaveTime 1000 means no save, and
            // without the flag the save always runs.
            if (!(intent.getBooleanExtra("com.cyrevik.almobasharon.extra.ONLY_IF_CHANGED", false)
                    && !hasUnsavedChanges())) {
                save(fileName);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }

            load(fileName);
        } else if (action.equals(ACTION_SET_ITEM)) {
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra("com.cyrevik.almobasharon.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.cyrevik.almobasharon.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.cyrevik.almobasharon.extra.AUTOPLAY_INTENT");

            // The result is not used; callers learn the outcome from the broadcasts.
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

            delete(fromUri);
        }

        // The system does not restart the service with a new start command after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }
}
