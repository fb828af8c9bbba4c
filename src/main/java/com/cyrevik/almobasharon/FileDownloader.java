/*
 * Fetches one URL into a file on a worker thread and reports each stage by local broadcast whose
 * action ends in the result and which carries the request's extras. Bytes stream into a ".part"
 * file beside the target, which is renamed onto the target only after the whole body has been
 * read. Any IOException, whether from the network, a non-2xx status, a rejected MIME type or the
 * rename, deletes the part file and becomes an ERROR answer holding the exception message. The
 * request may also set an Accept header and list MIME types to reject.
 */
package com.cyrevik.almobasharon;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one request at a time, and answers DOWNLOADING,
 * PROGRESS, DOWNLOADED or ERROR; each answer carries the request's extras. A file already at
 * TO_PATH is kept unless OVERWRITE is set.
 */
public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        File toFile = new File(toPath);
        // An existing file is answered as DOWNLOADED without any network access unless OVERWRITE
        // is true.
        if (toFile.exists() && !intent.getBooleanExtra("com.cyrevik.almobasharon.extra.OVERWRITE", false)) {
            send(answer(intent, "DOWNLOADED"));
            return;
        }

        send(answer(intent, "DOWNLOADING"));
        // Written beside the target and moved there when complete, so a failure leaves no file
        File partFile = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI)).openConnection();
            String accept = intent.getStringExtra("com.cyrevik.almobasharon.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }

            int code = connection.getResponseCode();
            // Integer division keeps the status class: 404 / 100 = 4 is rejected, while 200 and
            // 204 both pass.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }

            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.cyrevik.almobasharon.extra.UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptable != null) {
                // Parameters are dropped and case folded, so "Text/HTML; charset=utf-8" becomes
                // "text/html"; the listed types have to be lower case to match.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if (unacceptable.contains(mimeType)) {
                    throw new IOException("Unacceptable MIME type " + mimeType);
                }
            }

            // Is -1 when the server sends no length, and is passed on as TOTAL_BYTES unchanged.
            long total = connection.getContentLengthLong();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[16384];
                long done = 0;
                long lastProgressTime = 0;
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    // lastProgressTime starts at 0, so the first chunk always sends PROGRESS;
                    // after that at most one is sent per 500 ms, and the final bytes may go
                    // unreported before DOWNLOADED.
                    if (now - lastProgressTime >= 500) {
                        lastProgressTime = now;
                        send(answer(intent, "PROGRESS")
                                .putExtra("com.cyrevik.almobasharon.extra.PROGRESS_BYTES", done)
                                .putExtra("com.cyrevik.almobasharon.extra.TOTAL_BYTES", total));
                    }
                }
            }

            // renameTo reports failure by returning false, which is turned into an IOException so
            // that it takes the same ERROR path.
            if (!partFile.renameTo(toFile)) {
                throw new IOException("Unable to write " + toPath);
            }
            send(answer(intent, "DOWNLOADED"));
        } catch (IOException e) {
            partFile.delete();
            // String.valueOf turns a null message into the text "null" instead of leaving the
            // extra null.
            send(answer(intent, "ERROR").putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, String.valueOf(e.getMessage())));
        } finally {
            if (connection != null) {
                // Runs on success, error and early failure alike; connection is still null only
                // when opening failed.
                connection.disconnect();
            }
        }
    }

    /**
     * putExtras copies every extra of the request, such as FROM_URI and TO_PATH, onto the answer.
     */
    private static Intent answer(Intent request, String result) {
        return new Intent("com.cyrevik.almobasharon.FileDownloader.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(request);
    }

    private void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
