/*
 * Downloads queued zip archives of resources for each Type, unpacks each one into a folder named
 * after its Type, and records progress in the SharedPreferences passed in. startDownload begins
 * with the first Type. nextDownload reads the head of that Type's comma-separated queue, and
 * download fetches and unpacks it. download then saves that path as the last downloaded one, drops
 * it from the queue and calls nextDownload again. The chain therefore runs one file at a time
 * until every queue is empty, and then completeListener fires once.
 */
package jp.pelleria.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.google.android.gms.tasks.OnFailureListener;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import jp.pelleria.App;
import jp.pelleria.file.FileManager;
import jp.pelleria.listeners.OnCompleteListener;

import org.json.JSONObject;
import org.zeroturnaround.zip.ZipUtil;

/**
 * リソースダウンロードに関するアレコレ
 */
public class ResourceManager {

    /**
     * The key is the Type name plus a suffix, so sounds gives "soundsDownloaded". getVersionMap
     * reads this key for every Type.
     */
    private static String getLastDownloadedResourceKey(Type type) { return type.name() + "Downloaded"; }
    public static String getLastDownloadedResource(SharedPreferences sharedPref, Type type) {
        // Returns "" when nothing has been downloaded for this Type yet.
        return sharedPref.getString(getLastDownloadedResourceKey(type), "");
    }
    private static void saveLastDownloadedResource(SharedPreferences sharedPref, Type type, String value) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(getLastDownloadedResourceKey(type), value).apply();
    }

    /**
     * The key for sounds is "soundsQueue". Its value holds paths joined by commas, as written by
     * saveNextDownloadQueue.
     */
    private static String getNextDownloadQueueKey(Type type) { return type.name() + "Queue"; }
    private static String getNextDownloadPath(SharedPreferences sharedPref, Type type) {
        // An unset queue is "", and splitting it yields [""], so the head is the empty string
        // rather than null. Null comes only when the stored text is nothing but commas, because
        // split drops trailing empty pieces. nextDownload treats both cases as an empty queue.
        String[] queue = sharedPref.getString(getNextDownloadQueueKey(type), "").split(",");
        if (queue.length == 0) { return null; }
        return queue[0];
    }
    private static String dequeueNextDownloadPath(SharedPreferences sharedPref, Type type) {
        String key = getNextDownloadQueueKey(type);
        // The pieces are copied into an ArrayList because the list from Arrays.asList is
        // fixed-size and remove would throw. For example, "a.zip,b.zip" returns "a.zip" and stores
        // "b.zip". An empty queue removes the lone "" and stores "" again.
        ArrayList<String> queue = new ArrayList<>(Arrays.asList(sharedPref.getString(key, "").split(",")));
        if (queue.size() == 0) { return null; }
        String head = queue.remove(0);
        saveNextDownloadQueue(sharedPref, type, queue);
        return head;
    }
    /**
     * Overwrites the whole queue for the Type, and the list order becomes the download order.
     */
    public static void saveNextDownloadQueue(SharedPreferences sharedPref, Type type, ArrayList<String> list) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(getNextDownloadQueueKey(type), Str.implode(list, ",")).apply();
    }

    private static String getCheckedVersionKey() { return "Checked"; }   // 確認済みのversionを保持する
    public static String getCheckedVersion(SharedPreferences sharedPref) {
        // Defaults to "0" when no version has been saved.
        return sharedPref.getString(getCheckedVersionKey(), "0");
    }
    public static void saveCheckedVersion(SharedPreferences sharedPref, String version) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(getCheckedVersionKey(), version).apply();
    }

    private static String getDownloadingKey() { return "IsDownloading"; }   // リソースのダウンロード中状態を保持する
    /**
     * Defaults to false when the flag was never saved.
     */
    public static boolean isDownloading(SharedPreferences sharedPref) {
        return sharedPref.getBoolean(getDownloadingKey(), false);
    }
    public static void saveDownloading(SharedPreferences sharedPref, boolean isDownloading) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(getDownloadingKey(), isDownloading).apply();
    }
    private static String getQueueDownloadingKey() { return "IsQueueDownloading"; }   // キューのダウンロード中状態を保持する
    public static boolean isQueueDownloading(SharedPreferences sharedPref) {
        return sharedPref.getBoolean(getQueueDownloadingKey(), false);
    }
    public static void saveQueueDownloading(SharedPreferences sharedPref, boolean isQueueDownloading) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(getQueueDownloadingKey(), isQueueDownloading).apply();
    }

    /**
     * ダウンロードURLを返す
     */
    private static String getDownloadUrlStr(String urlStr, SharedPreferences preferences) {
        String prefix = preferences.getString("prefixResourceSetting", "");
        String encode = preferences.getString("encodeResourceSetting", "NONE");
        String suffix = preferences.getString("suffixResourceSetting", "");
        // Only the exact value "PERCENT" turns on encoding. URLEncoder uses form encoding, so "a/b
        // c.zip" becomes "a%2Fb+c.zip" before the prefix and suffix are added. Any other value,
        // including the default "NONE", leaves the path unchanged.
        if (encode.equals("PERCENT")) {
            urlStr = URLEncoder.encode(urlStr);
        }
        return prefix + urlStr + suffix;
    }

    /**
     * 個別のURLからダウンロードを処理
     */
    private static void download(final Context context, final SharedPreferences sharedPref,
                                 final String path, final Type type,
                                 final OnCompleteListener completeListener, final OnFailureListener failureListener) {
        // ダウンロード先一時ファイル名作成
        String tmpStr = path.replace("/", "_");
        // Slashes are replaced because getFileStreamPath rejects names that contain a path
        // separator. For example, "snd/a.zip" is saved as "snd_a.zip" in the app's private files
        // directory.
        final File zipped = context.getFileStreamPath(tmpStr);

        // URL作成
        String downloadUrl = getDownloadUrlStr(path, sharedPref);

        // download
        FileManager fileManager = new FileManager(context);
        // Only the success callback continues the chain. On failure, failureListener is called and
        // the path stays at the head of the queue, so the next startDownload tries it again.
        fileManager.download(downloadUrl, zipped, result -> {
            // 解凍
            // ファイルごとにループ処理して名前だけつけかえていく
            // zipストリームを作って通してく
            File folder = context.getFileStreamPath(type.name());
            // Makes the target folder readable and searchable by all users, not just the owner,
            // before any entries are written into it.
            folder.setReadable(true, false);
            folder.setExecutable(true, false);
            // Every zip entry is passed to UnpackerEx, which is given the destination folder and
            // the FileNameMapper instance.
            ZipUtil.iterate(zipped, new UnpackerEx(folder, FileNameMapper.getInstance()));

            // ダウンロードzip削除
            zipped.delete();

            // ダウンロード済みリソースの保存とキューからの取り出し
            saveLastDownloadedResource(sharedPref, type, path);
            // The head is removed only after unpacking has finished, so an interrupted download
            // leaves the path queued.
            String dequeuedPath = dequeueNextDownloadPath(sharedPref, type);
            if (!path.equals(dequeuedPath)) {
                // If the queue head changed while this download ran, the mismatch is only logged,
                // and whatever came first is still removed.
                Log.d("RManager", "value (" + path + ") is not equals what started download (" + dequeuedPath + ")");
            }

            // Recursing through callbacks handles the next queued path, or moves on to the next
            // Type once this one is empty.
            nextDownload(context, sharedPref, type, completeListener, failureListener);
        }, failureListener);
    }
    /**
     * completeListener runs once after every Type's queue is empty. failureListener runs on the
     * first failed fetch, and the chain stops there.
     */
    public static void startDownload(Context context, SharedPreferences sharedPref,
                                     final OnCompleteListener completeListener,
                                     final OnFailureListener failureListener) {
        updateBeforeDownload();

        // 1つめのタイプからダウンロード
        nextDownload(context, sharedPref, Type.first(), completeListener, failureListener);
    }
    /**
     * With sounds as the only Type, an empty sounds queue leads straight to completeListener.
     */
    private static void nextDownload(Context context, SharedPreferences sharedPref, Type type, final OnCompleteListener completeListener, final OnFailureListener failureListener) {
        String path = getNextDownloadPath(sharedPref, type);
        if (path == null || path.isEmpty()) {
            // このTypeのキューは空

            // 次のTypeがあれば次へ
            Type next = type.next();
            if (next == null) {
                // 後なし
                completeListener.onComplete();
            } else {
                // 次のTypeでやる
                nextDownload(context, sharedPref, next, completeListener, failureListener);
            }
        } else {
            // 指定ファイルのzipをダウンロードして解凍
            download(context, sharedPref, path, type, completeListener, failureListener);
        }
    }

    /**
     * versionMap を string で返す
     */
    public static String getVersionMap(SharedPreferences sharedPref) {
        // The result has one entry per Type, keyed by its numeric value, for example
        // {"1":"snd/a.zip"}, with "" for a Type never downloaded.
        Map<String, String> versionMap = new HashMap<>();

        // 全タイプのバージョン履歴を JSON に書き出し
        Type type = Type.first();
        // The do-while needs at least one Type to exist, which first() also relies on.
        do {
            versionMap.put(""+type.value, getLastDownloadedResource(sharedPref, type));
            type = type.next();
        } while (type != null);

        return new JSONObject(versionMap).toString();
    }

    /**
     * ダウンロード前に呼ぶ処理
     */
    private static void updateBeforeDownload() {
        // Runs only on API level 20 and below. installIfNeeded is synchronous and updates the
        // security provider through Google Play services. Both failures are only printed, so the
        // download still starts.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
            try {
                ProviderInstaller.installIfNeeded(App.getInstance());
            } catch (GooglePlayServicesRepairableException e) {
                e.printStackTrace();
            } catch (GooglePlayServicesNotAvailableException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The order of the constants is the download order used by first and next. value is the
     * numeric id used by get and getVersionMap.
     */
    public enum Type {
        sounds(1);
        int value = 0;
        Type(int v) { value = v; }
        public static Type first() { return values()[0]; }
        /**
         * Returns null when no constant has the given value.
         */
        public static Type get(int value) {
            for (Type t: values()) {
                if (value == t.value) { return t; }
            }
            return null;
        }
        public Type next() {
            int i = ordinal() + 1;
            if (i == values().length) { return null; }   // 存在しないときはnull
            return values()[i];
        }
    }
}
