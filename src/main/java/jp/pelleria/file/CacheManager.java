/*
 * Serves WebView requests from files in the app cache. A URL is mapped to crz7/<query>/<path>, or
 * to crz7/no-param/<path> when it has no query. Only known extensions get a content type. The file
 * is downloaded through FileManager when it is absent and is then streamed back with a permissive
 * CORS header. The deleteUnusedFiles variants prune the query-named directories under crz7,
 * keeping those in a caller's list and, optionally, no-param.
 */
package jp.pelleria.file;

import android.content.Context;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import jp.pelleria.support.Str;
import jp.pelleria.support.ThreadPoolManager;
import jp.pelleria.web.entity.WebViewHelper;

public class CacheManager {
    private FileManager fileManager;
    /**
     * Directory under crz7 that holds files for URLs with no query string; deleteUnusedFiles(list)
     * keeps it.
     */
    private final String NO_PARAM = "no-param";
    private final String BASE_DIR = "crz7";
    /**
     * Forwarded to every download started by getResponse; stays null until the setter is called,
     * and FileManager checks for null before using it.
     */
    private ThreadPoolManager.CompleteListener loadCompleteAllListener;

    public CacheManager(Context context) {
        fileManager = new FileManager(context);
    }

    public void setLoadCompleteAllListener(ThreadPoolManager.CompleteListener loadCompleteAllListener) {
        this.loadCompleteAllListener = loadCompleteAllListener;
    }

    /**
     * Each null return (no path, no extension, unknown type, escape from crz7 or unreadable file)
     * makes the caller get no cached response for that URL.
     */
    public WebResourceResponse getResponse(String url) {
        String path = getCachePath(url);
        if (path == null) return null;
        String extension = Str.getLast(path, ".");
        if (extension == null) return null;
        String contentType = getContentType(extension);
        if (contentType == null) return null;

        File file = fileManager.getCacheFile(path);
        if (!isInsideBaseDir(file)) return null;
        // When FileManager runs the download on its pool, the file may not exist yet when
        // createResponse opens it; the FileInputStream then throws and getResponse returns null.
        downloadIfNeeded(file, url);
        return createResponse(file, contentType);
    }

    /**
     * The query string becomes the directory and the text before it the file name, so when Str
     * splits at '?', a path js/a.js?v=2 is stored as crz7/v=2/js/a.js.
     */
    private String getCachePath(String url) {
        String domain = WebViewHelper.getDomain(url);
        String path = Str.getAfter(url, domain + "/");
        if (path == null) return null;

        if (path.contains("?")) {
            String directory = Str.getAfter(path, "?");
            String filename = Str.getBefore(path, "?");
            return BASE_DIR + "/" + directory + "/" + filename;
        } else {
            return BASE_DIR + "/" + NO_PARAM + "/" + path;
        }
    }

    /**
     * Comparing canonical paths resolves any .. segments, and the trailing separator rejects crz7
     * itself and siblings such as crz7-old whose names only begin with crz7.
     */
    private boolean isInsideBaseDir(File file) {
        try {
            String base = fileManager.getCacheFile(BASE_DIR).getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private void downloadIfNeeded(File file, String url) {
        if (!file.exists()) {
            fileManager.downloadStream(url, file, null, null, loadCompleteAllListener);
        }
    }

    /**
     * Matching is case-sensitive: "PNG" returns null, so such URLs are not served from cache.
     */
    private String getContentType(String extension) {
        switch (extension) {
            case "js":
                return "text/javascript";
            case "json":
                return "application/json";
            case "css":
                return "text/css";
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "png":
                return "image/png";
            case "mp3":
                return "audio/mpeg";
        }
        return null;
    }

    /**
     * The open FileInputStream is handed to the response and is not closed in this class.
     */
    private WebResourceResponse createResponse(File file, String contentType) {

        // CORSを用いて別ドメインからのアクセスを許可する
        HashMap<String, String> headers = new HashMap<String, String>() {
            // 対象ドメイン
            {
                put("Access-Control-Allow-Origin", "*");
            }
        };

        try {
            return createResponse(headers,
                    new FileInputStream(file),
                    contentType);
        } catch (IOException e) {
            return null;
        }
    }

    private WebResourceResponse createResponse(HashMap<String, String> headers,
                                               InputStream data,
                                               String contentType) {
        // The encoding argument is null, and the status is always 200 "OK".
        return new WebResourceResponse(contentType, null, 200, "OK", headers, data);
    }

    // 存在するディレクトリのリストを返す
    private ArrayList<File> getExistFilesList() {
        return getExistFilesList(BASE_DIR);
    }

    // 存在するディレクトリのリストを返す
    private ArrayList<File> getExistFilesList(String dirPath) {
        ArrayList<File> list = new ArrayList<>();
        File targetDir = fileManager.getCacheFile(dirPath);
        File[] files = targetDir.listFiles();
        if (files == null) {
            return list;
        }
        for (File dir : files) {
            if (dir.isDirectory()) {
                list.add(dir);
            }
        }

        return list;
    }

    // 使用されていないファイルをすべて削除する。
    public void deleteUnusedFilesAll() {
        // An empty keep list with remainNoParam false removes every directory under crz7, no-param
        // included.
        deleteUnusedFiles(new ArrayList<>(), false);
    }

    // 使用されていないファイルをすべて削除する。
    public void deleteUnusedFiles(ArrayList<String> usedDirList) {
        deleteUnusedFiles(usedDirList, true);
    }

    // 使用されていないファイルをすべて削除する。
    public void deleteUnusedFiles(ArrayList<String> usedDirList, boolean remainNoParam) {
        for (File dir : getExistFilesList()) {
            String dirName = dir.getName();
            if (usedDirList.contains(dirName)) {
                continue;
            }
            if (remainNoParam && dirName.equals(NO_PARAM)) {
                continue;
            }
            fileManager.delete(dir);
        }
    }
}
