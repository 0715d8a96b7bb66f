/*
 * Starts the app the way Android does and checks that the first page it loads is served by its own
 * WebViewClient. The static helpers launch and webViewOf are shared with MainActivityTest, which
 * uses them in every setup.
 */
package com.solravik.quran.flipbook;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as Android does: the manifest's launcher intent, resolved by the package manager. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Resolves the launcher intent through the package manager instead of naming the class, so the
     * test follows whatever activity the manifest marks as launcher.
     */
    static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        // The resolved class name is loaded by reflection and checked to be an Activity before
        // Robolectric builds it.
        Class<? extends Activity> type = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        // setup runs the activity through create, start and resume, so the WebView and its clients
        // exist on return.
        return Robolectric.buildActivity(type, intent).setup();
    }

    static WebView webViewOf(Activity activity) {
        // The WebView must be the first child of the content frame, as the activity's content
        // view.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void launcherOpensTheOfflineStartPage() throws Exception {
        WebView webView = webViewOf(launch().get());
        String url = shadowOf(webView).getLastLoadedUrl();
        // The last loaded URL is served as a main-frame request, the same path the start page
        // takes.
        WebResourceResponse page = shadowOf(webView).getWebViewClient()
                .shouldInterceptRequest(webView, new AssetRequest(url, true));
        String body = new String(page.getData().readAllBytes(), UTF_8);
        // DOTALL with a lazy group lets the title span lines and stops at the first closing tag.
        Matcher title = Pattern.compile("<title>(.*?)</title>", Pattern.DOTALL).matcher(body);
        assertTrue(title.find());
        System.out.println("Opened " + url + "\nServed " + page.getStatusCode() + ' '
                + page.getMimeType() + "\nTitle " + title.group(1).trim());
        // The start page must be index.html on the asset host, answered 200 as HTML.
        assertEquals("https://appassets.androidplatform.net/assets/index.html", url);
        assertEquals(200, page.getStatusCode());
        assertEquals("text/html", page.getMimeType());
    }
}
