/*
 * Stand-in for the Support Library's ContextCompat, which no registry reachable here serves.
 * Only the member that this project calls; the work is handed on to Context.startForegroundService.
 */
package android.support.v4.content;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class ContextCompat {

    public static ComponentName startForegroundService(Context context, Intent intent) {
        // Needs API 26; the Support Library falls back to startService below it.
        return context.startForegroundService(intent);
    }
}
