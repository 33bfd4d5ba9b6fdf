/*
 * Downloads one APK from a URL into app-private storage on a background thread, with resume
 * support. The worker in download runs attempts, and each attempt resolves redirects and the Range
 * handshake in openConnection and openAttempt, then streams into a .part file and renames it to
 * the final .apk. A JSON sidecar holds the URL, validators and total length, and loadResumeInfo
 * checks it before a later run continues from the partial file. pause and cancel only set the
 * shared volatile state and interrupt I/O; the worker then chooses the single terminal callback,
 * which is posted through ThreadUtil.runOnUiThread.
 */
package com.cyverio.appdownload;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.cyverio.base.log.ILogger;
import com.cyverio.base.log.LogFactory;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

final class ApkDownloadTask {
    private static final String TAG = "GorillaAppDownload";
    private static final ILogger logger = LogFactory.getLogger();

    private static final int BUFFER_SIZE = 8192;
    /**
     * Redirect hops followed per connection; openConnection makes up to MAX_REDIRECTS + 1 requests
     * before giving up.
     */
    private static final int MAX_REDIRECTS = 5;
    /**
     * With RETRY_DELAY_MS doubled per retry, the backoff waits are 1000, 2000 and 4000 ms, so a
     * run makes at most four attempts.
     */
    private static final int MAX_NETWORK_RETRIES = 3;
    private static final long RETRY_DELAY_MS = 1000L;
    private static final int HTTP_RANGE_NOT_SATISFIABLE = 416;
    private static final String APK_SUFFIX = ".apk";
    private static final String PART_SUFFIX = ".part";
    /**
     * Equals META_SUFFIX plus ".tmp", the name writeMetaFile stages into, so isManagedFile and
     * isResumeFile also match a leftover staging file.
     */
    private static final String META_TEMP_SUFFIX = ".part.json.tmp";
    private static final String META_SUFFIX = ".part.json";
    private static final String META_KEY_URL = "url";
    private static final String META_KEY_ETAG = "etag";
    private static final String META_KEY_LAST_MODIFIED = "lastModified";
    private static final String META_KEY_TOTAL_LENGTH = "totalLength";

    /**
     * The shown code only moves state forward: RUNNING to PAUSED through pause, and RUNNING or
     * PAUSED to CANCELLED through cancel or cancelPaused. Nothing sets it back to RUNNING.
     */
    private static final int STATE_RUNNING = 0;
    private static final int STATE_PAUSED = 1;
    private static final int STATE_CANCELLED = 2;

    /**
     * Callbacks are posted to the UI thread. The worker posts exactly one of onComplete,
     * onFailure, onPaused or onCancelled per run; onCancelled may instead come from cancelPaused,
     * guarded so it fires once.
     */
    interface Listener {
        void onProgress(int progress);

        void onComplete(File file);

        void onFailure(Exception e);

        void onPaused(int progress);

        void onCancelled();
    }

    private final Context context;
    private final String downloadUrl;
    private final Listener listener;
    private final File destinationFile;
    private final File partFile;
    private final File metaFile;

    /**
     * state records what the caller asked for, while running reports whether the worker thread is
     * still inside its loop. cancelPaused needs both.
     */
    private volatile int state = STATE_RUNNING;
    private volatile boolean running;
    /**
     * Published so interruptTransfer on another thread can disconnect the live request. It is
     * cleared in downloadAttempt's finally block.
     */
    private volatile HttpURLConnection connection;
    private Thread thread;
    /**
     * downloadedBytes, currentTotalLength and lastReadAtMs are written by the worker and read by
     * trace and notifyPaused on other threads, which is why they are volatile.
     */
    private volatile long downloadedBytes;
    private volatile long currentTotalLength;
    private volatile long lastReadAtMs;
    /**
     * Read and written only inside downloadAttempt on the worker thread. It throttles the periodic
     * progress trace to one line per 5 seconds.
     */
    private long lastProgressLogAtMs;
    private volatile boolean cancellationReported;
    private final long createdAtMs = SystemClock.elapsedRealtime();

    ApkDownloadTask(Context context, String downloadUrl, Listener listener) {
        this.context = context.getApplicationContext();
        this.downloadUrl = downloadUrl;
        this.listener = listener;
        // The name is derived from the URL plus the package name, so a later task for the same URL
        // lands on the same .apk, .part and .part.json paths and can pick up the partial file.
        destinationFile = new File(getDownloadDir(this.context), buildFileName(this.context, downloadUrl));
        partFile = new File(destinationFile.getAbsolutePath() + PART_SUFFIX);
        metaFile = new File(destinationFile.getAbsolutePath() + META_SUFFIX);
    }

