// Stand-in for a Firebase Storage reference (com.google.firebase.storage): no storage server
// here, so getFile reports a failure.
package com.google.firebase.storage;

import java.io.File;
import java.io.IOException;

public class StorageReference {
    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String pathString) {
        // Joins with a plain slash; Firebase normalizes slashes.
        return new StorageReference(path + "/" + pathString);
    }

    public FileDownloadTask getFile(File destinationFile) {
        return new FileDownloadTask(new IOException("no storage server for " + path));
    }
}
