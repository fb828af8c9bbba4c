package com.cyrevik.almobasharon;

import android.os.Environment;

public final class StorageState {

    /**
     * @return whether external storage, where the cache folder lies, is mounted
     */
    public static boolean isAvailable() {
        // A read-only mount or any other state counts as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
