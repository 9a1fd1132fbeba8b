/*
 * Checks the download of voice resources. The app asks the server for a resource map, fetches each
 * listed zip from the prefix in the map's settings, unpacks the files into the sounds directory
 * and records the version. A local TestServer serves the map and the zips. Tests follow the dialog
 * route that a loaded page starts when a download is queued, the route without dialogs taken by
 * Unity's NativeDownload command, and the error replies that each show their own dialog.
 */
package jp.pelleria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.webkit.CookieManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jp.pelleria.audio.CVEXPlayer;
import jp.pelleria.support.NoButtonDialogFragment;
import jp.pelleria.support.ResourceManager;

@RunWith(RobolectricTestRunner.class)
public class ResourceDownloadTest {

    /**
     * Arguments come in pairs of entry name then text, so ("a.mp3","A","b.mp3","B") makes two
     * entries; an odd count fails on the last index. The stream is closed before toByteArray so
     * that the zip's closing directory is written and the archive is complete.
     */
    private static byte[] zip(String... namesAndContents) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndContents[i]));
                zip.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /**
     * Wraps a downloads object in the map reply. The prefix points at the server's /res/ path and
     * the suffix ?v=7 follows each file, which is why a request for /res/v1/a.zip?v=7 is expected.
     * resourceCount 7 is the value later read as the checked version.
     */
    private static String map(TestServer server, String downloads) {
        return "{\"data\":{\"size\":10,\"resourceCount\":\"7\",\"settings\":{\"prefix\":\"" + server.origin()
                + "/res/\",\"encode\":\"NONE\",\"suffix\":\"?v=7\"},\"downloads\":" + downloads + "}}";
    }

    /** The app starts with a resource download queued, and a page of the server finishes loading. */
    private static AppRun queuedDownloadOnAPageOf(TestServer server) {
        // The queue flag and the cookie are set before the activity is built. The run waits for
        // cvexPlayer, so the page load below comes after the player exists.
        AppRun.prefs().edit().putBoolean("IsQueueDownloading", true).commit();
        CookieManager.getInstance().setCookie(server.origin(), "appToken=tok");
        AppRun run = new AppRun().unity("ChangeNextViewController", "");
        run.waitFor(() -> AppRun.field(run.activity, "cvexPlayer") != null);
        return run.pageLoaded(server.origin() + "/mypage/index");
    }

    /**
     * Dialogs appear after background work, so this waits for the tagged fragment before reading
     * its message argument.
     */
    private static String message(AppRun run, String tag) {
        run.waitFor(() -> run.dialog(tag) != null);
        return run.dialog(tag).getArguments().getString("message");
    }

    @Test
    public void aQueuedDownloadUnpacksTheZipsIntoSoundsWithItsDialogs() throws Exception {
        try (TestServer server = new TestServer()) {
            server.serve("/api/download/resourceMap", map(server, "{\"1\":[\"v1/a.zip\",\"b.zip\"]}"))
                    .serve("/res/v1/a.zip", zip("voice/ex_01.mp3", "A", "__MACOSX/voice/._ex_01.mp3", "x",
                            "voice/.DS_Store", "x"))
                    .serve("/res/b.zip", zip("ex_02.mp3", "B", "Thumbs.db", "x"));
            // a zip left behind by an interrupted run is replaced
            Files.write(RuntimeEnvironment.getApplication().getFileStreamPath("b.zip").toPath(), new byte[]{1});
            // The map lists two zips under key 1. a.zip holds a voice file plus __MACOSX and
            // .DS_Store entries, and b.zip holds a top-level file and Thumbs.db. A stale one-byte
            // b.zip already sits in the files directory.
            AppRun run = queuedDownloadOnAPageOf(server);
            Fragment downloading = run.dialog("downloading");
            assertTrue(downloading instanceof NoButtonDialogFragment);
            assertEquals("Downloading…", downloading.getArguments().getString("message"));

            assertEquals("The download is complete.", message(run, "successDownload"));
            run.waitFor(() -> run.dialog("downloading") == null);
            assertTrue(server.requests.contains("/res/v1/a.zip?v=7"));
            File sounds = run.activity.getFileStreamPath("sounds");
            // Only ex_01.mp3 is left in voice: the __MACOSX tree, .DS_Store and Thumbs.db entries
            // are dropped while unpacking.
            assertArrayEquals(new String[]{"ex_01.mp3"}, new File(sounds, "voice").list());
            assertEquals("B", new String(Files.readAllBytes(new File(sounds, "ex_02.mp3").toPath())));
            assertFalse(new File(sounds, "__MACOSX").exists() || new File(sounds, "Thumbs.db").exists());
            // The last file in the list, b.zip, is recorded as the last downloaded resource and as
            // the version under key 1.
            assertEquals("b.zip", ResourceManager.getLastDownloadedResource(AppRun.prefs(), ResourceManager.Type.sounds));
            assertEquals("{\"1\":\"b.zip\"}", ResourceManager.getVersionMap(AppRun.prefs()));

            // Once unpacked, a page asking for ex_02.mp3 plays it through the CVEX player.
            run.pageLoaded(server.origin() + "/mypage/index?CVEXcheck{ex_02.mp3}");
            CVEXPlayer cvex = AppRun.field(run.activity, "cvexPlayer");
            assertTrue(cvex.getPlayer().isPlaying());
        }
    }

    @Test
    public void unitysNativeDownloadRunsWithoutDialogs() throws Exception {
        try (TestServer server = new TestServer()) {
            server.serve("/api/download/resourceMap", map(server, "{\"1\":[\"c.zip\"]}"))
                    .serve("/res/c.zip", zip("ex_03.mp3", "C"));
            // Without the queue flag, the NativeDownload command still fetches c.zip and answers
            // Unity with NativeDownloadSuccess. It stores resourceCount 7 as the checked version
            // and shows no downloading dialog.
            AppRun run = new AppRun().unity("ChangeNextViewController", "").pageLoaded(server.origin() + "/home/index");
            run.unity("NativeDownload", "");
            run.waitFor(() -> AppRun.unityMessages().contains("receiveFromNative(NativeDownloadSuccess:)"));
            assertTrue(new File(run.activity.getFileStreamPath("sounds"), "ex_03.mp3").exists());
            assertEquals("7", ResourceManager.getCheckedVersion(AppRun.prefs()));
            assertNull(run.dialog("downloading"));
        }
    }

    @Test
    public void badRepliesShowTheirDialogs() throws Exception {
        // Each case holds the downloads value (null means no map is served, so the server answers
        // 500), the expected message, and the tag of its dialog. The cases are an empty list, a
        // value that is not an object, key 9 instead of 1, a listed zip the server lacks, and no
        // map.
        String[][] cases = {
                {"{\"1\":[]}", "The data is already up to date.", "canDownload"},
                {"\"none\"", "The downloaded data is invalid.", "JsonParseError"},
                {"{\"9\":[\"d.zip\"]}", "The downloaded data could not be read.", "DataParseError"},
                {"{\"1\":[\"missing.zip\"]}", "The download failed.", "startDownloadCheck"},
                {null, "The download failed.", "JsonDownloadError"},
        };
        for (String[] reply : cases) {
            try (TestServer server = new TestServer()) {
                if (reply[0] != null) server.serve("/api/download/resourceMap", map(server, reply[0]));
                AppRun run = queuedDownloadOnAPageOf(server);
                // The tag is also the assertion message, so a failure names its case.
                assertEquals(reply[2], reply[1], message(run, reply[2]));
                // Each run's activity is torn down before the next server opens, since every
                // TestServer binds the same port 80.
                run.controller.pause().stop().destroy();
            }
        }
    }
}
