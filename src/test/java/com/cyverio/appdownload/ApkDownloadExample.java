/*
 * Runs one real download through ApkDownloadTask and prints each listener callback. It is for
 * manual runs against a chosen URL and makes no assertions. The test ends as soon as any ending
 * callback arrives.
 */
package com.cyverio.appdownload;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Downloads the APK at -Durl=... the way a caller of the library does, and prints what it reports. */
@RunWith(RobolectricTestRunner.class)
public class ApkDownloadExample {
    /**
     * Set by every ending callback (complete, failure, paused, cancelled) and polled by download;
     * volatile so the loop sees the write from whichever thread makes it.
     */
    private volatile boolean finished;

    @Test
    public void download() throws Exception {
        // Falls back to a local server address when no url system property is given.
        String url = System.getProperty("url", "http://127.0.0.1:8000/app.apk");
        ApkDownloadTask task = new ApkDownloadTask(RuntimeEnvironment.getApplication(), url,
                new ApkDownloadTask.Listener() {
                    @Override
                    public void onProgress(int progress) {
                        System.out.println("progress " + progress + "%");
                    }

                    @Override
                    public void onComplete(File file) {
                        System.out.println("completed " + file.getAbsolutePath() + " (" + file.length() + " bytes)");
                        finished = true;
                    }

                    @Override
                    public void onFailure(Exception e) {
                        System.out.println("failed: " + e.getMessage());
                        finished = true;
                    }

                    @Override
                    public void onPaused(int progress) {
                        System.out.println("paused at " + progress + "%");
                        finished = true;
                    }

                    @Override
                    public void onCancelled() {
                        System.out.println("cancelled");
                        finished = true;
                    }
                });
        task.start();
        // There is no timeout: the loop spins until an ending callback fires, and progress reports
        // alone never end it.
        while (!finished) {
            // Idling the Robolectric main looper lets work posted to it run, so callbacks
            // delivered through it can reach the listener.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
