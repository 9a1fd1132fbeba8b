// Stand-in for Firebase Storage (com.google.firebase.storage): no storage server here.
package com.google.firebase.storage;

public class FirebaseStorage {
    public static FirebaseStorage getInstance() {
        // A new object is made on each call, unlike Firebase's shared instance.
        return new FirebaseStorage();
    }

    public StorageReference getReferenceFromUrl(String url) {
        return new StorageReference(url);
    }
}
