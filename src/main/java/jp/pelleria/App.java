/*
 * Sets up the analytics, crash-reporting and push-notification libraries when the process starts
 * and keeps a static instance of itself for the rest of the code. It also relays commands from
 * Unity to native code. receiveFromUnity posts each (resultCode, parameter) pair onto mHandler and
 * dispatches it by string to the activity stored in mCurrentActivity. Replies go back to Unity
 * through that activity's sendMsgToUnity. The activity fills in both mCurrentActivity and mHandler
 * from setUnityViewFront, so that has to run before any Unity command arrives.
 */
package jp.pelleria;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;

import androidx.multidex.MultiDexApplication;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.android.volley.VolleyError;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.onesignal.OneSignal;

import jp.pelleria.activities.Crz7UnityPlayerActivity;
import jp.pelleria.support.EventTracker;
import jp.pelleria.support.HttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Android Application クラス
 * ライフサイクル
 */
public class App extends MultiDexApplication {

    // =============================================================================================
    // メンバ変数
    // =============================================================================================
    /**
     * Instance
     */
    private static App instance;


    /**
     * Chromeの初期化スイッチ
     */
    private static final String[] CHROMIUM_INIT_SWITCHES = {
            "Xwalk",                              // Xwalkのパラメータ
            "--disable-pull-to-refresh-effect",   // 引っ張って更新のエフェクトを無効化
            "--disable-overscroll-edge-effect",   // 上下のスクロールで色が変化する表示を無効化
    };

    /**
     * currentActivity
     */
    public Crz7UnityPlayerActivity mCurrentActivity;

    /**
     * UnityHandler
     */
    public Handler mHandler;


    // publicメソッド
    public static App getInstance() {
        // Returns null until onCreate has reached its last step. The activity base class calls
        // this without a null check, so it depends on Application.onCreate having finished before
        // any activity runs, which Android guarantees.
        return instance;
    }

    // =============================================================================================
    // ライフサイクルイベント
    // =============================================================================================

    /**
     * 生成時の初期化
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Adjustの計測準備
        if(EventTracker.canUseAdjust()){
            // The Adjust configuration is built only when EventTracker allows it, and it targets
            // the production environment.
            AdjustConfig config = new AdjustConfig(this, "YOUR_ADJUST_APP_TOKEN", AdjustConfig.ENVIRONMENT_PRODUCTION);

            // Adjustのアプリシークレット
            config.setAppSecret(0L, 0L, 0L, 0L, 0L);

            // These callbacks pass every activity's resume and pause to Adjust so it can track
            // sessions. They are registered only inside this branch, so Adjust never receives
            // lifecycle calls when it is disabled.
            registerActivityLifecycleCallbacks(new AdjustLifecycleCallbacks());
            Adjust.onCreate(config);
        }

        // Firebaseの有効化
        if(EventTracker.canUseFirebase()){
            // Only Firebase initialization depends on this check. The Crashlytics collection
            // switch below runs in every case.
            FirebaseApp.initializeApp(this);
        }

        // Crashlyticsの有効化
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

        // Xwalkの初期化
        initCommandLineForXWalk();

        // Push通知の有効化
        OneSignal.initWithContext(this);
        // The push app id comes from the generated build settings, so it changes with the build
        // rather than with this code.
        OneSignal.setAppId(BuildConfig.ONE_SIGNAL_APP_ID);

        OneSignal.setNotificationWillShowInForegroundHandler(null);
        OneSignal.unsubscribeWhenNotificationsAreDisabled(true);

        // static instanceを保持
        instance = this;
    }

    // =============================================================================================
    // Unity連携
    // =============================================================================================

    /**
     * currentActivityの保持
     *
     * @param activity アクティビティ
     */
    public void setCurrentUnityActivity(Crz7UnityPlayerActivity activity) {
        // isCurrentActiveActivity in the activity base class compares itself against this field.
        // Whichever activity registers last is the one that forwards lifecycle events to the
        // shared Unity player and receives commands.
        mCurrentActivity = activity;
    }

