/*
 * Drives MainActivity through Robolectric, starting each test from an activity launched the way
 * the launcher does. Tests then call the WebViewClient, the WebChromeClient and the two JavaScript
 * bridge objects that the activity installs on its WebView. Asset requests go through serve, and
 * the expected bytes are read from the same APK assets. File picks and backup exports are answered
 * by feeding results back into the shadow activity, and answers from the storage thread are
 * awaited by polling the last evaluated script.
 */
package com.solravik.quran.flipbook;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebResourceError;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Each job of MainActivity, through the activity that the launcher intent starts. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Every served path is appended to this asset-host prefix, so requests in these tests match
     * the host, scheme and port that the client accepts.
     */
    private static final String ASSETS = "https://appassets.androidplatform.net/assets/";
    private static final String CLIP = "audio/fatiha.ogg";

    private ActivityController<? extends Activity> controller;
    private Activity activity;
    private WebView webView;
    private ShadowWebView page;
    /**
     * Collects each value the page's file-chooser callback receives, in order; a null entry means
     * the chooser was answered with no document.
     */
    private final List<Uri[]> chosen = new ArrayList<>();

    @Before
    public void launch() throws Exception {
        // Shares StartTest's launch so the activity is the one the launcher intent resolves to,
        // already run through setup.
        controller = StartTest.launch();
        activity = controller.get();
        webView = StartTest.webViewOf(activity);
        page = shadowOf(webView);
    }

    @Test
    public void servesTheShippedAssetsWithTheirTypes() throws Exception {
        // Text assets must come back with their own MIME type and UTF-8 encoding, byte for byte
        // equal to the packaged file.
        String[][] files = {
            {"index.html", "text/html"}, {"reader.html", "text/html"}, {"catalog.json", "application/json"}};
        for (String[] file : files) {
            WebResourceResponse response = serve(file[0], null);
            assertEquals(200, response.getStatusCode());
            assertEquals(file[1], response.getMimeType());
            assertEquals("UTF-8", response.getEncoding());
            assertArrayEquals(asset(file[0]), body(response));
        }
        // The clip list is read from catalog.json's audio array, so every clip the catalog names
        // is served and its bytes field must equal the real file size.
        JSONArray audio = new JSONObject(new String(asset("catalog.json"), UTF_8)).getJSONArray("audio");
        for (int index = 0; index < audio.length(); index++) {
            String clip = "audio/" + audio.getJSONObject(index).getString("file");
            byte[] real = asset(clip);
            WebResourceResponse response = serve(clip, null);
            assertEquals(200, response.getStatusCode());
            assertEquals("audio/ogg", response.getMimeType());
            // Audio is binary, so the response is expected to carry no text encoding.
            assertNull(response.getEncoding());
            assertEquals(real.length, audio.getJSONObject(index).getLong("bytes"));
            assertArrayEquals(real, body(response));
        }
    }

    @Test
    public void refusesMissingUnsafeAndForeignUrls() {
        // Each path must give 404: a missing file, a parent step, dots encoded twice (%252e
        // becomes %2e, then a dot), a colon suffix and encoded backslashes around a parent step.
        for (String path : new String[] {
                "missing.html", "audio/../index.html", "%252e%252e/index.html", "index.html:x", "audio%5C..%5Cindex.html"}) {
            assertEquals(path, 404, serve(path, null).getStatusCode());
        }
        // Requests off the asset host give 403 instead: another host, plain http, a non-default
        // port, and a URL with user info.
        for (String url : new String[] {
                "https://example.com/assets/index.html", "http://appassets.androidplatform.net/assets/index.html",
                "https://appassets.androidplatform.net:8443/assets/index.html",
                "https://user@appassets.androidplatform.net/assets/index.html"}) {
            assertEquals(url, 403, client().shouldInterceptRequest(webView, new AssetRequest(url, false)).getStatusCode());
        }
    }

    @Test
    public void rangesServeExactlyThoseBytesOfTheClip() throws Exception {
        byte[] clip = asset(CLIP);
        int length = clip.length;
        // Three range forms: an explicit span, a suffix of the last 300 bytes (for a 10000-byte
        // clip that is 9700-9999), and an end past the file that is expected to be cut to length -
        // 1.
        assertRange(clip, "bytes=100-199", 100, 199);
        assertRange(clip, "bytes=-300", length - 300, length - 1);
        assertRange(clip, "bytes=" + (length - 50) + "-99999", length - 50, length - 1);
    }

    private void assertRange(byte[] clip, String range, int start, int end) throws IOException {
        WebResourceResponse response = serve(CLIP, range);
        assertEquals(range, 206, response.getStatusCode());
        // The 206 answer must state the exact span and total size, and Content-Length must be end
        // - start + 1, e.g. 100 for bytes 100-199.
        assertEquals("bytes " + start + '-' + end + '/' + clip.length, response.getResponseHeaders().get("Content-Range"));
        assertEquals(Integer.toString(end - start + 1), response.getResponseHeaders().get("Content-Length"));
        assertArrayEquals(Arrays.copyOfRange(clip, start, end + 1), body(response));
    }

    @Test
    public void unsatisfiableRangesAnswer416() throws Exception {
        int length = asset(CLIP).length;
        // A unit other than bytes, a start equal to the clip length, and an empty suffix must each
        // give 416 with a Content-Range naming only the total length.
        for (String range : new String[] {"items=0-1", "bytes=" + length + "-" + (length + 10), "bytes=-0"}) {
            WebResourceResponse response = serve(CLIP, range);
            assertEquals(range, 416, response.getStatusCode());
            assertEquals("bytes */" + length, response.getResponseHeaders().get("Content-Range"));
        }
    }

    @Test
    public void navigationStaysInsideTheAppAndOnlyMainFrameErrorsToast() {
        // Links inside the asset host load in the WebView (false); a foreign link is taken over
        // (true) and shows one toast.
        assertFalse(client().shouldOverrideUrlLoading(webView, new AssetRequest(ASSETS + "reader.html", true)));
        assertEquals(0, ShadowToast.shownToastCount());
        assertTrue(client().shouldOverrideUrlLoading(webView, new AssetRequest("https://example.com/", true)));
        assertEquals(1, ShadowToast.shownToastCount());

        WebResourceError error = new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_FILE_NOT_FOUND; }
            @Override public CharSequence getDescription() { return "Not Found"; }
        };
        // A failed subresource must not toast; only the main-frame failure adds the second toast.
        client().onReceivedError(webView, new AssetRequest(ASSETS + "missing.png", false), error);
        assertEquals(1, ShadowToast.shownToastCount());
        client().onReceivedError(webView, new AssetRequest(ASSETS + "index.html", true), error);
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void fileChooserHandsThePickedDocumentToThePage() {
        Intent picker = openChooser();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        Uri document = Uri.parse("content://docs/backup.json");
        // The picked content URI must reach the page as a one-element array.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(document));
        assertArrayEquals(new Uri[] {document}, chosen.get(0));
    }

    @Test
    public void fileChooserAnswersNullToCancelFilesAndReplacedChoosers() {
        // Four chooser cases yield three nulls: a cancel, a plain file URI, and the third chooser,
        // answered null when the fourth replaces it; the fourth is still waiting.
        shadowOf(activity).receiveResult(openChooser(), Activity.RESULT_CANCELED, null);
        shadowOf(activity).receiveResult(openChooser(), Activity.RESULT_OK,
                new Intent().setData(Uri.parse("file:///sdcard/backup.json")));
        openChooser();
        openChooser();
        assertEquals(Arrays.asList(null, null, null), chosen);
    }

    @Test
    public void backupExportWritesTheExactBytesToThePickedDocument() throws Exception {
        ByteArrayOutputStream document = new ByteArrayOutputStream();
        Uri target = Uri.parse("content://docs/backup.json");
        shadowOf(activity.getContentResolver()).registerOutputStream(target, document);
        // The JSON holds non-ASCII text, so the byte comparison below checks that the document
        // receives the string's UTF-8 encoding.
        String json = "{\"pages\":{\"juz-1\":7,\"جزء\":2}}";
        storage().exportBackup("backup-1", json);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(target));
        // A saved export is reported with true and a trailing null argument in the result script.
        assertTrue(awaitResult("backup-1", true).endsWith(",null);"));
        assertArrayEquals(json.getBytes(UTF_8), document.toByteArray());
    }

    @Test
    public void backupExportReportsEachFailure() throws Exception {
        // An invalid request id must be dropped before any picker starts and before any script is
        // sent back.
        storage().exportBackup("not valid!", "{}");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertNull(page.getLastEvaluatedJavascript());

        // Fits the char limit, but not the byte limit once encoded.
        storage().exportBackup("large", "ب".repeat(2_700_000));
        // Each Arabic letter takes two bytes in UTF-8, so 2,700,000 chars become 5,400,000 bytes.
        awaitResult("large", false);

        // A second export while the first picker is open fails at once; cancelling the first then
        // reports false with a null last argument.
        storage().exportBackup("first", "{}");
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        storage().exportBackup("second", "{}");
        awaitResult("second", false);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertTrue(awaitResult("first", false).endsWith(",null);"));

        // A file URI picked for the backup must be refused even though a stream is registered for
        // it.
        Uri plainFile = Uri.parse("file:///sdcard/backup.json");
        shadowOf(activity.getContentResolver()).registerOutputStream(plainFile, new ByteArrayOutputStream());
        storage().exportBackup("plain-file", "{}");
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(plainFile));
        awaitResult("plain-file", false);

        // A stream that throws on every write stands for a full disk; the export must then report
        // false.
        Uri full = Uri.parse("content://docs/full.json");
        shadowOf(activity.getContentResolver()).registerOutputStream(full, new OutputStream() {
            @Override public void write(int value) throws IOException { throw new IOException("No space left"); }
        });
        storage().exportBackup("write", "{}");
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(full));
        awaitResult("write", false);
    }

    @Test
    public void screenStaysOnOnlyWhileResumedAndPlaying() {
        // The playback bridge is fetched under the name the page uses, and the keep-screen-on flag
        // is checked after each pause, resume and state change.
        MainActivity.Playback playback = (MainActivity.Playback) page.getJavascriptInterface("SolravikPlayback");
        playback.setActive(true);
        assertTrue(screenKeptOn());
        controller.pause();
        assertFalse(screenKeptOn());
        controller.resume();
        assertTrue(screenKeptOn());
        playback.setActive(false);
        assertFalse(screenKeptOn());

        // Once the WebView has loaded a foreign URL, the test expects setActive(true) to leave the
        // flag clear.
        webView.loadUrl("https://example.com/");
        playback.setActive(true);
        assertFalse(screenKeptOn());
    }

    @Test
    public void pauseAsksThePageToFlushItsState() {
        controller.pause();
        // Pausing must send exactly this script, which calls the page's flush function only if the
        // page defines it.
        assertEquals("window.flushSolravikState && window.flushSolravikState();", page.getLastEvaluatedJavascript());
    }

    @Test
    public void backStaysWhenThePageClosedALayerAndElseLeaves() {
        // Back asks the page first; the test answers its callback by hand, and true keeps the
        // activity open while false finishes it.
        activity.onBackPressed();
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void destroyRemovesTheBridgesAndAnswersAWaitingChooser() {
        openChooser();
        // Destroying must remove both bridges, answer the waiting chooser with null, and destroy
        // the WebView.
        controller.pause().stop().destroy();
        assertNull(page.getJavascriptInterface("SolravikStorage"));
        assertNull(page.getJavascriptInterface("SolravikPlayback"));
        assertEquals(Collections.singletonList(null), chosen);
        assertTrue(page.wasDestroyCalled());
    }

    @Test
    public void consoleMessagesAreLoggedWithSourceAndLine() {
        // The log line must be the message followed by the source and line number in parentheses,
        // under the app's log tag.
        page.getWebChromeClient().onConsoleMessage(
                new ConsoleMessage("ready", ASSETS + "index.html", 42, ConsoleMessage.MessageLevel.LOG));
        assertTrue(ShadowLog.getLogsForTag("SolravikQuran").stream()
                .anyMatch(item -> item.msg.equals("ready (" + ASSETS + "index.html:42)")));
    }

    private WebViewClient client() {
        return page.getWebViewClient();
    }

    private WebResourceResponse serve(String path, String range) {
        AssetRequest request = new AssetRequest(ASSETS + path, false);
        // The header name is sent in lowercase, so the client is expected to find range whatever
        // its case.
        if (range != null) request.header("range", range);
        return client().shouldInterceptRequest(webView, request);
    }

    private static byte[] body(WebResourceResponse response) throws IOException {
        return response.getData().readAllBytes();
    }

    private byte[] asset(String path) throws IOException {
        try (InputStream input = activity.getAssets().open(path)) {
            return input.readAllBytes();
        }
    }

    private Intent openChooser() {
        // chosen::add becomes the page callback, and a true return means the activity took the
        // request and started a picker.
        assertTrue(page.getWebChromeClient().onShowFileChooser(webView, chosen::add, null));
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    private MainActivity.BackupStorage storage() {
        return (MainActivity.BackupStorage) page.getJavascriptInterface("SolravikStorage");
    }

    /** Waits for the storage thread, then returns the result script that answers this request. */
    private String awaitResult(String requestId, boolean saved) throws InterruptedException {
        // Only the prefix up to the saved flag is matched; the remaining argument varies between
        // success and failure.
        String call = "window.solravikBackupResult(\"" + requestId + "\"," + saved + ',';
        // Polls up to 500 times, 10 ms apart (about 5 s), idling the main looper each round so
        // scripts posted from the storage thread run.
        for (int tries = 0; tries < 500 && !String.valueOf(page.getLastEvaluatedJavascript()).contains(call); tries++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(page.getLastEvaluatedJavascript(), String.valueOf(page.getLastEvaluatedJavascript()).contains(call));
        return page.getLastEvaluatedJavascript();
    }

    private boolean screenKeptOn() {
        // Reads the live window flags, so the check reflects the latest add or clear by the
        // activity.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }
}
