/*
 * Decides which server action and which stored values to send for a given URL. A fixed table maps
 * URL substrings to senders. getSender returns the sender whose key appears in the URL, and
 * getParams turns that sender's query-key-to-preference-key mapping into values read from
 * SharedPreferences.
 */
package jp.pelleria;

import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import jp.pelleria.support.UrlManager;

public class PreferenceSender {
    private static final String TAG = "PreferenceSender";
    /**
     * Both triggers use the same action name. The OFF entry has an empty mapping, so it sends the
     * action with no parameters.
     */
    private static final HashMap<String, PreferenceSender> SendTriggerPreferenceSenderMap = new HashMap<String, PreferenceSender>() {
        {
            put("PUSH_CHECK_ON",
                    new PreferenceSender("registerPushUserId", new HashMap<UrlManager.QueryParamKey, String>() {
                        {
                            put(UrlManager.QueryParamKey.PushType, "pushType");
                            put(UrlManager.QueryParamKey.PushUserId, "pushUserId");
                        }
                    }));
            put("PUSH_CHECK_OFF",
                    new PreferenceSender("registerPushUserId", new HashMap<>()));
        }
    };

    private final String actionName;
    private final HashMap<UrlManager.QueryParamKey, String> queryParamPreferenceKeyMap;

    private PreferenceSender(String actionName, HashMap<UrlManager.QueryParamKey, String> queryParamPreferenceKeyMap) {
        this.actionName = actionName;
        this.queryParamPreferenceKeyMap = queryParamPreferenceKeyMap;
    }

    public static PreferenceSender getSender(String url) {
        Log.d(TAG, "getSendAction's param url: " + url);
        for (Map.Entry<String, PreferenceSender> entry : SendTriggerPreferenceSenderMap.entrySet()) {
            // This is a substring match anywhere in the URL. HashMap iteration order is not fixed,
            // so a URL containing both keys could match either entry.
            if (url.contains(entry.getKey())) {
                Log.d(TAG, "getSender is matched: " + entry.getKey());
                return entry.getValue();
            }
        }
        Log.d(TAG, "getSender is NOT matched." );
        // Callers must handle null, which means the URL triggers no send.
        return null;
    }

    public String getActionName() {
        return actionName;
    }

    public HashMap<UrlManager.QueryParamKey, String> getParams(SharedPreferences sp) {
        HashMap<UrlManager.QueryParamKey, String> params = new HashMap<>();
        for (Map.Entry<UrlManager.QueryParamKey, String> entry : queryParamPreferenceKeyMap.entrySet()) {
            // A preference that is not stored becomes "" rather than being left out, so every
            // mapped key is always present. For example, with only pushType stored as "1" the
            // result is {PushType:"1", PushUserId:""}.
            params.put(entry.getKey(), sp.getString(entry.getValue(), ""));
        }
        return params;
    }
}