    /**
     * Unityからデータを受け取る
     *
     * @param resultCode 結果コード
     * @param parameter  パラメータ
     */
    protected void receiveFromUnity(final String resultCode, final String parameter) {

        // Posting runs the dispatch on the looper thread where setUnityViewFront created mHandler,
        // so activity view methods are called from that thread. resultCode must be non-null
        // because equals is called on it, and the branches are tested in order, first match wins.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Each branch below also checks that mCurrentActivity is set, so a command that
                // arrives before an activity is registered is dropped.
                if (resultCode.equals("DisplayUnityInputEnableButton") && mCurrentActivity != null) {
                    // The parameter is inverted here: "true" calls enableUnityInput(false), which
                    // makes Unity skip touches and shows the enable button. Any other value
                    // enables Unity input and hides the button.
                    mCurrentActivity.enableUnityInput(!parameter.equals("true"));

                } else if (resultCode.equals("HiddenUnityInputEnableButton") && mCurrentActivity != null) {
                    // Order matters here. enableUnityInput(false) makes the button visible, and
                    // the next call hides it again, so the result is no Unity input and no button.
                    mCurrentActivity.enableUnityInput(false);
                    mCurrentActivity.HiddenEnableUnityInputButton();

                } else if (resultCode.equals("EnableUnityInput") && mCurrentActivity != null) {
                    // Only the exact lowercase string "true" enables input. "True" or "1" disables
                    // it.
                    mCurrentActivity.enableUnityInput(parameter.equals("true"));

                } else if (resultCode.equals("PingToNative") && mCurrentActivity != null) {
                    mCurrentActivity.sendMsgToUnity("PingToNative", "call from android native");

                } else if (resultCode.equals("ChangeNextViewController") && mCurrentActivity != null) {
                    mCurrentActivity.changeNextViewController();

                } else if (resultCode.equals("Success") && mCurrentActivity != null) {
                    // The Success sequence turns Unity input off, hides Unity and passes the
                    // parameter to the subclass hook. After that it resumes background music and
                    // clears the silent flag.
                    mCurrentActivity.enableUnityInput(false);
                    mCurrentActivity.setUnityDisplay(false);
                    mCurrentActivity.receiveSuccessFromUnity(parameter);
                    mCurrentActivity.resumeBGM();
                    mCurrentActivity.setIsSilent(false);

                } else if (resultCode.equals("SuccessRedirect") && mCurrentActivity != null) {
                    // SuccessRedirect loads the parameter as a partial URL (isFullUrl false) and
                    // does not show the web view. RedirectNativeWebView below loads it as a full
                    // URL and does show it.
                    mCurrentActivity.loadRequestWebView(parameter, false);

                } else if (resultCode.equals("PlaySound") && mCurrentActivity != null) {
                    mCurrentActivity.playSound(parameter);

                } else if (resultCode.equals("PauseBGM") && mCurrentActivity != null) {
                    mCurrentActivity.pauseBGM();

                } else if (resultCode.equals("PauseSE") && mCurrentActivity != null) {
                    mCurrentActivity.pauseSE();

                } else if (resultCode.equals("PauseCV") && mCurrentActivity != null) {
                    mCurrentActivity.pauseCV();

                } else if (resultCode.equals("PauseCVEX") && mCurrentActivity != null) {
                    mCurrentActivity.pauseCVEX();

                } else if (resultCode.equals("ResumeBGM") && mCurrentActivity != null) {
                    mCurrentActivity.resumeBGM();

                } else if (resultCode.equals("ResumeSE") && mCurrentActivity != null) {
                    mCurrentActivity.resumeSE();

                } else if (resultCode.equals("ResumeCV") && mCurrentActivity != null) {
                    mCurrentActivity.resumeCV();

                } else if (resultCode.equals("ResumeCVEX") && mCurrentActivity != null) {
                    mCurrentActivity.resumeCVEX();

                } else if (resultCode.equals("FadeInEnd") && mCurrentActivity != null) {
                    mCurrentActivity.fadeInEnd();

                } else if (resultCode.equals("SyncNativeSetting") && mCurrentActivity != null) {
                    mCurrentActivity.syncNativeSettingToUnity();

                } else if (resultCode.equals("ClearCache") && mCurrentActivity != null) {
                    mCurrentActivity.clearCache();

                } else if (resultCode.equals("RedirectNativeWebView") && mCurrentActivity != null) {
                    mCurrentActivity.loadRequestWebView(parameter, true);
                    mCurrentActivity.displayWebView(true);

                } else if (resultCode.equals("Maintenance") && mCurrentActivity != null) {
                    mCurrentActivity.inMaintenance();

                } else if (resultCode.equals("SetCookieString") && mCurrentActivity != null) {
                    // The parameter is read as "url,value". Only the first two comma-separated
                    // pieces are used, so "a,b,c" sets url "a" and value "b".
                    String[] params = parameter.split(",");
                    mCurrentActivity.setCookieString(params[0], params[1]);

                } else if (resultCode.equals("RequestHttpGet") && mCurrentActivity != null) {
                    // A new HttpRequest is built for each call with the application context. The
                    // callbacks read mCurrentActivity when the response arrives, so the reply goes
                    // to whichever activity is registered at that moment.
                    HttpRequest httpRequest = new HttpRequest(getApplicationContext());
                    httpRequest.asyncGetRequest(
                            parameter, // pathの部分
                            null,
                            (JSONObject response) -> {
                                mCurrentActivity.sendMsgToUnity("RequestHttpGetSuccess", response.toString());
                            },
                            (VolleyError error) -> {
                                // sendMsgToUnity appends the message with StringBuffer, so a null
                                // error message reaches Unity as the text "null".
                                mCurrentActivity.sendMsgToUnity("RequestHttpGetFailed", error.getMessage());
                            });

                } else if (resultCode.equals("GetNativeDownloadSize") && mCurrentActivity != null) {
                    mCurrentActivity.getNativeDownloadSize(
                            (JSONObject response) -> {
                                try {
                                    // The response is expected to look like {"data":{"size":n}}.
                                    // For example {"data":{"size":1024}} sends
                                    // "GetNativeDownloadSizeSuccess:1024". A missing key throws
                                    // JSONException and sends the failure message instead.
                                    int size = response.getJSONObject("data").getInt("size");
                                    mCurrentActivity.sendMsgToUnity("GetNativeDownloadSizeSuccess", "" + size);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    mCurrentActivity.sendMsgToUnity("GetNativeDownloadSizeFailed", e.getLocalizedMessage());
                                }
                            },
                            (VolleyError error) -> {
                                // Network errors always send this fixed text, and the VolleyError
                                // details are not forwarded.
                                mCurrentActivity.sendMsgToUnity("GetNativeDownloadSizeFailed", "GetNativeDownloadSize error.");
                            });

                } else if (resultCode.equals("NativeDownload") && mCurrentActivity != null) {
                    mCurrentActivity.nativeDownload(
                            () -> {
                                // The value is empty, so Unity receives "NativeDownloadSuccess:".
                                mCurrentActivity.sendMsgToUnity("NativeDownloadSuccess", "");
                            },
                            (Exception e) -> {
                                mCurrentActivity.sendMsgToUnity("NativeDownloadFailed", "NativeDownload error.");
                            });

                } else if (mCurrentActivity != null) {
                    // Every resultCode not matched above is passed to the subclass hook; without a
                    // registered activity the command is dropped.
                    mCurrentActivity.receiveFromUnity(resultCode, parameter);

                }
            }
        });

    }

    // =============================================================================================
    // そのた
    // =============================================================================================

    /**
     * Xwalkの初期化
     */
    private void initCommandLineForXWalk() {
    }

    public boolean isUnityEnable() {
        return true;
    }


    /**
     * ActivityLifecycleCallbacksクラス
     */
    private static final class AdjustLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

        /**
         * 復帰
         * @param activity
         */
        @Override
        public void onActivityResumed(Activity activity) {
            // This runs for every activity in the process, not only Unity activities.
            Adjust.onResume();
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Adjust.onPause();
        }

        /**
         * The remaining callbacks are empty because the interface requires them but Adjust only
         * needs resume and pause.
         */
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

        @Override
        public void onActivityStarted(Activity activity) {}

        @Override
        public void onActivityStopped(Activity activity) {}

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

        @Override
        public void onActivityDestroyed(Activity activity) {}
    }
}
