/*
 * Receives new Firebase Cloud Messaging push tokens and logs each one. A token is forwarded to the
 * Adjust SDK only when EventTracker.canUseAdjust() allows it.
 */
package jp.pelleria.support

import android.util.Log
import com.adjust.sdk.Adjust
import com.google.firebase.messaging.FirebaseMessagingService
import jp.pelleria.App

class FirebaseIIdService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        Log.i("FirebaseIIdService", "updated pushToken=$token")
        if (EventTracker.canUseAdjust()) {
            Adjust.setPushToken(token, App.getInstance().applicationContext)
        }
    }
}
