/*
 * Hands out one shared ILogger whose warnings go to Android's Log.w; it is created once with the
 * class and reused by every caller.
 */
package com.cyverio.base.log;

import android.util.Log;

public final class LogFactory {
    private static final ILogger LOGGER = new AndroidLogger();

    private LogFactory() {
    }

    public static ILogger getLogger() {
        return LOGGER;
    }

    private static final class AndroidLogger implements ILogger {
        @Override
        public void warning(String tag, String message) {
            Log.w(tag, message);
        }
    }
}