    private static String buildFileName(Context context, String url) {
        return upperMd5(url + context.getPackageName()) + APK_SUFFIX;
    }

    static File getDownloadDir(Context context) {
        return new File(context.getFilesDir(), "gorilla_app_download");
    }

    /**
     * Case-insensitive suffix match that covers finished APKs as well as resume leftovers. A
     * directory or missing file yields false.
     */
    static boolean isManagedFile(File file) {
        if (file == null || !file.isFile()) {
            return false;
        }
        String name = file.getName().toLowerCase(Locale.US);
        return name.endsWith(APK_SUFFIX) ||
                name.endsWith(PART_SUFFIX) ||
                name.endsWith(META_SUFFIX) ||
                name.endsWith(META_TEMP_SUFFIX);
    }

    /**
     * Like isManagedFile but excludes the finished .apk, so it matches only the partial download
     * and its metadata files.
     */
    static boolean isResumeFile(File file) {
        if (file == null || !file.isFile()) {
            return false;
        }
        String name = file.getName().toLowerCase(Locale.US);
        return name.endsWith(PART_SUFFIX) ||
                name.endsWith(META_SUFFIX) ||
                name.endsWith(META_TEMP_SUFFIX);
    }

    File getDestinationFile() {
        return destinationFile;
    }

    File getPartFile() {
        return partFile;
    }

    File getMetaFile() {
        return metaFile;
    }

    boolean isRunning() {
        return running;
    }

    void start() {
        // A second start while the worker is alive is ignored. The check and set are not
        // synchronized.
        if (running) {
            return;
        }
        running = true;
        thread = new Thread(this::download, "GorillaAppDownload");
        trace("start", null);
        thread.start();
    }

    void pause() {
        trace("pause requested", null);
        // A pause only takes effect from RUNNING. Pausing an already cancelled task leaves it
        // cancelled.
        if (state != STATE_RUNNING) {
            return;
        }
        state = STATE_PAUSED;
        interruptTransfer();
    }

    void cancel() {
        trace("cancel requested", null);
        // cancel overrides a pause. The worker, or cancelPaused if the worker has already ended,
        // reports the cancellation.
        if (state == STATE_CANCELLED) {
            return;
        }
        state = STATE_CANCELLED;
        interruptTransfer();
    }

    /**
     * Reads the on-disk resume state without a network call. Because loadResumeInfo may delete
     * stale files, calling this can discard an unusable partial download. For example, 3,000,000
     * of 12,000,000 bytes gives 25.
     */
    int getResumeProgress() {
        ResumeInfo resumeInfo = loadResumeInfo();
        if (resumeInfo.offset <= 0 || resumeInfo.totalLength <= 0) {
            return 0;
        }
        return (int) Math.min(100L, resumeInfo.offset * 100L / resumeInfo.totalLength);
    }

    boolean cancelPaused() {
        trace("cancelPaused requested", null);
        // This handles a task that was paused and whose worker has already exited, since no worker
        // is left to report. The lock pairs with the one in reportCancelled so onCancelled is
        // posted once.
        synchronized (this) {
            if (running || state != STATE_PAUSED) {
                return false;
            }
            state = STATE_CANCELLED;
        }
        reportCancelled();
        return true;
    }

    private void interruptTransfer() {
        // Interrupting the thread wakes the backoff Thread.sleep in download. Disconnecting makes
        // a blocked read or connect throw, so the worker reaches its state checks.
        Thread capturedThread = thread;
        if (capturedThread != null) {
            capturedThread.interrupt();
        }
        HttpURLConnection capturedConnection = connection;
        if (capturedConnection != null) {
            // 在单独线程中断开连接，避免阻塞调用方
            new Thread(capturedConnection::disconnect, "GorillaDownloadDisconnect").start();
        }
    }

