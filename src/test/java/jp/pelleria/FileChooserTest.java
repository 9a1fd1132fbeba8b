/*
 * Tests the path of a page's file input through the app's chooser activity and back. The
 * registered chrome client is given params whose intent is a fixed GET_CONTENT request. The
 * started intent is read from the activity's shadow, and a result is fed back so that the Uri
 * array given to the page's callback can be checked. answers records every callback call in order.
 */
package jp.pelleria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileChooserTest {
    /**
     * JUnit makes a new instance for each test, so in every test the indices start at 0.
     */
    private final List<Uri[]> answers = new ArrayList<>();

    /** The page asks for a file; returns the chooser the app started. */
    private ShadowActivity.IntentForResult pageAsksForAFile(AppRun run) {
        Intent chooser = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        // Each delivered array, null included, is added, so answers.size() counts the callback
        // calls.
        ValueCallback<Uri[]> callback = answers::add;
        shadowOf(run.webView()).getWebChromeClient().onShowFileChooser(run.webView(), callback,
                new WebChromeClient.FileChooserParams() {
                    public int getMode() { return MODE_OPEN_MULTIPLE; }
                    public String[] getAcceptTypes() { return new String[]{"image/*"}; }
                    public boolean isCaptureEnabled() { return false; }
                    public CharSequence getTitle() { return null; }
                    public String getFilenameHint() { return null; }
                    // The prepared intent is returned so that the intent the app starts can be
                    // matched against it.
                    public Intent createIntent() { return chooser; }
                });
        // This is the latest start-for-result recorded on the activity's shadow.
        return shadowOf(run.activity).getNextStartedActivityForResult();
    }

    @Test
    public void theChosenFileReachesThePage() {
        AppRun run = new AppRun().unity("ChangeNextViewController", "");
        ShadowActivity.IntentForResult started = pageAsksForAFile(run);
        // The result has to come back under this same request code, 101.
        assertEquals(101, started.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.getAction());

        Uri photo = Uri.parse("content://media/external/images/1");
        // receiveResult finds the request code recorded for this intent and delivers the result
        // through onActivityResult.
        shadowOf(run.activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[]{photo}, answers.get(0));
    }

    @Test
    public void severalFilesACancelAndASecondRequestAreAnswered() {
        AppRun run = new AppRun().unity("ChangeNextViewController", "");
        ShadowActivity.IntentForResult started = pageAsksForAFile(run);
        Uri first = Uri.parse("content://media/external/images/1");
        Uri second = Uri.parse("content://media/external/images/2");
        // Multiple selection arrives as ClipData with no data Uri; the page must get the items in
        // clip order.
        ClipData clip = new ClipData(new ClipDescription("photos", new String[]{"image/*"}),
                new ClipData.Item(first));
        clip.addItem(new ClipData.Item(second));
        Intent several = new Intent();
        several.setClipData(clip);
        shadowOf(run.activity).receiveResult(started.intent, Activity.RESULT_OK, several);
        assertArrayEquals(new Uri[]{first, second}, answers.get(0));

        started = pageAsksForAFile(run);
        // A cancel with null data must still answer the callback, with null.
        shadowOf(run.activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertNull(answers.get(1));

        // Two requests with no result between them add exactly one answer, a null third entry; one
        // of the two open callbacks is answered and the other stays open.
        pageAsksForAFile(run);
        pageAsksForAFile(run);
        assertEquals(3, answers.size());
        assertNull(answers.get(2));
    }
}
