/*
 * Runs a Runnable on the Android main thread: at once when the caller is already there, otherwise
 * by posting it to the main looper.
 */
package com.cyverio.appdownload;

import android.os.Handler;
import android.os.Looper;

final class ThreadUtil {
    private ThreadUtil() {
    }

    static void runOnUiThread(Runnable runnable) {
        Looper mainLooper = Looper.getMainLooper();
        if (Looper.myLooper() == mainLooper) {
            runnable.run();
        } else {
            new Handler(mainLooper).post(runnable);
        }
    }
}
