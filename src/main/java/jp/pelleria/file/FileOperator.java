/*
 * File helpers used by FileManager. The copies use java.nio on API 26 and later and plain stream
 * loops below that. Delete removes directory trees depth-first.
 */
package jp.pelleria.file;

import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

class FileOperator {
    // java.nio.file は SDK Level 26 以上で利用可能
    private static boolean isSupportNIO() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * Creates the parent directories of a path by cutting at the last "/", so /c/crz7/v=2/a.js
     * creates /c/crz7/v=2. A path with no "/" makes substring throw.
     */
    void makeDir(String filePath) {
        String dirPath = filePath.substring(0,
                filePath.lastIndexOf("/"));
        File dirFile = new File(dirPath);
        dirFile.mkdirs();
    }

    void copy(File inputFile, File outputFile) throws IOException {
        makeDir(outputFile.getAbsolutePath());

        if (isSupportNIO()) {
            Path inputPath = inputFile.toPath();
            Path outputPath = outputFile.toPath();
            // REPLACE_EXISTING overwrites an existing output file instead of failing.
            Files.copy(inputPath, outputPath, StandardCopyOption.REPLACE_EXISTING);
        } else {
            try (InputStream inputStream = new FileInputStream(inputFile);
                 FileOutputStream outputStream = new FileOutputStream(outputFile)) {
                copy(inputStream, outputStream);
            }
        }
    }

    void copy(InputStream in, FileOutputStream out) throws IOException {
        if (isSupportNIO()) {
            try (ReadableByteChannel ch = Channels.newChannel(in)) {
                // The Long.MAX_VALUE count lets one call take the whole stream, written from
                // position 0 of the output file.
                out.getChannel().transferFrom(ch, 0, Long.MAX_VALUE);
            }
        } else {
            byte[] buf = new byte[8192];
            int len;
            // read returns -1 only at end of stream.
            while ((len = in.read(buf)) >= 0) {
                out.write(buf, 0, len);
            }
        }
    }

    /**
     * Children are removed first because File.delete fails on a non-empty directory. For a plain
     * or missing file, listFiles returns null, and a failed delete is ignored.
     */
    void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
