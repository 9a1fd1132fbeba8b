// Stand-in for a Firebase Storage download (com.google.firebase.storage): it ends at once with
// the failure it is given.
package com.google.firebase.storage;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

public class FileDownloadTask {
    private final Exception failure;

    public class TaskSnapshot {
    }

    FileDownloadTask(Exception failure) {
        this.failure = failure;
    }

    public FileDownloadTask addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
        return this;
    }

    public FileDownloadTask addOnFailureListener(OnFailureListener listener) {
        // This is called at once on the calling thread, not later on the main thread as with
        // Firebase tasks.
        listener.onFailure(failure);
        return this;
    }
}
