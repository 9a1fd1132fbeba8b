/*
 * Downloads a URL into a file under the app cache. Bytes first go to a unique temp file in
 * cache/tmp, which is then copied over the output file and deleted. Most downloads run on
 * ThreadPoolManager's Download pool. URLs containing ".js?" run on the calling thread, which
 * returns only after the copy ends. Any failure deletes the output file and reports the exception
 * to the failure listener when one is given. It also reports free space on the data partition
 * against a fixed 50 MB threshold.
 */
package jp.pelleria.file;

import android.content.Context;
import android.util.Base64;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import jp.pelleria.support.Environment;
import jp.pelleria.support.ThreadPoolManager;

public class FileManager {
    private final String PREFIX = "file";
    private Context context;
    private FileOperator fileOperator;
    private ThreadPoolManager threadPoolManager;
    
    private static final long STORAGE_UNIT = 1024;

    // ダウンロードに必要なストレージの残容量を設定する（50MB）
    private static final long REQUIRE_DOWNLOAD_FREE_SPACE = 50 * STORAGE_UNIT * STORAGE_UNIT;

    public FileManager(Context context) {
        this.context = context;
        fileOperator = new FileOperator();
        threadPoolManager = ThreadPoolManager.getInstance();
    }

    /**
     * Same as downloadStream with no pool-completion listener.
     */
    public void download(String url,
                         File outputFile,
                         OnSuccessListener<FileDownloadTask.TaskSnapshot> onSuccessListener,
                         OnFailureListener onFailureListener) {
        downloadStream(url, outputFile, onSuccessListener, onFailureListener, null);
    }

    /**
     * Resolves url as a child path of a fixed storage bucket reference and lets Firebase write
     * straight to outputFile, attaching both listeners to that task.
     */
    private void downloadFromFirebase(String url,
                                      File outputFile,
                                      OnSuccessListener<FileDownloadTask.TaskSnapshot> onSuccessListener,
                                      OnFailureListener onFailureListener) {
        FirebaseStorage storage = FirebaseStorage.getInstance();
        StorageReference storageRef = storage.getReferenceFromUrl("gs://YOUR_PROJECT_ID.appspot.com");
        StorageReference fileRef = storageRef.child(url);

        fileRef.getFile(outputFile)
                .addOnSuccessListener(onSuccessListener)
                .addOnFailureListener(onFailureListener);
    }

    public void downloadStream(String url,
                               File outputFile,
                               OnSuccessListener<FileDownloadTask.TaskSnapshot> onSuccessListener,
                               OnFailureListener onFailureListener,
                               ThreadPoolManager.CompleteListener threadPoolCompleteListener) {

        // The temp file is created on the calling thread before dispatch, and createTempFile gives
        // each call a distinct name, so parallel downloads never share a temp file.
        File tempFile = getTempFile();
        // Without a temp file nothing is downloaded and the failure listener is called.
        if (tempFile == null) {
            // 一時ファイルを作成できなかった
            stopDownloadForError(outputFile, onFailureListener, new IOException("No temp file"));
            return;
        }

        if (isUseThread(url)) {
            // The pool callback gets the pool's current count and passes it on only when a
            // listener was supplied; the synchronous branch never calls that listener.
            threadPoolManager.add(ThreadPoolManager.PoolKey.Download,
                    () -> downloadTempStream(url, tempFile, outputFile, onSuccessListener, onFailureListener),
                    nowPoolCount -> {
                        if (threadPoolCompleteListener != null) {
                            threadPoolCompleteListener.onComplete(nowPoolCount);
                        }
                    }
            );
        } else {
            downloadTempStream(url, tempFile, outputFile, onSuccessListener, onFailureListener);
        }
    }

    private boolean isUseThread(String url) {
        return !url.contains(".js?");
    }

    private void downloadTempStream(String url,
                                    File tempFile,
                                    File outputFile,
                                    OnSuccessListener<FileDownloadTask.TaskSnapshot> onSuccessListener,
                                    OnFailureListener onFailureListener) {
        try {

            URL connection = new URL(url);

            InputStream inputStream;
            // The header value is "Basic " plus the Base64 of the bytes of ":"; NO_WRAP keeps a
            // line break out of the header.
            if (Environment.mustBasicAuth()) {
                URLConnection urlConnection = connection.openConnection();
                //BASIC認証
                String encodedBasicAuth =
                        Base64.encodeToString(":".getBytes(), Base64.NO_WRAP);
                urlConnection.setRequestProperty("Authorization",
                        "Basic " + encodedBasicAuth);
                inputStream = urlConnection.getInputStream();
            } else {
                inputStream = connection.openStream();
            }

            try (DataInputStream stream = new DataInputStream(inputStream);
                 FileOutputStream fos = new FileOutputStream(tempFile)) {
                fileOperator.copy(stream, fos);
                // An existing outputFile is replaced.
                fileOperator.copy(tempFile, outputFile);
                fileOperator.delete(tempFile);

                // The listener receives null because no Firebase task snapshot exists on this
                // path.
                if (onSuccessListener != null) {
                    onSuccessListener.onSuccess(null);
                }
            } catch (FileNotFoundException e) {
                // On failure the output file is deleted; finally below deletes the temp file.
                stopDownloadForError(outputFile, onFailureListener, e);
            } catch (IOException e) {
                stopDownloadForError(outputFile, onFailureListener, e);
            }
        } catch (MalformedURLException e) {
            stopDownloadForError(outputFile, onFailureListener, e);
        } catch (IOException e) {
            stopDownloadForError(outputFile, onFailureListener, e);
        } catch (SecurityException e) {
            stopDownloadForError(outputFile, onFailureListener, e);
        } catch (Exception e) {
            stopDownloadForError(outputFile, onFailureListener, e);
        } finally {
            // Runs on every path; deleting a temp file that the success path already removed has
            // no effect.
            fileOperator.delete(tempFile);
        }
    }

    /**
     * The name is appended as given, with no normalisation, so .. segments survive; CacheManager
     * checks the canonical path for that reason.
     */
    public File getCacheFile(String filename) {
        // キャッシュディレクトリ内のパス(/data/data/[package]/cache/名前)
        String outputDir = context.getCacheDir().getAbsolutePath();
        String outputPath = outputDir + "/" + filename;

        return new File(outputPath);
    }

    /**
     * If mkdirs fails, createTempFile throws and the method returns null. The empty suffix leaves
     * the name with no extension, since only a null suffix gives ".tmp".
     */
    private File getTempFile() {
        try {
            File file = getCacheFile("tmp");
            file.mkdirs();
            return File.createTempFile(PREFIX, "", file);
        } catch (IOException e) {

            return null;
        }
    }

    /**
     * localFile is the output file, removed recursively, so an earlier copy of it is lost as well.
     * The listener may be null.
     */
    private void stopDownloadForError(File localFile,
                                      OnFailureListener onFailureListener,
                                      Exception exception) {
        fileOperator.delete(localFile);
        if (onFailureListener != null) {
            onFailureListener.onFailure(exception);
        }
    }

    public void delete(File file) {
        fileOperator.delete(file);
    }

    /**
     * Free bytes on the partition holding the data directory.
     */
    public static long getFreeSpace() {
        return android.os.Environment.getDataDirectory().getFreeSpace();
    }

    /** ダウンロードが可能な状態か */
    public static boolean canDownload() {
        // For example, 40 MB free gives 41,943,040 < 52,428,800, so this returns false.
        return getFreeSpace() >= REQUIRE_DOWNLOAD_FREE_SPACE;
    }
}