    /**
     * Runs on the worker thread. Only network-type failures are retried, and only while state
     * stays RUNNING. A pause or cancel during an attempt makes the resulting exception end the
     * loop instead of triggering a retry.
     */
    private void download() {
        int lastPercent = -1;
        Exception failure = null;
        try {
            prepareDownloadDir();
            // Removes a finished APK from an earlier run, so a destinationFile that exists at
            // completion can only be this run's rename.
            deleteOldApk();
            int attempt = 0;
            while (state == STATE_RUNNING) {
                try {
                    trace("attempt=" + (attempt + 1), null);
                    lastPercent = downloadAttempt();
                    break;
                } catch (Exception e) {
                    trace("attempt failed, retryable=" + isRetryableNetworkFailure(e), e);
                    // Once paused or cancelled, the exception is just a side effect of
                    // interruptTransfer and is dropped here.
                    if (state != STATE_RUNNING) {
                        break;
                    }
                    if (!isRetryableNetworkFailure(e) ||
                            attempt >= MAX_NETWORK_RETRIES) {
                        throw e;
                    }
                    // The delay doubles per attempt: attempt 0 waits 1000 ms, attempt 1 waits 2000
                    // ms, attempt 2 waits 4000 ms. A failure with attempt at 3 is rethrown as
                    // terminal.
                    long delayMs = RETRY_DELAY_MS << attempt;
                    logger.warning(TAG,
                            "Download connection interrupted, retry " +
                                    (attempt + 1) + "/" + MAX_NETWORK_RETRIES +
                                    " in " + delayMs + "ms, offset:" +
                                    partFile.length() + ", cause:" + e);
                    trace("retry=" + (attempt + 1) + "/" + MAX_NETWORK_RETRIES +
                            " delayMs=" + delayMs, null);
                    attempt++;
                    // An interrupt from pause or cancel throws InterruptedException here, and the
                    // outer catch records it as the failure. The state checks below still report
                    // paused or cancelled ahead of it.
                    Thread.sleep(delayMs);
                }
            }
        } catch (Exception e) {
            failure = e;
        } finally {
            // Cleared before any terminal callback, so cancelPaused called from a callback sees
            // the worker as finished.
            running = false;
            trace("worker finished", failure);
        }

        // Precedence is paused, then cancelled, then failure, then success. A stop request
        // therefore hides any exception it caused.
        if (state == STATE_PAUSED) {
            notifyPaused();
            return;
        }
        if (state == STATE_CANCELLED) {
            reportCancelled();
            return;
        }
        if (failure != null) {
            Exception finalFailure = failure;
            trace("terminal failure", finalFailure);
            logger.warning(TAG, "Download failed: " + finalFailure);
            ThreadUtil.runOnUiThread(() -> listener.onFailure(finalFailure));
            return;
        }
        trace("terminal complete, apkBytes=" + destinationFile.length(), null);
        // lastPercent stays -1 when the server sent no length, and it is under 100 if the last
        // bytes did not cross a percent step. In those cases a 100 is posted before onComplete,
        // and a duplicate 100 is avoided otherwise.
        boolean sendFinalProgress = lastPercent < 100;
        ThreadUtil.runOnUiThread(() -> {
            if (sendFinalProgress) {
                listener.onProgress(100);
            }
            listener.onComplete(destinationFile);
        });
    }

    private void notifyPaused() {
        trace("terminal paused", null);
        // Uses the bytes actually on disk rather than downloadedBytes, so the figure matches what
        // a resume would start from.
        int progress = computeProgress(
                partFile.isFile() ? partFile.length() : 0,
                currentTotalLength);
        ThreadUtil.runOnUiThread(() -> listener.onPaused(progress));
    }

