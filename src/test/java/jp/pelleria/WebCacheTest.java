/*
 * Robolectric tests that drive an AppRun's WebView client the way a page would: each request goes
 * to shouldInterceptRequest, and the tests check the response it returns, the file it leaves in
 * the app's cache folder and how often the local TestServer was hit. The last test calls
 * CacheManager.deleteUnusedFiles directly on folders made for it.
 */
package jp.pelleria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import jp.pelleria.file.CacheManager;

@RunWith(RobolectricTestRunner.class)
public class WebCacheTest {

    /** The page requests url; the WebView asks its client for a response. */
    private static WebResourceResponse pageRequests(AppRun run, String url) {
        WebResourceRequest request = AppRun.request(url, false);
        // The client comes from the Robolectric shadow, so the call reaches the same handler the
        // WebView would use.
        return shadowOf(run.webView()).getWebViewClient().shouldInterceptRequest(run.webView(), request);
    }

    private static String body(WebResourceResponse response) throws Exception {
        // The body is read to its end and decoded as UTF-8 to compare with the served text.
        return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void pageFilesAreFetchedOnceAndServedFromTheCache() throws Exception {
        try (TestServer server = new TestServer()) {
            server.serve("/js/app.js", "var a = 1;").serve("/img/bg.png", "PNG");
            AppRun run = new AppRun().unity("ChangeNextViewController", "").pageLoaded(server.origin() + "/home/index");

            WebResourceResponse script = pageRequests(run, server.origin() + "/js/app.js?v3");
            assertEquals("text/javascript", script.getMimeType());
            assertEquals("*", script.getResponseHeaders().get("Access-Control-Allow-Origin"));
            assertEquals("var a = 1;", body(script));
            // The query "v3" becomes the folder name, so "/js/app.js?v3" is stored under
            // crz7/v3/js/app.js.
            assertTrue(new File(run.activity.getCacheDir(), "crz7/v3/js/app.js").exists());

            // A URL with no query goes under the no-param folder.
            File image = new File(run.activity.getCacheDir(), "crz7/no-param/img/bg.png");
            pageRequests(run, server.origin() + "/img/bg.png");
            // The file appears only after the first request, so the test waits for it before
            // asking again.
            run.waitFor(image::exists);
            WebResourceResponse cached = pageRequests(run, server.origin() + "/img/bg.png");
            assertEquals("image/png", cached.getMimeType());
            assertEquals("PNG", body(cached));
            // A single server hit proves the second answer came from the cache file.
            assertEquals(1, server.requests.stream().filter(r -> r.equals("/img/bg.png")).count());
        }
    }

    @Test
    public void otherTypesAndPathsLeavingTheCacheAreLeftToTheWebView() {
        AppRun run = new AppRun();
        // A null answer leaves loading to the WebView: here an .html page, then an uppercase
        // extension, then ".." in the path or query.
        assertNull(pageRequests(run, "http://127.0.0.1/index.html"));
        assertNull(pageRequests(run, "http://127.0.0.1/img/BG.PNG"));
        assertNull(pageRequests(run, "http://127.0.0.1/../../shared_prefs/x.json"));
        assertNull(pageRequests(run, "http://127.0.0.1/js/app.js?../../../files/x"));
        assertFalse(new File(run.activity.getCacheDir(), "../shared_prefs/x.json").exists());
    }

    @Test
    public void unusedCacheFoldersGoAndTheNoParamFolderStays() {
        AppRun run = new AppRun();
        File base = new File(run.activity.getCacheDir(), "crz7");
        for (String dir : new String[]{"v1", "v2", "no-param"}) new File(base, dir).mkdirs();
        // Only v2 is listed as used, so v1 goes while no-param stays.
        new CacheManager(run.activity).deleteUnusedFiles(new ArrayList<>(Arrays.asList("v2")));
        String[] left = base.list();
        // Sorted because File.list gives no fixed order.
        Arrays.sort(left);
        assertEquals("[no-param, v2]", Arrays.toString(left));
    }
}
