/*
 * Drives ApkDownloadTask end to end against an in-process HTTP server on a random loopback port,
 * serving a fixed pseudo-random body. Each test starts a task with a Recorder listener and polls
 * the Robolectric main looper until the expected event arrives. It then checks the events, the
 * bytes on disk, the resume files and the exact requests the server logged. Server behaviour is
 * steered per test through rangeMode and trickle, and requests is the shared log that every
 * handler call appends to before answering.
 */
package com.cyverio.appdownload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApkDownloadTaskTest {
    /**
     * 300 × 1024 = 307200 bytes, so it splits evenly into halves and into 75 chunks of 4096; it is
     * filled once from a fixed seed, so every run and every request serve the same bytes.
     */
    private static final byte[] BODY = new byte[300 * 1024];
    /**
     * ETag and Last-Modified are sent on every response, and the resume tests expect one of them
     * to come back as If-Range.
     */
    private static final String ETAG = "\"v1\"";
    private static final String LAST_MODIFIED = "Tue, 01 Dec 2026 10:00:00 GMT";

    static {
        new Random(7).nextBytes(BODY);
    }

    private final Context context = RuntimeEnvironment.getApplication();
    /** "path Range If-Range" of each request the server got. */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;
    /**
     * Base URL with the port the OS picked; it is also used to build the absolute Location that
     * /moved sends.
     */
    private String base;
    /** How /app.apk answers a Range request: "honour", "ignore", "416" or "elsewhere". */
    private volatile String rangeMode = "honour";
    /**
     * When set, serveApk sleeps 10 ms after each 4096-byte chunk, stretching a full body to
     * roughly 750 ms so that pause and cancel land mid-download.
     */
    private volatile boolean trickle;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the OS choose a free port, and backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // A delay of 0 stops without waiting for open exchanges, so a trickling response left
        // behind by pause or cancel does not hold up teardown.
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String range = exchange.getRequestHeaders().getFirst("Range");
        // The request is logged before any answer, so the /cut.apk count below already includes
        // it; absent headers appear as the text null.
        requests.add(path + " " + range + " " + exchange.getRequestHeaders().getFirst("If-Range"));
        exchange.getResponseHeaders().add("ETag", ETAG);
        exchange.getResponseHeaders().add("Last-Modified", LAST_MODIFIED);
        switch (path) {
            case "/moved":
                exchange.getResponseHeaders().add("Location", base + "/hop/next");
                // Length -1 tells HttpServer the response has no body.
                exchange.sendResponseHeaders(301, -1);
                break;
            case "/hop/next":
                // Relative Location: resolved against /hop/next it points to /app.apk, so the
                // request log shows whether the task resolved it.
                exchange.getResponseHeaders().add("Location", "../app.apk");
                exchange.sendResponseHeaders(307, -1);
                break;
            case "/nolocation":
                // A redirect status with no Location, which the task is expected to report as a
                // failure.
                exchange.sendResponseHeaders(302, -1);
                break;
            case "/cut.apk":
                // Only the first request to /cut.apk gives a count of 1, because it was just
                // logged; any retry gets a normal answer.
                if (requests.stream().filter(r -> r.startsWith(path)).count() == 1) {
                    exchange.sendResponseHeaders(200, BODY.length);
                    // Promises the whole body but writes only half (153600 bytes), then throws so
                    // the connection drops mid-body.
                    exchange.getResponseBody().write(BODY, 0, BODY.length / 2);
                    exchange.getResponseBody().flush();
                    throw new IOException("cut short"); // the server then drops the connection
                }
                serveApk(exchange, range);
                break;
            case "/app.apk":
                // In ignore mode the Range header is dropped, so a ranged request still gets a
                // plain 200 with the whole body.
                serveApk(exchange, "ignore".equals(rangeMode) ? null : range);
                break;
            default:
                exchange.sendResponseHeaders(404, -1);
        }
        exchange.close();
    }

    private void serveApk(HttpExchange exchange, String range) throws IOException {
        // In 416 mode every ranged request is refused, which should push the task to start over
        // without a range.
        if (range != null && "416".equals(rangeMode)) {
            exchange.sendResponseHeaders(416, -1);
            return;
        }
        // For Range bytes=100000- the substring strips the prefix and the trailing dash, giving
        // 100000; elsewhere mode serves from 0 instead, so the Content-Range does not start where
        // the task asked.
        int from = range == null || "elsewhere".equals(rangeMode)
                ? 0 : Integer.parseInt(range.substring("bytes=".length(), range.length() - 1));
        if (range != null) {
            exchange.getResponseHeaders().add("Content-Range",
                    "bytes " + from + "-" + (BODY.length - 1) + "/" + BODY.length);
        }
        // A ranged request gets 206 even in elsewhere mode; the length is what remains from the
        // start offset, e.g. 307200 - 100000 = 207200 for the standard part.
        exchange.sendResponseHeaders(range == null ? 200 : 206, BODY.length - from);
        OutputStream output = exchange.getResponseBody();
        // Each chunk is flushed, so the client sees bytes arrive steadily during a trickled
        // transfer.
        for (int offset = from; offset < BODY.length; offset += 4096) {
            output.write(BODY, offset, Math.min(4096, BODY.length - offset));
            output.flush();
            if (trickle) {
                sleep(10);
            }
        }
    }

    /**
     * Records ending callbacks as text, in order; progress is kept only as the latest value, so
     * events holds just complete, failure, paused and cancelled entries.
     */
    private static final class Recorder implements ApkDownloadTask.Listener {
        final List<String> events = new ArrayList<>();
        /**
         * Starts at -1 so that a first report of 0 passes the check that progress never goes back.
         */
        int progress = -1;
        File file;

        @Override
        public void onProgress(int progress) {
            assertTrue("progress went back: " + events, progress >= this.progress);
            this.progress = progress;
        }

        @Override
        public void onComplete(File file) {
            this.file = file;
            events.add("complete");
        }

        @Override
        public void onFailure(Exception e) {
            events.add("failure " + e.getMessage());
        }

        @Override
        public void onPaused(int progress) {
            events.add("paused " + progress);
        }

        @Override
        public void onCancelled() {
            events.add("cancelled");
        }
    }

    /**
     * Polls for up to 20 seconds, idling the main looper between checks so work posted there runs;
     * fails with timed out once the deadline passes.
     */
    private static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            sleep(5);
        }
    }

    /** Lets the worker end and the main looper run what it posted, then returns the events. */
    private static List<String> settle(Recorder recorder) {
        // The pause gives the worker time to deliver any further callback, so callers can assert
        // that no event follows the one they waited for.
        sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        return recorder.events;
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag rather than swallowing it.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Starts a task for the given server path and blocks until the condition holds.
     */
    private ApkDownloadTask start(String path, Recorder recorder, BooleanSupplier until) {
        ApkDownloadTask task = new ApkDownloadTask(context, base + path, recorder);
        task.start();
        await(until);
        return task;
    }

    private ApkDownloadTask run(String path, Recorder recorder) {
        // Waits for the first ending event; progress alone does not end the wait.
        return start(path, recorder, () -> !recorder.events.isEmpty());
    }

    /**
     * A whole download means exactly one complete event, progress at 100, the destination file
     * reported with bytes equal to BODY, and both resume files gone.
     */
    private static void assertCompletedWhole(ApkDownloadTask task, Recorder recorder) throws IOException {
        assertEquals(Arrays.asList("complete"), recorder.events);
        assertEquals(100, recorder.progress);
        assertEquals(task.getDestinationFile(), recorder.file);
        assertArrayEquals(BODY, Files.readAllBytes(recorder.file.toPath()));
        assertFalse(task.getPartFile().exists());
        assertFalse(task.getMetaFile().exists());
    }

    /** Starts a trickled download and waits until some of it has arrived. */
    private ApkDownloadTask startTrickled(Recorder recorder) {
        trickle = true;
        // Waiting for at least 10% makes sure a part exists before the test pauses or cancels.
        return start("/app.apk", recorder, () -> recorder.progress >= 10);
    }

    /** Leaves the first 100000 bytes of /app.apk as a part, with a .part.json saved for the given URL. */
    private void writePart(String url, String etag) throws Exception {
        // The task is built only to learn the part and meta paths; it is never started.
        ApkDownloadTask task = new ApkDownloadTask(context, base + "/app.apk", new Recorder());
        // mkdirs lets the part be written before any download has created the folder.
        task.getPartFile().getParentFile().mkdirs();
        // Exactly 100000 bytes, matching the bytes=100000- Range the resume tests expect.
        Files.write(task.getPartFile().toPath(), Arrays.copyOf(BODY, 100_000));
        // Uses the same keys that pauseKeepsResumeFiles reads back after a real pause; an empty
        // etag lets a case check the Last-Modified fallback.
        JSONObject meta = new JSONObject()
                .put("url", url)
                .put("etag", etag)
                .put("lastModified", LAST_MODIFIED)
                .put("totalLength", BODY.length);
        Files.write(task.getMetaFile().toPath(), meta.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void downloadsApkIntoDownloadDir() throws Exception {
        Recorder recorder = new Recorder();
        ApkDownloadTask task = run("/app.apk", recorder);

        assertCompletedWhole(task, recorder);
        assertEquals(ApkDownloadTask.getDownloadDir(context), recorder.file.getParentFile());
        // One plain request, with no Range or If-Range, when nothing was saved.
        assertEquals(Arrays.asList("/app.apk null null"), requests);
    }

    @Test
    public void pauseKeepsResumeFiles() throws Exception {
        Recorder recorder = new Recorder();
        ApkDownloadTask task = startTrickled(recorder);
        task.pause();
        await(() -> !recorder.events.isEmpty());

        // Event text is paused followed by the percent, e.g. paused 42 yields 42.
        int paused = Integer.parseInt(recorder.events.get(0).substring("paused ".length()));
        assertTrue("paused at " + paused, paused > 0 && paused < 100);
        // settle confirms that nothing arrives after the pause.
        assertEquals(1, settle(recorder).size());
        assertTrue(task.getPartFile().length() > 0);
        JSONObject meta = new JSONObject(new String(Files.readAllBytes(task.getMetaFile().toPath()),
                StandardCharsets.UTF_8));
        assertEquals(base + "/app.apk", meta.getString("url"));
        assertEquals(ETAG, meta.getString("etag"));
        assertEquals(LAST_MODIFIED, meta.getString("lastModified"));
        assertEquals(BODY.length, meta.getLong("totalLength"));
        // A fresh task for the same URL reads the saved files and reports the same percent the
        // pause gave.
        assertEquals(paused, new ApkDownloadTask(context, base + "/app.apk", new Recorder()).getResumeProgress());
    }

    @Test
    public void resumesFromPartWithRangeRequest() throws Exception {
        Recorder recorder = new Recorder();
        writePart(base + "/app.apk", ETAG);
        ApkDownloadTask task = run("/app.apk", recorder);

        assertCompletedWhole(task, recorder);
        // A single ranged request from byte 100000, carrying the saved ETag as If-Range.
        assertEquals(Arrays.asList("/app.apk bytes=100000- " + ETAG), requests);
    }

    @Test
    public void resumeFallsBackWhenThePartCannotBeUsed() throws Exception {
        // In every row the saved part cannot be resumed as is, yet the download must still end
        // whole. An empty saved etag puts Last-Modified in If-Range. A 200 reply to a range is
        // used as the full body with no second request. A 416, or a 206 starting at 0 instead of
        // 100000, leads to one fresh request. A part saved for another URL is not used at all.
        String[][] cases = {
                // rangeMode, url saved in .part.json, etag saved, requests expected
                {"honour", "/app.apk", "", "/app.apk bytes=100000- " + LAST_MODIFIED},
                {"ignore", "/app.apk", ETAG, "/app.apk bytes=100000- " + ETAG},
                {"416", "/app.apk", ETAG, "/app.apk bytes=100000- " + ETAG, "/app.apk null null"},
                {"elsewhere", "/app.apk", ETAG, "/app.apk bytes=100000- " + ETAG, "/app.apk null null"},
                {"honour", "/other.apk", ETAG, "/app.apk null null"},
        };
        for (String[] c : cases) {
            rangeMode = c[0];
            // The server and its log are shared across rows, so each row starts from an empty log.
            requests.clear();
            Recorder recorder = new Recorder();
            // Writes a new part for each row, since the previous row's completion removed its own.
            writePart(base + c[1], c[2]);
            ApkDownloadTask task = run("/app.apk", recorder);

            assertCompletedWhole(task, recorder);
            // The message is the row's mode and URL so a failing row can be told apart; the
            // expected requests are the row's entries from index 3 on.
            assertEquals(c[0] + c[1], Arrays.asList(c).subList(3, c.length), requests);
        }
    }

    @Test
    public void cancelRemovesResumeFiles() {
        Recorder recorder = new Recorder();
        ApkDownloadTask task = startTrickled(recorder);
        task.cancel();
        await(() -> !recorder.events.isEmpty());

        // Exactly one cancelled event, with no paused or complete event after it.
        assertEquals(Arrays.asList("cancelled"), settle(recorder));
        assertFalse(task.getPartFile().exists());
        assertFalse(task.getMetaFile().exists());
    }

    @Test
    public void cancelPausedOnlyAfterThePause() {
        Recorder recorder = new Recorder();
        ApkDownloadTask task = startTrickled(recorder);
        // While the download runs, cancelPaused returns false, and the next checks show it has no
        // effect.
        assertFalse(task.cancelPaused());
        sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        // After 100 ms and a looper idle no event has appeared, so the download kept going.
        assertTrue(recorder.events.isEmpty());
        task.pause();
        await(() -> !recorder.events.isEmpty());
        assertTrue(recorder.events.get(0).startsWith("paused"));

        // Once paused it returns true, adds a cancelled event and deletes both resume files.
        assertTrue(task.cancelPaused());
        assertEquals(Arrays.asList(recorder.events.get(0), "cancelled"), settle(recorder));
        assertFalse(task.getPartFile().exists());
        assertFalse(task.getMetaFile().exists());
    }

    @Test
    public void httpErrorFailsWithoutRetry() {
        Recorder recorder = new Recorder();
        run("/missing.apk", recorder);

        assertEquals(Arrays.asList("failure Server returned HTTP 404"), settle(recorder));
        // A single request: the 404 is not retried.
        assertEquals(1, requests.size());
    }

    @Test
    public void followsRedirectsToTheApk() throws Exception {
        Recorder recorder = new Recorder();
        ApkDownloadTask task = run("/moved", recorder);

        assertCompletedWhole(task, recorder);
        // Both the absolute 301 and the relative 307 were followed.
        assertEquals(Arrays.asList("/moved null null", "/hop/next null null", "/app.apk null null"), requests);

        Recorder noLocation = new Recorder();
        run("/nolocation", noLocation);
        // Read without settle, since run already waited for this event.
        assertEquals(Arrays.asList("failure Redirect without Location header"), noLocation.events);
    }

    @Test
    public void shortBodyIsRetriedFromThePart() throws Exception {
        Recorder recorder = new Recorder();
        ApkDownloadTask task = run("/cut.apk", recorder);

        assertCompletedWhole(task, recorder);
        // One cut request, then one ranged retry asking for bytes=153600- (half of 307200) with
        // the ETag as If-Range.
        assertEquals(2, requests.size());
        assertEquals("/cut.apk bytes=" + BODY.length / 2 + "- " + ETAG, requests.get(1));
    }

    @Test
    public void tellsTheTaskFilesFromOthers() throws IOException {
        File dir = Files.createTempDirectory("apk").toFile();
        // Mixed-case names check that suffix matching ignores case.
        for (String name : new String[] {"A.APK", "a.part", "a.Part.Json", "a.part.json.TMP", "a.txt", "a.apk.bak"}) {
            Files.createFile(new File(dir, name).toPath());
        }
        // A directory with an .apk name must not count.
        File folder = new File(dir, "folder.apk");
        folder.mkdir();

        // An .apk counts as managed but not as a resume file.
        assertTrue(ApkDownloadTask.isManagedFile(new File(dir, "A.APK")));
        assertFalse(ApkDownloadTask.isResumeFile(new File(dir, "A.APK")));
        // .part, .part.json and .part.json.tmp count as both managed and resume files.
        for (String name : new String[] {"a.part", "a.Part.Json", "a.part.json.TMP"}) {
            assertTrue(name, ApkDownloadTask.isManagedFile(new File(dir, name)));
            assertTrue(name, ApkDownloadTask.isResumeFile(new File(dir, name)));
        }
        // Other suffixes, a directory and a file that does not exist count as neither.
        for (File other : new File[] {new File(dir, "a.txt"), new File(dir, "a.apk.bak"), folder,
                new File(dir, "missing.apk")}) {
            assertFalse(other.getName(), ApkDownloadTask.isManagedFile(other));
            assertFalse(other.getName(), ApkDownloadTask.isResumeFile(other));
        }
    }
}