    /**
     * Returns the last published percent. Normal completion renames .part to .apk and drops the
     * metadata. A stop mid-stream keeps both files so a later task can resume.
     */
    private int downloadAttempt() throws Exception {
        try {
            Attempt attempt = openAttempt();
            HttpURLConnection currentConnection = attempt.connection;

            long totalLength = attempt.totalLength;
            currentTotalLength = totalLength;
            // Metadata is rewritten from each response before any bytes are written. If saving
            // fails it is only logged, and the next loadResumeInfo will discard the partial file
            // for lack of metadata.
            saveMetaFile(currentConnection, totalLength);
            long written = attempt.offset;
            downloadedBytes = written;
            int lastPercent = -1;
            trace("transfer begin, offset=" + attempt.offset, null);
            if (totalLength > 0) {
                lastPercent = computeProgress(attempt.offset, totalLength);
                publishProgress(lastPercent);
            }

            try (InputStream input = currentConnection.getInputStream();
                 FileOutputStream output = new FileOutputStream(partFile, attempt.offset > 0)) {
                byte[] buffer = new byte[BUFFER_SIZE];
                int read;
                // The state check comes after the read, so a chunk read just before a pause is
                // dropped, not written. Such a chunk never reaches the file, and the part file
                // length stays a valid resume offset.
                while ((read = input.read(buffer)) != -1 && state == STATE_RUNNING) {
                    output.write(buffer, 0, read);
                    written += read;
                    downloadedBytes = written;
                    lastReadAtMs = SystemClock.elapsedRealtime();
                    if (lastReadAtMs - lastProgressLogAtMs >= 5_000L) {
                        lastProgressLogAtMs = lastReadAtMs;
                        trace("transfer progress", null);
                    }
                    if (totalLength > 0) {
                        int progress = computeProgress(written, totalLength);
                        if (progress > lastPercent) {
                            lastPercent = progress;
                            publishProgress(progress);
                        }
                    }
                }
                output.flush();
            }
            trace("transfer stream ended", null);

            // A stream that ends early with no stop requested becomes an EOFException, which
            // isRetryableNetworkFailure treats as retryable. The next attempt then resumes from
            // the part file length. Without a known total, a short body is accepted as complete.
            if (state == STATE_RUNNING &&
                    totalLength > 0 &&
                    written < totalLength) {
                throw new EOFException("Download interrupted at " + written + "/" + totalLength);
            }
            if (state != STATE_RUNNING) {
                return lastPercent;
            }
            if (!partFile.renameTo(destinationFile)) {
                throw new IllegalStateException("Rename apk failed: " + partFile.getAbsolutePath());
            }
            deleteMetaFile();
            return lastPercent;
        } finally {
            // Reads the shared field instead of the local connection, so whichever request
            // openConnection published last is always disconnected, even if openAttempt threw.
            HttpURLConnection finishedConnection = connection;
            connection = null;
            if (finishedConnection != null) {
                finishedConnection.disconnect();
            }
        }
    }

    /**
     * Makes at most two requests. A rejected or misaligned resume point drops the partial file and
     * retries once without Range. A 200 always restarts from zero, which also covers a server
     * whose If-Range validator no longer matches.
     */
    private Attempt openAttempt() throws Exception {
        ResumeInfo resumeInfo = loadResumeInfo();
        for (int resumeAttempt = 0; resumeAttempt < 2; resumeAttempt++) {
            HttpURLConnection currentConnection = openConnection(downloadUrl, resumeInfo);
            int responseCode = currentConnection.getResponseCode();
            boolean shouldRetryWithoutRange = false;

            if (resumeInfo.offset > 0) {
                if (responseCode == HttpURLConnection.HTTP_PARTIAL) {
                    String contentRange = currentConnection.getHeaderField("Content-Range");
                    long startOffset = parseContentRangeStart(contentRange);
                    // For example, with 1000 bytes on disk, a reply of "bytes 1000-4999/5000" is
                    // accepted, while "bytes 0-4999/5000" or an unparsable header forces a fresh
                    // download.
                    if (startOffset != resumeInfo.offset) {
                        shouldRetryWithoutRange = true;
                    } else {
                        // The total from Content-Range wins. If it is "*" or missing, the length
                        // saved in metadata is used.
                        long totalLength = resolveTotalLength(
                                contentRange,
                                resumeInfo.totalLength);
                        return new Attempt(currentConnection, resumeInfo.offset, totalLength);
                    }
                } else if (responseCode == HTTP_RANGE_NOT_SATISFIABLE) {
                    shouldRetryWithoutRange = true;
                }
            }

            if (responseCode == HttpURLConnection.HTTP_OK) {
                if (resumeInfo.offset > 0) {
                    logger.warning(TAG, "Server ignored range request, restart download from scratch");
                    discardResumeFiles();
                }
                return new Attempt(
                        currentConnection,
                        0,
                        currentConnection.getContentLengthLong());
            }

            // On the second pass resumeInfo is empty, so only 200 can succeed. Any other status,
            // including a repeated 416, ends in the exception below.
            if (shouldRetryWithoutRange && resumeAttempt == 0) {
                logger.warning(TAG, "Resume point rejected, responseCode:" +
                        responseCode + ", retry without range");
                currentConnection.disconnect();
                discardResumeFiles();
                resumeInfo = ResumeInfo.empty();
                continue;
            }

            currentConnection.disconnect();
            throw new IllegalStateException("Server returned HTTP " + responseCode);
        }
        throw new IllegalStateException("Resolve download range failed");
    }

