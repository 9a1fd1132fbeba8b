/*
 * Sends attribution and analytics events to Adjust and Firebase Analytics, and keeps an install
 * referrer in the default shared preferences. sendPaymentEvent reports a purchase as fixed Adjust
 * tokens plus Firebase revenue events. sendMatchedEvent reads event ids from a URL's query string
 * and forwards them. As written, Adjust and Firebase are on and PartyTrack is off, so the
 * PartyTrack id is only passed on to Firebase.
 */
package jp.pelleria.support;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.google.firebase.analytics.FirebaseAnalytics;

import jp.pelleria.billingrepo.BillingItem;

/**
 * 成果計測のために計測を有効化
 */
public class EventTracker {
    private static final String INSTALL_REFERRER_KEY = "installReferrer";

    public static boolean canUsePartyTrack() {
        return false;
    }

    /**
     * Tests a constant literal that is non-empty, so the result is true.
     */
    public static boolean canUseAdjust() {
        //locationTokenをセットしたらtrue
        return !TextUtils.isEmpty("YOUR_ADJUST_APP_TOKEN");
    }

    public static boolean canUseFirebase() {
        return true;
    }

    /**
     * 課金時に成果をしかける
     */
    public static void sendPaymentEvent(Context context, BillingItem item, String userId) {
        if (item != null) {
            // For a price of 500 this sends the first token with revenue 500 and the second with
            // none. The third goes only if 500 reaches the threshold. Then come a Firebase
            // EARN_VIRTUAL_CURRENCY event and a "p500" event, each with value 500.
            sendAdjustEvent("zfgndy", item.getPrice(), userId, context);
            sendAdjustEvent("uglbpk", 0, userId, context);
            // Prices at or above the low-price threshold also send a third event.
            if (item.getPrice() >= constant.ADJUST_EVENT_IGNORE_LOW_PRICE_NUMBER) {
                sendAdjustEvent("o6z3yh", 0, userId, context);
            }
            sendFirebasePaymentEvent(context, item.getPrice());
        }
    }

    private static void sendAdjustEvent(String locationToken, int revenue, String userId, Context context) {
        if (canUseAdjust() && !TextUtils.isEmpty(locationToken)) {
            Log.d("sendMatchedEvent", "token: " + locationToken);

            //Adjust
            AdjustEvent adjustEvent = new AdjustEvent(locationToken);
            // Zero revenue skips setRevenue, so those events carry no amount; the currency code
            // comes from the "currency" message.
            if (revenue > 0)
                adjustEvent.setRevenue(revenue, getMessage("currency", context));
            adjustEvent.addCallbackParameter("user_id", userId);
            Adjust.trackEvent(adjustEvent);
        }
    }

    private static void sendFirebaseEvent(Context context, String eventId) {
        if (TextUtils.isEmpty(eventId)) {
            return;
        }

        Log.d("sendMatchedEvent", "event: " + eventId);
        FirebaseAnalytics.getInstance(context).logEvent(eventId, null);
    }

    private static void sendFirebasePaymentEvent(Context context, int revenue) {
        // A zero or negative price sends nothing to Firebase, while the Adjust calls before it
        // still fire.
        if (revenue <= 0) {
            return;
        }

        // FirebaseAnalytics
        String key = "p" + revenue;
        Log.d("sendMatchedEvent", "event: " + key);
        // Both events share this bundle, so each records VALUE equal to the revenue.
        Bundle firebaseParam = new Bundle();
        firebaseParam.putLong(FirebaseAnalytics.Param.VALUE, revenue);
        FirebaseAnalytics firebase = FirebaseAnalytics.getInstance(context);
        firebase.logEvent(FirebaseAnalytics.Event.EARN_VIRTUAL_CURRENCY, firebaseParam);
        firebase.logEvent(key, firebaseParam);
    }

    /**
     * URLのパラメータに応じたイベントを送信する
     */
    public static void sendMatchedEvent(Context context, String uri, String userId) {
        // A missing parameter becomes "", which both the PartyTrack check and sendFirebaseEvent
        // treat as nothing to send.
        String partytrackEventId = getPartyTrackEventId(uri);
        if (canUsePartyTrack() && !TextUtils.isEmpty(partytrackEventId)) {
            //unused
            Log.d("sendMatchedEvent", "event: " + partytrackEventId);
        }

        //Adjust
        sendAdjustEvent(getAdjustEventToken(uri), 0, userId, context);

        // FirebaseAnalytics
        sendFirebaseEvent(context, partytrackEventId);
    }

    private static final String PARTYTRACK_EVENT_KEY = "partyTrackId";

    private static String getPartyTrackEventId(String uri) {
        String eventId = Uri.parse(uri).getQueryParameter(PARTYTRACK_EVENT_KEY);
        if (eventId != null) return eventId;
        return "";
    }

    private static final String ADJUST_EVENT_KEY = "adjustId";

    private static String getAdjustEventToken(String uri) {
        Uri matchUri = Uri.parse(uri);
        // This is a substring test on the whole string, so the text anywhere takes this branch.
        // getQueryParameter then returns null if there is no such parameter, and sendAdjustEvent
        // drops null tokens.
        if (uri.contains(ADJUST_EVENT_KEY)) {
            return matchUri.getQueryParameter(ADJUST_EVENT_KEY);
        }
        //partyトラックの6byteイベントを、adjust側のsdk共通イベントに置き換える分岐
        String partytrackEventId = getPartyTrackEventId(uri);
        // Only an id of exactly six characters is reused: partyTrackId=abc123 gives "abc123",
        // while partyTrackId=12345 gives null.
        if (partytrackEventId.length() == 6) {
            return partytrackEventId;
        }
        return null;
    }

    private static String getMessage(String key, Context context) {
        return new MessageManager(context).get(key);
    }

    //----------------------------------------------------------------------------------------------
    // installation referrer

    public static void saveInstallationReferrer(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }

        Uri dataUri = intent.getData();
        if (dataUri == null) { // for install referrer
            return;
        }

        // Only the "cid" parameter of the launch URI is kept; a launch with no URI or an empty cid
        // leaves any stored value as it was.
        String installReferrer = dataUri.getQueryParameter("cid");
        if (TextUtils.isEmpty(installReferrer)) {
            return;
        }

        PreferenceManager
                .getDefaultSharedPreferences(context)
                .edit()
                .putString(INSTALL_REFERRER_KEY, installReferrer)
                .apply();
        Log.d("DGEG", "install referer: " + installReferrer);
    }

    public static String loadInstallationReferrer(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(INSTALL_REFERRER_KEY, "");
    }
}
