/*
 * Base activity for screens that share a single process-wide UnityPlayer. onCreate builds the
 * player once and uses reflection to put its surface on top with a transparent pixel format.
 * setUnityViewFront moves the player into the calling activity, registers that activity and a
 * Handler with App, and resumes Unity. Lifecycle events reach the player only from the registered
 * activity, and a static pause flag keeps pause and resume from repeating. Subclasses override the
 * empty hook methods that App.receiveFromUnity calls, and messages go to Unity through
 * UnitySendMessage.
 */
package jp.pelleria.activities;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Response;
import com.google.android.gms.tasks.OnFailureListener;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;

import jp.pelleria.App;
import jp.pelleria.listeners.OnCompleteListener;
import jp.pelleria.util.TouchSkippableFrameLayout;

import org.json.JSONObject;

public abstract class Crz7UnityPlayerActivity extends AppCompatActivity {

    /**
     * UnityPlayerインスタンス
     */
    protected static UnityPlayer mUnityPlayer;

    /**
     * TouchSkippableFramelayoutインスタンス
     */
    protected static TouchSkippableFrameLayout mUnityFrameLayout;

    /**
     * ユニティインプットボタン
     */
    private Button mEnableUnityButton = null;

    /**
     * ポーズ状態かどうか
     */
    private static boolean mIsUnityPause = true;

    /**
     * This flag is per instance, while the player is shared. It is set on the first attach and,
     * together with isCurrentActiveActivity, decides whether a later call can skip attaching
     * again.
     */
    private boolean isSetUnityView = false;


    // =============================================================================================
    // メソッド
    // =============================================================================================

    protected String updateUnityCommandLineArguments(String cmdLine) {
        // Returns the arguments unchanged; subclasses can override it to rewrite them. A null
        // extra is passed through as null.
        return cmdLine;
    }

    protected void onCreate(Bundle savedInstanceState) {
        Log.d("Unity", "Crz7UnityPlayerActivity.onCreate");
        // The no-title feature is requested before super.onCreate, because window features must be
        // requested before any content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // The result replaces the "unity" extra, so later reads of this intent see the updated
        // arguments.
        String cmdLine = updateUnityCommandLineArguments(getIntent().getStringExtra("unity"));
        getIntent().putExtra("unity", cmdLine);

        // The player is built only once. Later activities reuse it until the registered activity's
        // onDestroy sets it back to null.
        if (mUnityPlayer == null) {
            mUnityPlayer = new UnityPlayer(this);

            try {
                //Change transparent mode for player.
                UnityPlayer player = (UnityPlayer) mUnityPlayer.getView();
                // This reads the player's private mGlView field. Any failure, such as a missing
                // field or a bad cast, is only logged, and the transparency change is not applied.
                Field glView = player.getClass().getDeclaredField("mGlView");
                glView.setAccessible(true);

                // With the surface on top and a transparent format, areas where Unity draws
                // nothing show the views underneath.
                SurfaceView surface = (SurfaceView) glView.get(player);
                surface.setZOrderOnTop(true);
                surface.getHolder().setFormat(PixelFormat.TRANSPARENT);

            } catch (Exception ex) {
                Log.e("Unity", "Unity init failed.");
            }

        }
    }

    protected View getUnityView() {
        return mUnityPlayer.getView();
    }