    /**
     * Follows redirects by hand so the Range and If-Range headers are set again on every hop. Each
     * request is stored in the shared connection field before it connects, so interruptTransfer
     * can disconnect it.
     */
    private HttpURLConnection openConnection(String initialUrl, ResumeInfo resumeInfo) throws Exception {
        URL nextUrl = new URL(initialUrl);
        for (int redirect = 0; redirect <= MAX_REDIRECTS; redirect++) {
            HttpURLConnection currentConnection = (HttpURLConnection) nextUrl.openConnection();
            connection = currentConnection;
            // Checked after the connection is published. A pause arriving between those steps is
            // caught here, or by the disconnect that interruptTransfer issues on the published
            // connection.
            if (state != STATE_RUNNING) {
                throw new InterruptedIOException("Download stopped");
            }
            currentConnection.setConnectTimeout(15_000);
            currentConnection.setReadTimeout(30_000);
            currentConnection.setInstanceFollowRedirects(false);
            if (resumeInfo.offset > 0) {
                currentConnection.setRequestProperty("Range", "bytes=" + resumeInfo.offset + "-");
                String validator = resumeInfo.validator();
                // With no ETag or Last-Modified stored, a bare Range is sent, and a partial reply
                // is accepted if its start offset matches.
                if (!TextUtils.isEmpty(validator)) {
                    currentConnection.setRequestProperty("If-Range", validator);
                }
            }
            trace("connect host=" + nextUrl.getHost() +
                    " redirect=" + redirect +
                    " offset=" + resumeInfo.offset +
                    " connectTimeoutMs=15000 readTimeoutMs=30000", null);
            int responseCode = currentConnection.getResponseCode();
            trace("response=" + responseCode +
                    " contentLength=" + currentConnection.getContentLengthLong() +
                    " contentRange=" + currentConnection.getHeaderField("Content-Range"), null);
            if (responseCode == HttpURLConnection.HTTP_MOVED_PERM ||
                    responseCode == HttpURLConnection.HTTP_MOVED_TEMP ||
                    responseCode == HttpURLConnection.HTTP_SEE_OTHER ||
                    responseCode == 307 ||
                    responseCode == 308) {
                String location = currentConnection.getHeaderField("Location");
                currentConnection.disconnect();
                if (location == null || location.length() == 0) {
                    throw new IllegalStateException("Redirect without Location header");
                }
                // Resolves a relative Location against the current URL. For example,
                // "/files/a.apk" keeps the scheme and host of the previous hop.
                nextUrl = new URL(nextUrl, location);
                continue;
            }
            return currentConnection;
        }
        throw new IllegalStateException("Too many redirects");
    }

    private void publishProgress(int progress) {
        ThreadUtil.runOnUiThread(() -> listener.onProgress(progress));
    }

    /**
     * Integer percent capped at 100. For example, 2,500,000 of 10,000,000 gives 25, and an unknown
     * or zero total gives 0.
     */
    private static int computeProgress(long value, long total) {
        if (total <= 0) {
            return 0;
        }
        return (int) Math.min(100L, value * 100L / total);
    }

    private static long resolveTotalLength(String contentRange, long fallback) {
        long total = parseContentRangeTotal(contentRange);
        return total > 0 ? total : fallback;
    }

