/*
 * Filters zip entry names for zt-zip: macOS and Windows metadata entries map to null and are left
 * out, and other names pass through unchanged via one shared instance.
 */
package jp.pelleria.support;

import org.zeroturnaround.zip.NameMapper;

public class FileNameMapper implements NameMapper {
    private static final NameMapper instance = new FileNameMapper();

    static NameMapper getInstance() {
        return instance;
    }

    // skip OS metadata entries (null excludes the entry)
    public String map(String name) {
        // Matching is by substring, so a/Thumbs.db.bak is dropped too.
        if (name.contains("__MACOSX/")
                || name.contains(".DS_Store")
                || name.contains("Thumbs.db")) {
            return null;
        }

        return name;
    }
}