    protected void setUnityViewFront(boolean isEnableUnityInput) {
        // The early return needs both conditions. If activity A attached, then B attached, A's
        // flag is still true but A is no longer current, so a later call from A attaches the
        // player again.
        if (isSetUnityView && isCurrentActiveActivity()) return;
        isSetUnityView = true;


        // This points Unity's static activity, App's current activity and App's mHandler at this
        // instance. From then on, App's relay delivers commands here on this thread.
        UnityPlayer.currentActivity = this;

        // App Classにcurrent情報を登録
        App.getInstance().setCurrentUnityActivity(this);

        // ハンドラ登録
        App.getInstance().mHandler = new Handler();

        // An Android view can have only one parent, so the shared player is removed from the
        // previous activity's layout before it is added here.
        ViewGroup unityParent = (ViewGroup) mUnityPlayer.getParent();
        if (unityParent != null) unityParent.removeView(mUnityPlayer);

        // Each attach creates a new frame layout and replaces the static reference, so input
        // toggles always act on the newest layout.
        mUnityFrameLayout = new TouchSkippableFrameLayout(this);
        mUnityFrameLayout.addView(mUnityPlayer);
        addContentView(mUnityFrameLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        // Resuming after attaching is guarded by the static pause flag, so an already running
        // player is not resumed twice.
        resumeUnity();
        mUnityPlayer.requestFocus();
        enableUnityInput(isEnableUnityInput);

        sendMsgToUnity("ChangedViewController", "");
        // Unity receives "true" or "false" here depending on whether input was enabled for this
        // attach.
        sendMsgToUnity("OpenDebugLuncher", isEnableUnityInput ? "true" : "false");
    }

    /**
     * Unityのボタン入力制御
     *
     * @param isEnable
     */
    public void enableUnityInput(boolean isEnable) {
        // Does nothing before the first attach. Touch skipping is the opposite of isEnable, and
        // the button is shown only while input is disabled.
        if (mUnityFrameLayout == null) return;
        mUnityFrameLayout.SetSkipTouch(!isEnable);
        if(mEnableUnityButton == null) return;
        mEnableUnityButton.setVisibility(isEnable ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Unityのボタン非表示制御
     */
    public void HiddenEnableUnityInputButton() {
        // Expects createUnityInputEnableButton to have run first so that the button exists.
        mEnableUnityButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Unityの透明度制御
     */
    public void enableUnityTransparent(boolean isEnableUnityInput) {
        // Repeats the surface change from onCreate on the shared player. Failures are only logged.
        try {
            //Change transparent mode for player.
            UnityPlayer player = (UnityPlayer) mUnityPlayer.getView();
            Field glView = player.getClass().getDeclaredField("mGlView");
            glView.setAccessible(true);

            SurfaceView surface = (SurfaceView) glView.get(player);
            surface.setZOrderOnTop(true);
            surface.getHolder().setFormat(PixelFormat.TRANSPARENT);

        } catch (Exception ex) {
            Log.e("UnityActivity", "Unity change transparent failed.");
        }
    }

    /**
     * Nativeからデータを送る
     *
     * @param key   キー文字列
     * @param value 値
     */
    public void sendMsgToUnity(String key, String value) {
        // Unity側でCrz7Systemと命名されたオブジェクトを呼ぶ
        // 引数は、(Unity側のオブジェクト名, メソッド名, "key:value")
        UnityPlayer.UnitySendMessage("Crz7System", "receiveFromNative", new StringBuffer().append(key).append(":").append(value).toString());
    }

    /**
     * Nativeからデータを送る
     * @param jsonMsgString レスポンスjson
     */
    public void sendMsgToUnityWebView(String jsonMsgString) {
        // Unlike sendMsgToUnity, the JSON is sent as it is with no "key:" prefix, and to a
        // different Unity method.
        UnityPlayer.UnitySendMessage("Crz7System", "receiveFromNativeWebView", jsonMsgString);
    }

    /**
     * 再帰的にcacheフォルダを削除
     *
     * @param dir Cacheフォルダ
     */
    private void clearCacheFolder(File dir) {
        if (dir == null) return;

        if (dir.isDirectory()) {
            try {
                // The cache directory itself is kept and only its contents are removed. An
                // exception stops the loop, so any remaining children stay on disk.
                for (File child : dir.listFiles()) {

                    //first delete subdirectories recursively
                    if (child.isDirectory()) {
                        clearCacheFolder(child);
                    }

                    //then delete the files and subdirectories in this dir
                    //only empty directories can be deleted, so subdirs have been done first
                    child.delete();
                }

            } catch (Exception e) {
                Log.e("ContentValues", "Failed to clean the cache, error", e);
            }
        }
    }

    /**
     * Cacheクリア
     */
    public void clearCache() {
        // Only the application cache directory is cleared.
        clearCacheFolder(getApplicationContext().getCacheDir());
    }

    /**
     * ユニティへログを送る
     *
     * @param logStr ログ文字列
     */
    public void unityLog(String logStr) {
        sendMsgToUnity("Log", logStr);
    }

    /**
     * Unityからの非同期GETリクエスト
     *
     * @param pathWithQuery 送る相手とデータ
     * @param listener      非同期通信時のリスナー
     */
    public void asyncGetRequestFromUnity(String pathWithQuery, HashMap<String, String> headers,
                                         Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {

        // The base version makes no request and never calls listener or errorListener; it only
        // logs to Unity.
        unityLog("asyncGetRequestFromUnity not override.");
    }

    /**
     * ユニティイベントを追加
     *
     * @param log ログ
     */
    public void addLog(String log) {
    }

    // =============================================================================================
    // ライフサイクルイベントの伝達
    // =============================================================================================

    /**
     * 破棄
     */
    protected void onDestroy() {
        Log.d("Unity", "Crz7UnityPlayerActivity.onDestroy");

        // Only the registered activity destroys the shared player. Setting it to null lets the
        // next onCreate build a new one.
        if (isCurrentActiveActivity()) {
            mUnityPlayer.destroy();
            mUnityPlayer = null;
        }

        super.onDestroy();
    }

    /**
     * フォーカス変更の通知
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        Log.d("Unity", "Crz7UnityPlayerActivity.onWindowFocusChanged");

        super.onWindowFocusChanged(hasFocus);
        if (isCurrentActiveActivity()) {
            mUnityPlayer.windowFocusChanged(hasFocus);
        }
    }

    /**
     * 一時停止
     */
    protected void onPause() {
        Log.d("Unity", "Crz7UnityPlayerActivity.onPause");

        super.onPause();
        if (isCurrentActiveActivity()) {
            // The static flag makes this a no-op when Unity is already paused.
            pauseUnity();
        }
    }

    /**
     * 復帰
     */
    protected void onResume() {
        Log.d("Unity", "Crz7UnityPlayerActivity.onResume");

        super.onResume();
        if (isCurrentActiveActivity()) {
            resumeUnity();
        }
    }

    public void pauseUnity() {
        // The flag is static, so pause and resume are tracked across all activities. It starts as
        // true, so the first resumeUnity actually resumes the player and a second call in a row
        // does nothing.
        if (mIsUnityPause) return;
        mIsUnityPause = true;

        mUnityPlayer.pause();
    }

    public void resumeUnity() {
        if (!mIsUnityPause) return;
        mIsUnityPause = false;

        mUnityPlayer.resume();
    }

    /**
     * 新しいIntentを処理する
     *
     * @param intent Intent
     */
    protected void onNewIntent(Intent intent) {
        // Storing the new intent makes later getIntent calls return it instead of the launch
        // intent.
        setIntent(intent);
        if (isCurrentActiveActivity()) {
            mUnityPlayer.newIntent(intent);
        }
    }

    /**
     * 低メモリ通知
     */
    public void onLowMemory() {
        super.onLowMemory();

        if (isCurrentActiveActivity()) {
            mUnityPlayer.lowMemory();
        }
    }

    /**
     * メモリ制限警告
     *
     * @param level 任意レベル
     */
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        // Only the critical running level is forwarded to Unity, and other trim levels are
        // ignored.
        if (level == android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
            if (isCurrentActiveActivity()) {
                mUnityPlayer.lowMemory();
            }
        }
    }

    protected boolean isCurrentActiveActivity() {
        // A reference comparison against App's registered activity. It decides which instance
        // drives the shared player.
        return App.getInstance().mCurrentActivity == this;
    }


    // =============================================================================================
    // UnityからNativeやWebViewに対してのイベント処理
    // =============================================================================================

    /**
     * UnityInputEnableButtonの生成
     */
    protected void createUnityInputEnableButton() {
        // The button is created at most once for each activity instance.
        if (mEnableUnityButton != null) return;

        mEnableUnityButton = new Button(this);
        mEnableUnityButton.setText("EnableUnity");
        mEnableUnityButton.setOnClickListener(view -> {
            sendMsgToUnity("OpenDebugLuncher", "true");
        });

        RelativeLayout relLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams buttonLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        buttonLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        relLayout.addView(mEnableUnityButton, buttonLayout);
        // The button sits on its own full-screen layer, aligned to the bottom, above the content
        // added before it.
        addContentView(relLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }


    /**
     * UnityからNativeデータを受け取る
     *
     * @param resultCode 結果キーコード
     * @param parameter  渡すパラメータ
     */
    public void receiveFromUnity(String resultCode, String parameter) {
    }

    /**
     * This hook and the ones after it do nothing in the base class, so unmatched commands from App
     * have no effect unless a subclass overrides them.
     */
    public void receiveSuccessFromUnity(String parameter) {
    }

    /**
     * 失敗時に呼ばれる
     */
    public void onFailed() {
    }

    protected boolean isUnityEnable() {
        return true;
    }

    /**
     * WebViewのロード
     *
     * @param url       URL
     * @param isFullUrl 完全なURLかどうか
     */
    public void loadRequestWebView(String url, boolean isFullUrl) {
    }

    /**
     * SEの再生
     *
     * @param soundKey 再生したいサウンドキー
     */
    public void playSound(String soundKey) {
    }

    /**
     * 画面遷移のリクエスト
     */
    public void changeNextViewController() {
    }

    /**
     * ネイティブの設定をUnityに同期する
     */
    public void syncNativeSettingToUnity() {
    }

    /**
     * フェードインの終了通知
     */
    public void fadeInEnd() {
    }

    /**
     * 再生状態の変更
     */
    public void pauseBGM() {
    }

    public void pauseSE() {
    }

    public void pauseCV() {
    }

    public void pauseCVEX() {
    }

    public void resumeBGM() {
    }

    public void resumeSE() {
    }

    public void resumeCV() {
    }

    public void resumeCVEX() {
    }

    /**
     * 表示状態の指定
     *
     * @param isDisplay 表示するかどうか
     */
    public void setUnityDisplay(boolean isDisplay) {
    }

    /**
     * Webviewの表示状態
     *
     * @param isDisplay
     */
    public void displayWebView(boolean isDisplay) {
    }

    /**
     * メンテナンス検知
     */
    public void inMaintenance() {
    }

    public void setIsSilent(Boolean isSilent) {

    }

    /**
     * App passes the first two comma-separated parts of the Unity parameter here.
     */
    public void setCookieString(String url, String value) {
    }

    public void sendCookieInfo() {
    }

    /**
     * The base version never calls either listener, so App's GetNativeDownloadSize relay sends
     * Unity no reply unless a subclass overrides this.
     */
    public void getNativeDownloadSize(
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {
    }

    /**
     * As with the download size hook, neither listener is called here, so Unity gets no
     * NativeDownload result from the base class.
     */
    public void nativeDownload(
            OnCompleteListener onCompleteListener,
            OnFailureListener onFailureListener) {
    }
}