    /**
     * For "bytes 1000-1999/5000" the space is at index 5 and the first dash at index 10, giving
     * 1000. A missing space, a dash before the space, or non-digits gives -1.
     */
    private static long parseContentRangeStart(String contentRange) {
        if (TextUtils.isEmpty(contentRange)) {
            return -1;
        }
        int space = contentRange.indexOf(' ');
        int dash = contentRange.indexOf('-');
        if (space < 0 || dash <= space) {
            return -1;
        }
        try {
            return Long.parseLong(contentRange.substring(space + 1, dash).trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Takes the text after the last slash. From "bytes 1000-1999/5000" it returns 5000. A trailing
     * slash, "*", or other non-numeric text returns -1.
     */
    private static long parseContentRangeTotal(String contentRange) {
        if (TextUtils.isEmpty(contentRange)) {
            return -1;
        }
        int slash = contentRange.lastIndexOf('/');
        if (slash < 0 || slash == contentRange.length() - 1) {
            return -1;
        }
        try {
            return Long.parseLong(contentRange.substring(slash + 1).trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Returns an empty resume point, and deletes what it finds, when there is no part file, the
     * part file is empty, metadata is missing or unreadable, the URL differs, or the part is
     * already at least the recorded total.
     */
    private ResumeInfo loadResumeInfo() {
        if (!partFile.isFile()) {
            deleteMetaFile();
            return ResumeInfo.empty();
        }
        long partLength = partFile.length();
        JSONObject meta = readMetaFile();
        if (partLength <= 0 ||
                meta == null ||
                !TextUtils.equals(downloadUrl, meta.optString(META_KEY_URL))) {
            discardResumeFiles();
            return ResumeInfo.empty();
        }
        long totalLength = meta.optLong(META_KEY_TOTAL_LENGTH, 0);
        // A part file that reached the full length never got renamed, so it is unusable for a
        // Range request. The download starts over.
        if (totalLength > 0 && partLength >= totalLength) {
            discardResumeFiles();
            return ResumeInfo.empty();
        }
        return new ResumeInfo(
                partLength,
                meta.optString(META_KEY_ETAG),
                meta.optString(META_KEY_LAST_MODIFIED),
                totalLength);
    }

    private JSONObject readMetaFile() {
        if (!metaFile.isFile()) {
            return null;
        }
        try {
            // Sizes the buffer from the file length and loops, because a single read may return
            // fewer bytes. Any read or JSON parse error becomes null, which loadResumeInfo treats
            // as no metadata.
            byte[] bytes = new byte[(int) metaFile.length()];
            int offset = 0;
            try (FileInputStream input = new FileInputStream(metaFile)) {
                while (offset < bytes.length) {
                    int read = input.read(bytes, offset, bytes.length - offset);
                    if (read < 0) {
                        break;
                    }
                    offset += read;
                }
            }
            return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        } catch (Exception e) {
            logger.warning(TAG, "Read download metadata failed: " + e);
            return null;
        }
    }

    private void saveMetaFile(HttpURLConnection currentConnection, long totalLength) {
        try {
            JSONObject meta = new JSONObject();
            meta.put(META_KEY_URL, downloadUrl);
            meta.put(META_KEY_ETAG, safeHeader(currentConnection, "ETag"));
            meta.put(META_KEY_LAST_MODIFIED, safeHeader(currentConnection, "Last-Modified"));
            meta.put(META_KEY_TOTAL_LENGTH, totalLength);
            writeMetaFile(meta);
        } catch (Exception e) {
            logger.warning(TAG, "Save download metadata failed: " + e);
        }
    }

    private void writeMetaFile(JSONObject meta) throws Exception {
        // Writes the JSON to a staging file and then renames it over the old one. A failed write
        // leaves the previous metadata untouched instead of a truncated file.
        File tempFile = new File(metaFile.getAbsolutePath() + ".tmp");
        try (FileOutputStream output = new FileOutputStream(tempFile)) {
            output.write(meta.toString().getBytes(StandardCharsets.UTF_8));
            output.flush();
        }
        deleteFileQuietly(metaFile);
        if (!tempFile.renameTo(metaFile)) {
            throw new IllegalStateException("Rename metadata failed: " + tempFile.getAbsolutePath());
        }
    }

    private static String safeHeader(HttpURLConnection currentConnection, String name) {
        String value = currentConnection.getHeaderField(name);
        return value == null ? "" : value;
    }

    private void prepareDownloadDir() {
        File parent = destinationFile.getParentFile();
        // Throws on failure. The exception is not a network type, so download reports it through
        // onFailure without retrying.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IllegalStateException("Create download directory failed: " + parent.getAbsolutePath());
        }
    }

    private void deleteOldApk() {
        if (destinationFile.exists()) {
            deleteFileQuietly(destinationFile);
        }
    }

    private void discardResumeFiles() {
        deleteFileQuietly(partFile);
        deleteMetaFile();
    }

    private void deleteMetaFile() {
        deleteFileQuietly(metaFile);
        // Also removes a staging file left by an interrupted writeMetaFile.
        deleteFileQuietly(new File(metaFile.getAbsolutePath() + ".tmp"));
    }

    private static void deleteFileQuietly(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        if (!file.delete()) {
            logger.warning(TAG, "Delete file failed: " + file.getAbsolutePath());
        }
    }

    /**
     * Only these I/O exception types are retried. HTTP status errors, failed renames and directory
     * errors are thrown as IllegalStateException and end the run at once.
     */
    private static boolean isRetryableNetworkFailure(Exception e) {
        return e instanceof SocketException ||
                e instanceof InterruptedIOException ||
                e instanceof ProtocolException ||
                e instanceof EOFException ||
                e instanceof UnknownHostException;
    }

    private void reportCancelled() {
        // Shared by the worker and cancelPaused. The flag makes the cleanup and the onCancelled
        // post happen once, whichever caller arrives first.
        synchronized (this) {
            if (cancellationReported) {
                return;
            }
            cancellationReported = true;
        }
        trace("terminal cancelled", null);
        // Cancelling, unlike pausing, deletes the part and metadata files, so a later task for the
        // same URL starts from zero.
        discardResumeFiles();
        ThreadUtil.runOnUiThread(listener::onCancelled);
    }

    /**
     * Diagnostic log line with task identity, timing, byte counts, and network and power status.
     * It is called from the caller's thread as well as the worker.
     */
    void trace(String event, Throwable throwable) {
        long now = SystemClock.elapsedRealtime();
        StringBuilder message = new StringBuilder()
                .append("task=").append(Integer.toHexString(System.identityHashCode(this)))
                .append(" elapsedMs=").append(now - createdAtMs)
                .append(" event=").append(event)
                .append(" state=").append(state)
                .append(" running=").append(running)
                .append(" bytes=").append(downloadedBytes).append('/').append(currentTotalLength)
                .append(" partBytes=").append(partFile.length())
                .append(" sinceLastReadMs=").append(lastReadAtMs == 0 ? -1 : now - lastReadAtMs)
                .append(" thread=").append(Thread.currentThread().getName());
        try {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            PowerManager powerManager =
                    (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (connectivityManager != null) {
                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(
                        connectivityManager.getActiveNetwork());
                message.append(" network=")
                        .append(capabilities == null ? "none" : capabilities.toString())
                        .append(" restrictBackground=")
                        .append(connectivityManager.getRestrictBackgroundStatus());
            }
            if (powerManager != null) {
                message.append(" interactive=").append(powerManager.isInteractive())
                        .append(" deviceIdle=").append(powerManager.isDeviceIdleMode())
                        .append(" powerSave=").append(powerManager.isPowerSaveMode());
            }
        } catch (RuntimeException diagnosticError) {
            message.append(" diagnosticError=").append(diagnosticError);
        }
        String line = message.toString();
        if (throwable == null) {
            Log.i(TAG, line);
        } else {
            Log.w(TAG, line, throwable);
        }
    }

    private static String upperMd5(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(value.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : bytes) {
                hex.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            // Keeps 16 of the 32 uppercase hex digits, from index 8 up to 24. If the digest is
            // unavailable, it falls back to the decimal absolute value of the string hash.
            return hex.toString().toUpperCase(Locale.US).substring(8, 24);
        } catch (Exception e) {
            return String.valueOf(Math.abs(value.hashCode()));
        }
    }

    /**
     * Result of openAttempt: the live connection, the byte offset the body starts at, and the
     * total size, or a non-positive value when unknown.
     */
    private static final class Attempt {
        final HttpURLConnection connection;
        final long offset;
        final long totalLength;

        Attempt(HttpURLConnection connection, long offset, long totalLength) {
            this.connection = connection;
            this.offset = offset;
            this.totalLength = totalLength;
        }
    }

    /**
     * Resume point read from disk. The offset is the part file length, and the total comes from
     * metadata, with 0 meaning unknown.
     */
    private static final class ResumeInfo {
        final long offset;
        final String etag;
        final String lastModified;
        final long totalLength;

        ResumeInfo(long offset, String etag, String lastModified, long totalLength) {
            this.offset = offset;
            this.etag = etag;
            this.lastModified = lastModified;
            this.totalLength = totalLength;
        }

        static ResumeInfo empty() {
            return new ResumeInfo(0, "", "", 0);
        }

        /**
         * Prefers the ETag over Last-Modified for If-Range. Both empty yields an empty string, and
         * openConnection then omits the header.
         */
        String validator() {
            if (!TextUtils.isEmpty(etag)) {
                return etag;
            }
            return lastModified;
        }
    }
}
