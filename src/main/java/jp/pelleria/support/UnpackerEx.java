/*
 * Extracts each zip entry handed to this callback under the output folder, using the name the
 * mapper returns. A directory entry only creates its folder. A file entry first creates its parent
 * folder, then streams its bytes, and finally opens read access to all users.
 */
package jp.pelleria.support;

import org.zeroturnaround.zip.NameMapper;
import org.zeroturnaround.zip.ZipEntryCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;

/**
 * zipの各エントリをNameMapperの名前でフォルダ以下に書き出す（nullのエントリは飛ばす）
 * 書き出したファイルとフォルダはフォルダ自体と同じく誰でも読めるようにする
 */
public class UnpackerEx implements ZipEntryCallback {

    private final File outputDir;
    private final NameMapper mapper;

    public UnpackerEx(File outputDir, NameMapper mapper) {
        this.outputDir = outputDir;
        this.mapper = mapper;
    }

    @Override
    public void process(InputStream in, ZipEntry zipEntry) throws IOException {
        String name = mapper.map(zipEntry.getName());
        // A null mapping is how the mapper leaves an entry out.
        if (name == null) {
            return;
        }

        File file = new File(outputDir, name);
        if (zipEntry.isDirectory()) {
            makeReadableDirs(file);
            return;
        }

        // The parent is made before the stream opens, because FileOutputStream fails on a missing
        // folder and a zip need not list a folder before its files.
        makeReadableDirs(file.getParentFile());
        try (FileOutputStream out = new FileOutputStream(file)) {
            byte[] buf = new byte[8192];
            int len;
            // read returns -1 only at the end of the current entry, so the loop copies exactly one
            // entry per call.
            while ((len = in.read(buf)) >= 0) {
                out.write(buf, 0, len);
            }
        }
        // Read access is widened only after the stream is closed; the second argument false
        // applies it to everyone, not just the owner.
        file.setReadable(true, false);
    }

    private void makeReadableDirs(File dir) {
        // mkdirs' result is ignored, and it does nothing for a folder that already exists; the two
        // permission calls that follow touch only this last folder.
        dir.mkdirs();
        dir.setReadable(true, false);
        dir.setExecutable(true, false);
    }
}
