/*
 * Hosts an offline web app in a WebView and serves every request for the asset host from the APK's
 * assets, with HTTP byte-range support; all other URLs are refused. Two JavaScript bridges let the
 * page act on the app. One keeps the screen on while audio plays. The other exports a backup
 * through the system document creator, and it only acts while the WebView's current URL passes
 * isTrustedAssetUri. Backup export is a handshake: exportBackup stores one PendingBackup and
 * launches the picker, onActivityResult writes the bytes on storageExecutor, and finishBackup
 * clears the slot and reports to the page. Lifecycle callbacks keep activityResumed and
 * audioPlaying in step, let the page handle back presses first, and tear down the bridges on
 * destroy.
 */
package com.solravik.quran.flipbook;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private static final String TAG = "SolravikQuran";
    /**
     * Every accepted URL must use this host. OfflineAssetClient answers each request itself, so
     * requests to this host are served from assets rather than fetched.
     */
    private static final String ASSET_HOST = "appassets.androidplatform.net";
    private static final String APP_URL = "https://" + ASSET_HOST + "/assets/index.html";
    /**
     * onActivityResult uses these two codes to tell the file picker apart from the backup-save
     * picker, so they only need to differ.
     */
    private static final int FILE_PICKER_REQUEST = 7402;
    private static final int BACKUP_EXPORT_REQUEST = 7403;
    /**
     * 5 * 1024 * 1024 = 5,242,880. exportBackup checks this limit twice: once against the string's
     * char count and once against its UTF-8 byte count.
     */
    private static final int MAX_BACKUP_BYTES = 5 * 1024 * 1024;
    /**
     * Matches a single range spec in which either side may be empty, so "bytes=-" still matches
     * and is rejected later as a zero suffix. A multi-range header such as "bytes=0-1,5-9" fails
     * to match and gets a 416.
     */
    private static final Pattern RANGE_PATTERN = Pattern.compile("bytes=(\\d*)-(\\d*)", Pattern.CASE_INSENSITIVE);

    private WebView webView;
    /**
     * Callback for the page's file input, held until onActivityResult answers it. Only one is kept
     * at a time.
     */
    private ValueCallback<Uri[]> pendingFileChooser;
    private final ExecutorService storageExecutor = Executors.newSingleThreadExecutor();
    /**
     * The one backup waiting for a save location. While this is non-null, new exports are refused.
     * It is read and written on the UI thread.
     */
    private PendingBackup pendingBackup;
    /**
     * The screen-on flag is set only while this and audioPlaying are both true.
     */
    private boolean activityResumed;
    private boolean audioPlaying;

    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Window window = getWindow();
        window.setStatusBarColor(Color.rgb(18, 52, 73));
        window.setNavigationBarColor(Color.rgb(7, 29, 69));
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // The WebView is built in code and is the activity's whole content view.
        webView = new WebView(this);
        webView.setBackgroundColor(Color.rgb(18, 52, 73));
        setContentView(webView);

        final WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        // Loading file: URLs is off, so pages arrive only through the intercepted https asset
        // URLs. The file chooser below hands back only content: URIs.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        settings.setSupportZoom(false);
        // Lets page audio start without a tap.
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setLoadsImagesAutomatically(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        // The client must be installed before loadUrl so that the very first request is answered
        // from assets.
        webView.setWebViewClient(new OfflineAssetClient(getAssets()));
        // The page reaches these objects as window.SolravikStorage and window.SolravikPlayback.
        webView.addJavascriptInterface(new BackupStorage(), "SolravikStorage");
        webView.addJavascriptInterface(new Playback(), "SolravikPlayback");
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                    FileChooserParams params) {
                // A new chooser request replaces an unanswered one. The old callback gets null, so
                // the page's earlier input resolves as cancelled rather than hanging.
                if (pendingFileChooser != null) pendingFileChooser.onReceiveValue(null);
                pendingFileChooser = callback;
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The params argument is never consulted, so the picker offers any type whatever
                // the page's accept filter says.
                intent.setType("*/*");
                try {
                    startActivityForResult(intent, FILE_PICKER_REQUEST);
                    return true;
                } catch (Exception error) {
                    pendingFileChooser = null;
                    callback.onReceiveValue(null);
                    Toast.makeText(MainActivity.this,
                            "انتخاب فایل در این دستگاه ممکن نشد.", Toast.LENGTH_LONG).show();
                    return false;
                }
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage message) {
                // Page console output goes to logcat with its source and line. Returning true
                // marks the message as handled.
                Log.d(TAG, message.message() + " (" + message.sourceId()
                + ':' + message.lineNumber() + ')');
                return true;
            }
        });

        webView.loadUrl(APP_URL);
    }

    /**
     * Bridge methods run on the WebView's JavaScript thread, so the state change is posted to the
     * UI thread, where window flags and webView.getUrl may be touched.
     */
    public final class Playback {
        @JavascriptInterface
        public void setActive(boolean active) {
            runOnUiThread(() -> {
                // The URL is checked when the runnable executes, so a call from a page that has
                // since navigated away is dropped.
                if (!isTrustedPage()) return;
                audioPlaying = active;
                updatePlaybackScreen();
            });
        }
    }

    /**
     * Example: audio starts while resumed, so the flag is added. onPause clears it while
     * audioPlaying stays true, and onResume adds it again.
     */
    private void updatePlaybackScreen() {
        if (activityResumed && audioPlaying) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    private boolean isTrustedPage() {
        if (webView == null || isFinishing() || isDestroyed()) return false;
        // getUrl is null before the first load. The empty string then parses to a Uri without a
        // scheme, which fails the check.
        Uri url = Uri.parse(webView.getUrl() == null ? "" : webView.getUrl());
        return isTrustedAssetUri(url);
    }

    /**
     * Bridge that receives the page's backup JSON and asks the user where to save it. The result
     * always comes back through backupResult under the same requestId.
     */
    public final class BackupStorage {
        @JavascriptInterface
        public void exportBackup(final String requestId, final String json) {
            // A malformed or missing id is dropped silently, because there is no valid id to
            // report a result under.
            if (requestId == null || !requestId.matches("[A-Za-z0-9_-]{1,96}")) return;
            // UTF-8 never needs fewer bytes than the string has chars, so an over-long string can
            // be rejected before it is encoded.
            if (json == null || json.length() > MAX_BACKUP_BYTES) {
                backupResult(requestId, false, "حجم فایل پشتیبان بیش از حد مجاز است.");
                return;
            }
            final byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
            // Example: 3,000,000 Persian letters pass the char check but take 6,000,000 UTF-8
            // bytes, so they are refused here.
            if (bytes.length > MAX_BACKUP_BYTES) {
                backupResult(requestId, false, "حجم فایل پشتیبان بیش از ۵ مگابایت است.");
                return;
            }
            runOnUiThread(() -> {
                if (!isTrustedPage()) return;
                // A second export while one is still waiting is refused under its own requestId;
                // the first keeps the slot.
                if (pendingBackup != null) {
                    backupResult(requestId, false, "یک درخواست ذخیرهٔ پشتیبان در حال انجام است.");
                    return;
                }
                final PendingBackup backup = new PendingBackup(requestId, bytes);
                pendingBackup = backup;
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("application/json");
                intent.putExtra(Intent.EXTRA_TITLE, "SolravikQuran-Backup.json");
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                try {
                    startActivityForResult(intent, BACKUP_EXPORT_REQUEST);
                } catch (Exception error) {
                    finishBackup(backup, false,
                            "انتخاب محل ذخیرهٔ پشتیبان در این دستگاه ممکن نشد.");
                }
            });
        }
    }

    /**
     * Holds the encoded bytes between the picker launch and the write. finishBackup compares
     * instances by identity.
     */
    private static final class PendingBackup {
        final String requestId;
        final byte[] bytes;

        PendingBackup(String requestId, byte[] bytes) {
            this.requestId = requestId;
            this.bytes = bytes;
        }
    }

    private static boolean isTrustedAssetUri(Uri url) {
        String path = url.getPath();
        return "https".equalsIgnoreCase(url.getScheme())
                && ASSET_HOST.equalsIgnoreCase(url.getHost())
                && (url.getPort() == -1 || url.getPort() == 443)
                && url.getUserInfo() == null
                && path != null && path.startsWith("/assets/");
    }

    /**
     * Posts to the UI thread and drops the result if the page is gone. The boolean is spliced in
     * as a bare true/false literal.
     */
    private void backupResult(final String requestId, final boolean saved, final String message) {
        runOnUiThread(() -> {
            if (!isTrustedPage()) return;
            // JSONObject.quote turns both values into JS string literals. If the page has no
            // solravikBackupResult handler, the call does nothing.
            String script = "window.solravikBackupResult && window.solravikBackupResult("
                    + JSONObject.quote(requestId) + ',' + saved + ','
                    + (message == null ? "null" : JSONObject.quote(message)) + ");";
            webView.evaluateJavascript(script, null);
        });
    }

    /**
     * The slot is cleared only if it still holds this same backup, so a late result cannot wipe a
     * newer pending request. The report is then posted through backupResult.
     */
    private void finishBackup(PendingBackup backup, boolean saved, String message) {
        runOnUiThread(() -> {
            if (pendingBackup == backup) pendingBackup = null;
            backupResult(backup.requestId, saved, message);
        });
    }

    /**
     * Answers every WebView request itself, serving assets or returning an error, and blocks
     * navigation away from the asset host.
     */
    private final class OfflineAssetClient extends WebViewClient {
        private final AssetManager assets;
        /**
         * Maps asset paths such as "audio/x.m4a" to their byte sizes as listed in catalog.json.
         */
        private final Map<String, Long> audioLengths;

        OfflineAssetClient(AssetManager assets) {
            this.assets = assets;
            // The catalog is read once, when the client is built in onCreate.
            this.audioLengths = readAudioLengths();
        }

        /**
         * Example: {"file":"a.m4a","bytes":1200} becomes "audio/a.m4a" -> 1200. Entries with a
         * null file or with bytes missing or not positive are skipped. A read or parse error is
         * logged and returns whatever was gathered so far, which may be empty.
         */
        private Map<String, Long> readAudioLengths() {
            Map<String, Long> lengths = new HashMap<>();
            try (InputStream input = assets.open("catalog.json");
                    ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[8192];
                int read;
                while ((read = input.read(chunk)) != -1) output.write(chunk, 0, read);
                JSONArray audio = new JSONObject(output.toString("UTF-8")).getJSONArray("audio");
                for (int index = 0; index < audio.length(); index++) {
                    JSONObject item = audio.getJSONObject(index);
                    if (!item.isNull("file")) {
                        String file = item.getString("file");
                        long sourceBytes = item.optLong("bytes", 0);
                        // Keys take the same form as the assetPath that openAsset receives, that
                        // is, the part after "/assets/".
                        if (sourceBytes > 0) lengths.put("audio/" + file, sourceBytes);
                    }
                }
            } catch (IOException | JSONException error) {
                Log.w(TAG, "Could not load audio lengths from catalog", error);
            }
            return lengths;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            Uri url = request.getUrl();
            if (!isTrustedAssetUri(url)) {
                return errorResponse(403, "Blocked");
            }

            String path = url.getPath();
            if (path == null || !path.startsWith("/assets/")) {
                return errorResponse(404, "Not Found");
            }
            // Example: /assets/audio/a.m4a becomes audio/a.m4a.
            String assetPath = path.substring("/assets/".length());
            if (!isSafeAssetPath(assetPath)) return errorResponse(404, "Not Found");
            // The Range header is found case-insensitively, because header name casing varies.
            return openAsset(assetPath, header(request.getRequestHeaders(), "Range"));
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Returning false lets the WebView load the asset URL itself. Any other link is
            // cancelled by returning true and shows a toast.
            if (isTrustedAssetUri(request.getUrl())) return false;
            Toast.makeText(MainActivity.this,
                    "این پیوند خارج از نسخهٔ آفلاین برنامه است.", Toast.LENGTH_SHORT).show();
            return true;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only main-frame failures are surfaced; errors for subresources are ignored.
            if (request.isForMainFrame()) {
                Log.e(TAG, "Offline page load failed: " + error.getDescription());
                Toast.makeText(MainActivity.this,
                        "بارگذاری برنامه انجام نشد. فایل‌های داخل APK را بررسی کنید.",
                        Toast.LENGTH_LONG).show();
            }
        }

        /**
         * The length and stream come from one of three sources. A catalog entry gives the length
         * and opens a streaming read. Otherwise an uncompressed asset is opened through a file
         * descriptor. Failing that, a compressed asset is read fully into memory.
         */
        private WebResourceResponse openAsset(String path, String range) {
            InputStream source = null;
            AssetFileDescriptor descriptor = null;
            try {
                long length;
                Long catalogLength = audioLengths.get(path);
                if (catalogLength != null) {
                    length = catalogLength;
                    source = assets.open(path, AssetManager.ACCESS_STREAMING);
                } else {
                    try {
                        descriptor = assets.openFd(path);
                        length = descriptor.getLength();
                        source = descriptor.createInputStream();
                    } catch (IOException compressedAsset) {
                        // Compressed assets have no file descriptor; read them into memory instead.
                        closeQuietly(descriptor);
                        descriptor = null;
                        try (InputStream compressedSource = assets.open(path);
                                ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                            byte[] chunk = new byte[32_768];
                            int read;
                            while ((read = compressedSource.read(chunk)) != -1) {
                                output.write(chunk, 0, read);
                            }
                            byte[] bytes = output.toByteArray();
                            length = bytes.length;
                            source = new ByteArrayInputStream(bytes);
                        }
                    }
                }

                // With no Range header the whole asset is sent. For an empty asset, end is -1 and
                // responseLength comes out as 0.
                long start = 0;
                long end = length - 1;
                boolean partial = range != null && !range.isEmpty();
                if (partial) {
                    Matcher matcher = RANGE_PATTERN.matcher(range.trim());
                    // Once a Range header is present, an empty asset can satisfy no bytes, so it
                    // gets a 416.
                    if (!matcher.matches() || length == 0) {
                        closeQuietly(source);
                        return rangeError(length);
                    }
                    String rawStart = matcher.group(1);
                    String rawEnd = matcher.group(2);
                    // Suffix form, with length 1000: "bytes=-300" gives start 700, end 999.
                    // "bytes=-5000" gives start 0. "bytes=-" or "bytes=-0" gives a 416.
                    if (rawStart.isEmpty()) {
                        long suffix = rawEnd.isEmpty() ? 0 : Long.parseLong(rawEnd);
                        if (suffix <= 0) {
                            closeQuietly(source);
                            return rangeError(length);
                        }
                        start = Math.max(0, length - suffix);
                    } else {
                        // "bytes=200-" keeps end at 999. A digit string too large for a long
                        // throws NumberFormatException, which the catch below turns into a 404.
                        start = Long.parseLong(rawStart);
                        if (!rawEnd.isEmpty()) end = Long.parseLong(rawEnd);
                    }
                    // Example with length 1000: "bytes=1000-" and "bytes=500-400" both get a 416.
                    if (start >= length || end < start) {
                        closeQuietly(source);
                        return rangeError(length);
                    }
                    // "bytes=900-2000" is clamped to 900-999, giving Content-Range "bytes
                    // 900-999/1000".
                    end = Math.min(end, length - 1);
                }

                // After skipping to start, LimitedInputStream caps the body so that exactly
                // Content-Length bytes are delivered even though the source runs to the end of the
                // asset.
                skipFully(source, start);
                long responseLength = end - start + 1;
                InputStream body = new LimitedInputStream(source, responseLength);

                Map<String, String> headers = new HashMap<>();
                headers.put("Accept-Ranges", "bytes");
                headers.put("Content-Length", Long.toString(responseLength));
                // Lets the WebView cache each asset for one day.
                headers.put("Cache-Control", "public, max-age=86400");
                if (partial) {
                    headers.put("Content-Range", "bytes " + start + '-' + end + '/' + length);
                }

                String mime = mimeType(path);
                // A charset is declared only for text types; binary bodies get none.
                String encoding = isText(mime) ? "UTF-8" : null;
                return new WebResourceResponse(mime, encoding,
                        partial ? 206 : 200, partial ? "Partial Content" : "OK", headers, body);
            } catch (Exception error) {
                closeQuietly(source);
                closeQuietly(descriptor);
                Log.w(TAG, "Asset unavailable: " + path, error);
                return errorResponse(404, "Not Found");
            }
        }

        private WebResourceResponse rangeError(long length) {
            Map<String, String> headers = new HashMap<>();
            headers.put("Content-Range", "bytes */" + length);
            headers.put("Accept-Ranges", "bytes");
            return new WebResourceResponse("text/plain", "UTF-8", 416, "Range Not Satisfiable",
                    headers, new ByteArrayInputStream(new byte[0]));
        }

        /**
         * Returns an empty body with no headers, used for both 403 and 404.
         */
        private WebResourceResponse errorResponse(int status, String reason) {
            return new WebResourceResponse("text/plain", "UTF-8", status, reason, new HashMap<>(),
                    new ByteArrayInputStream(new byte[0]));
        }
    }

    /**
     * Case-insensitive header lookup that returns the first match, or null if the header is
     * absent.
     */
    private static String header(Map<String, String> headers, String rawName) {
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            if (rawName.equalsIgnoreCase(entry.getKey())) return entry.getValue();
        }
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == BACKUP_EXPORT_REQUEST) {
            final PendingBackup backup = pendingBackup;
            // If no backup is waiting, for example after onDestroy cleared it, the result is
            // ignored.
            if (backup == null) return;
            if (resultCode != RESULT_OK) {
                // A cancelled picker reports failure with a null message, which lets the page tell
                // a cancel from an error.
                finishBackup(backup, false, null);
                return;
            }
            final Uri target = data == null ? null : data.getData();
            // Only content: URIs are written to.
            if (target == null || !"content".equalsIgnoreCase(target.getScheme())) {
                finishBackup(backup, false, "محل ذخیرهٔ پشتیبان معتبر نیست.");
                return;
            }
            // The write runs off the UI thread on the single storage thread. Mode "wt" truncates,
            // so overwriting a larger old file leaves no trailing bytes.
            storageExecutor.execute(() -> {
                try (OutputStream output = getContentResolver().openOutputStream(target, "wt")) {
                    // openOutputStream can return null. Throwing sends that case through the same
                    // failure report as other write errors.
                    if (output == null) throw new IOException("Document provider returned no output stream");
                    output.write(backup.bytes);
                    output.flush();
                } catch (Exception error) {
                    Log.w(TAG, "Backup document write failed", error);
                    finishBackup(backup, false,
                            "ذخیرهٔ پشتیبان انجام نشد؛ دسترسی و فضای محل انتخاب‌شده را بررسی کنید.");
                    return;
                }
                // Success is reported only after try-with-resources has closed the stream.
                finishBackup(backup, true, null);
            });
            return;
        }

        if (requestCode != FILE_PICKER_REQUEST) return;
        if (pendingFileChooser == null) return;
        Uri selected = resultCode == RESULT_OK && data != null ? data.getData() : null;
        // A URI that is not content: is dropped, and the page sees the null as a cancel.
        Uri[] result = selected != null && "content".equalsIgnoreCase(selected.getScheme())
                ? new Uri[] { selected } : null;
        pendingFileChooser.onReceiveValue(result);
        pendingFileChooser = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityResumed = true;
        updatePlaybackScreen();
    }

    @Override
    protected void onPause() {
        // The screen-on flag is cleared first. The page is then asked to flush its state while it
        // is still the current page, and only then does super.onPause run.
        activityResumed = false;
        updatePlaybackScreen();
        if (isTrustedPage()) {
            webView.evaluateJavascript("window.flushSolravikState && window.flushSolravikState();", null);
        }
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        if (webView == null) {
            super.onBackPressed();
            return;
        }
        webView.evaluateJavascript("(function(){"
                + "var reader=document.getElementById('reader');"
                + "if(reader&&reader.classList.contains('visible')){"
                + "try{var frame=reader.querySelector('iframe');var d=frame&&frame.contentWindow.document;"
                + "if(d){var modal=d.getElementById('dialog');"
                + "if(modal&&(modal.open||modal.classList.contains('open'))){var close=d.getElementById('closeModal');if(close){close.click();return true;}}"
                + "var app=d.getElementById('app');"
                + "if(app&&app.classList.contains('reading')){var exit=d.getElementById('exitRead')||d.getElementById('readBtn');if(exit){exit.click();return true;}}}"
                + "}catch(e){}"
                + "var libraryButton=document.getElementById('backLibrary');"
                + "if(libraryButton){libraryButton.click();return true;}}"
                + "var library=document.getElementById('library');"
                + "if(library&&library.classList.contains('visible')){var welcomeButton=document.getElementById('backWelcome');if(welcomeButton){welcomeButton.click();return true;}}"
                + "return false;})()", result -> {
                    // evaluateJavascript delivers the result as JSON text, so only the literal
                    // "true" counts. Any other value falls back to the default back behavior,
                    // asynchronously.
                    if (!"true".equals(result)) {
                        MainActivity.super.onBackPressed();
                    }
                });
    }

    @Override
    protected void onDestroy() {
        // Both flags are reset so that updatePlaybackScreen is sure to clear the screen-on flag.
        activityResumed = false;
        audioPlaying = false;
        updatePlaybackScreen();
        pendingBackup = null;
        // Interrupts any running backup write. Its finishBackup then finds the slot already null,
        // and its report is dropped because webView is null.
        storageExecutor.shutdownNow();
        if (pendingFileChooser != null) {
            pendingFileChooser.onReceiveValue(null);
            pendingFileChooser = null;
        }
        if (webView != null) {
            // The bridges are removed before the page is blanked and destroyed. Nulling webView
            // makes every later posted runnable fail isTrustedPage.
            webView.removeJavascriptInterface("SolravikStorage");
            webView.removeJavascriptInterface("SolravikPlayback");
            webView.stopLoading();
            webView.loadUrl("about:blank");
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    /**
     * Rejects empty, absolute, backslash and NUL paths, any "../" segment or a bare "..", %2e in
     * either case, and colons. Example: "audio/a.m4a" passes, while "css/../x" and "a%2E%2E/b"
     * fail.
     */
    private static boolean isSafeAssetPath(String value) {
        if (value.isEmpty() || value.startsWith("/") || value.indexOf('\\') >= 0 || value.indexOf('\0') >= 0) {
            return false;
        }
        String lowered = value.toLowerCase(Locale.ROOT);
        return !lowered.contains("../") && !lowered.equals("..")
                && !lowered.contains("%2e") && !lowered.contains(":");
    }

    /**
     * The MIME type comes from the file extension, compared case-insensitively, with the first
     * match winning. Unknown extensions get application/octet-stream.
     */
    private static String mimeType(String path) {
        String lowered = path.toLowerCase(Locale.ROOT);
        if (lowered.endsWith(".html")) return "text/html";
        if (lowered.endsWith(".css")) return "text/css";
        if (lowered.endsWith(".js") || lowered.endsWith(".mjs")) return "application/javascript";
        if (lowered.endsWith(".json")) return "application/json";
        if (lowered.endsWith(".webmanifest")) return "application/manifest+json";
        if (lowered.endsWith(".wasm")) return "application/wasm";
        if (lowered.endsWith(".pdf")) return "application/pdf";
        if (lowered.endsWith(".m4a")) return "audio/mp4";
        if (lowered.endsWith(".mp3")) return "audio/mpeg";
        if (lowered.endsWith(".ogg")) return "audio/ogg";
        if (lowered.endsWith(".woff2")) return "font/woff2";
        if (lowered.endsWith(".woff")) return "font/woff";
        if (lowered.endsWith(".ttf")) return "font/ttf";
        if (lowered.endsWith(".svg")) return "image/svg+xml";
        if (lowered.endsWith(".png")) return "image/png";
        if (lowered.endsWith(".jpg") || lowered.endsWith(".jpeg")) return "image/jpeg";
        if (lowered.endsWith(".gif")) return "image/gif";
        if (lowered.endsWith(".webp")) return "image/webp";
        if (lowered.endsWith(".xml")) return "application/xml";
        if (lowered.endsWith(".txt")) return "text/plain";
        return "application/octet-stream";
    }

    /**
     * Example: application/manifest+json and image/svg+xml both count as text, so both are sent as
     * UTF-8.
     */
    private static boolean isText(String mime) {
        return mime.startsWith("text/") || mime.contains("javascript") || mime.contains("json")
                || mime.contains("xml");
    }

    /**
     * skip can return 0 without being at end of stream, so a single read tells a stall apart from
     * EOF. A source shorter than the requested offset, for example when a catalog size exceeds the
     * real asset, throws and becomes a 404.
     */
    private static void skipFully(InputStream input, long bytes) throws IOException {
        long remaining = bytes;
        while (remaining > 0) {
            long skipped = input.skip(remaining);
            if (skipped <= 0) {
                if (input.read() == -1) throw new IOException("Unexpected end of asset");
                skipped = 1;
            }
            remaining -= skipped;
        }
    }

    /**
     * Ignores null and swallows any error raised by close.
     */
    private static void closeQuietly(AutoCloseable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Wraps the source stream and exposes at most maxBytes of it, so a range response never reads
     * past its end.
     */
    private static final class LimitedInputStream extends FilterInputStream {
        private long remaining;
        private long markedRemaining = -1;

        LimitedInputStream(InputStream input, long maxBytes) {
            super(input);
            remaining = maxBytes;
        }

        @Override
        public int read() throws IOException {
            // Reports end of stream once the budget is spent, even if the source has more bytes.
            if (remaining <= 0) return -1;
            int value = super.read();
            if (value != -1) remaining--;
            return value;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            if (length == 0) return 0;
            if (remaining <= 0) return -1;
            // The requested count is capped at remaining, and the cast is valid because the
            // minimum never exceeds length, which is an int.
            int count = super.read(buffer, offset, (int) Math.min(length, remaining));
            if (count > 0) remaining -= count;
            return count;
        }

        @Override
        public long skip(long requested) throws IOException {
            // A non-positive request, or an exhausted budget, skips nothing.
            if (requested <= 0 || remaining == 0) return 0;
            long skipped = super.skip(Math.min(requested, remaining));
            remaining -= skipped;
            return skipped;
        }

        @Override
        public int available() throws IOException {
            // Never reports more than the budget allows.
            return (int) Math.min(super.available(), remaining);
        }

        @Override
        public synchronized void mark(int readLimit) {
            super.mark(readLimit);
            // Remembers the budget together with the source position, so reset restores both.
            markedRemaining = remaining;
        }

        @Override
        public synchronized void reset() throws IOException {
            // A reset without a prior mark throws instead of restoring an unknown budget.
            if (markedRemaining < 0) throw new IOException("Asset range stream has no mark");
            super.reset();
            remaining = markedRemaining;
        }
    }
}
