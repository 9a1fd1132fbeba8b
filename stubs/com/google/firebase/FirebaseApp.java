// Stand-in for Firebase's app entry point (com.google.firebase.FirebaseApp): the Firebase backend
// and project settings are not to be had here.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp instance;

    public static FirebaseApp initializeApp(Context context) {
        if (instance == null) {
            instance = new FirebaseApp();
        }
        return instance;
    }
}
