package jp.pelleria.activities;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebResourceResponse;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;
import com.onesignal.OneSignal;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import jp.pelleria.App;
import jp.pelleria.PreferenceSender;
import jp.pelleria.R;
import jp.pelleria.audio.AudioPlayerBase;
import jp.pelleria.audio.BGMPlayer;
import jp.pelleria.audio.CVEXPlayer;
import jp.pelleria.audio.CVPlayer;
import jp.pelleria.audio.SEPlayer;
import jp.pelleria.billingrepo.Billing;
import jp.pelleria.billingrepo.BillingCompleteListener;
import jp.pelleria.billingrepo.BillingItem;
import jp.pelleria.billingrepo.PostPaymentResult;
import jp.pelleria.debug.FunctionManager;
import jp.pelleria.file.CacheManager;
import jp.pelleria.file.FileManager;
import jp.pelleria.listeners.OnCompleteListener;
import jp.pelleria.support.CustomURIHandler;
import jp.pelleria.support.DialogManager;
import jp.pelleria.support.DisplayInfo;
import jp.pelleria.support.Environment;
import jp.pelleria.support.EventTracker;
import jp.pelleria.support.HttpRequest;
import jp.pelleria.support.InputUrlDialogFragment;
import jp.pelleria.support.LoadingManager;
import jp.pelleria.support.MessageManager;
import jp.pelleria.support.NoButtonDialogFragment;
import jp.pelleria.support.OKDialogFragment;
import jp.pelleria.support.PermissionManager;
import jp.pelleria.support.PreferenceMigrator;
import jp.pelleria.support.RequestCode;
import jp.pelleria.support.RenewButtonLayout;
import jp.pelleria.support.ResourceManager;
import jp.pelleria.support.Str;
import jp.pelleria.support.ThreadPoolManager;
import jp.pelleria.support.UrlManager;
import jp.pelleria.support.YesNoDialogFragment;
import jp.pelleria.support.constant;
import jp.pelleria.web.Crz7JsonRequest;
import jp.pelleria.web.IWebViewResourceClient;
import jp.pelleria.web.WebViewLoadingStatus;
import jp.pelleria.web.entity.WebViewHelper;
import jp.pelleria.web.entity.WebViewResourceClient;
import jp.pelleria.web.entity.WebViewUIClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives billing results through BillingCompleteListener, which initBilling registers on the
 * Billing instance.
 */
public class MainActivity extends BaseActivity implements BillingCompleteListener {

    // サイト用データ
    private WebViewHelper webViewHelper;
    /**
     * Created in initWebView; playSound, getNativeDownloadSize and nativeDownload return early
     * while it is still null.
     */
    private WebViewResourceBaseClient baseClient = null;
    private ViewGroup mainLayout;
    private ImageButton clearCacheButton;
    private ImageButton startImageButton;
    /**
     * Stays null when the app has no raw "startup" resource or when the prepared player reports no
     * audio session; code then treats the start-up layer as splash-image mode.
     */
    private VideoView videoView;
    private CacheManager cacheManager;
    private PermissionManager permissionManager;
    /**
     * Application context taken in initMain and handed to the audio players, HTTP requests, custom
     * URI handlers, the review manager and toasts.
     */
    private Context context;

    private RenewButtonLayout renewButtonLayout;
    private LoadingManager loadingManager;

    // ゲーム開始しているかどうか
    private boolean isGameStart;
    //画面にUnityが表示されているかどうか
    private boolean isUnityDisplay;
    // 初期画面のロードを要求済みかどうか
    private boolean isWebViewLoadEndFirst;
    // 次の画面切り替え時にホームへリダイレクトする
    private boolean forceRedirectHome;
    // メンテナンス中かどうか
    private boolean isMaintenance;

    /**
     * The last URL seen by urlLoading with any fragment stripped, or the entry reached by Back
     * when Unity is enabled; receiveSuccessFromUnity and several resource-check branches load it
     * again.
     */
    private String lastRequestedUrl = null;
    // ゲーム開始前に一致したBGMのURL
    private String initSoundPlayUrl = null;

    // サウンド
    private BGMPlayer bgmPlayer;
    private SEPlayer sePlayer;
    private CVPlayer cvPlayer;
    private CVEXPlayer cvexPlayer;

    // ゲーム内データ
    private SharedPreferences sp;
    /**
     * Bound to the main looper, so the storage check posted from the cache listener and the
     * two-second network retry run on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private MessageManager messageManager;
    private RequestQueue requestQueue;

    private OKDialogFragment okFragment;
    private YesNoDialogFragment yesNoFragment;
    private NoButtonDialogFragment noButtonDialogFragment;
    private TextView loggingView;
    /**
     * Pending callback from the WebView's file chooser; initWebView hands any earlier pending one
     * null before storing a new one, and onFilePathCallback delivers the result and clears it.
     */
    public ValueCallback<Uri[]> filePathCallback = null;
    /**
     * Built inside a worker task in initBilling, so it is null until that task runs; charge URLs,
     * resumePayment and the iabTest debug function skip billing while it is null.
     */
    private Billing mBilling;

    /**
     * Resumes the WebView and its timers, then resumes BGM only when the start-up layer is gone
     * and the game has started, so music stays off over the splash or video. The storage check
     * runs on every resume and shows its warning each time downloads are impossible.
     */
    @Override
    protected void onResume() {
        super.onResume();
        webViewHelper.onResume();
        webViewHelper.resumeTimers();
        if (bgmPlayer != null) {
            if (findViewById(R.id.startUpLayout).getVisibility() == View.GONE && isGameStart) {
                bgmPlayer.resume();
            }
        }

        // 動画の再生位置を先頭以外にしておく
        if (videoView != null) {
            videoView.seekTo(1);
        }

        checkCanDownload();
    }

    /**
     * All four players are released here rather than paused, and onResume calls resume on BGM
     * alone; each release is skipped while the worker that builds the players has not run yet.
     */
    @Override
    protected void onPause() {
        super.onPause();

        webViewHelper.pauseTimers();
        this.webViewHelper.onPause();

        if (bgmPlayer != null) {
            bgmPlayer.release();
        }
        if (sePlayer != null) {
            sePlayer.release();
        }
        if (cvPlayer != null) {
            cvPlayer.release();
        }
        if (cvexPlayer != null) {
            cvexPlayer.release();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isWebViewLoadEndFirst = false;
        isGameStart = false;
        isUnityDisplay = false;

        setContentView(R.layout.activity_main);
        PreferenceMigrator.migrate("activities.MainActivity", this);

        // スタートアップ用レイヤーの状態初期化
        initStartUpButton();
        // initStartUpButton has to run first, because initStartUpMovie calls setSplashVisibility
        // and initStartUpAnimation, which use startImageButton. initMain then sets sp, starts the
        // players and builds the WebView that later steps rely on.
        initStartUpMovie();
        initMain();
        setTapLayout();
        // Both the start-up layer and the WebView layer start hidden; displayWebView(true) in
        // changeNextViewController shows the WebView later.
        findViewById(R.id.startUpLayout).setVisibility(View.GONE);
        findViewById(R.id.mainLayout).setVisibility(View.GONE);
        setUnityViewFront(true);

        // When a base URL must be typed in, the home page load waits until that dialog is
        // dismissed; with Unity enabled no page is loaded here, and changeNextViewController loads
        // it later.
        if (Environment.needInputBaseUrl()) {
            InputUrlDialogFragment frag = new InputUrlDialogFragment();
            frag.setDismissFragmentListener(dialogInterface -> {
                if (!App.getInstance().isUnityEnable()) {
                    redirectHome();
                }
            });
            DialogManager.setDialogFragmentBase(
                    this, frag, "dialog.input.env", "inputUrl", (dialog, data) -> {});
        } else {
            if (!App.getInstance().isUnityEnable()) {
                redirectHome();
            }
        }
    }

    // スプラッシュ、クリアボタンなど表示、非表示制御
    private void initStartUpButton() {
        // In video mode the button hides itself and plays the video, whose completion listener
        // calls hideStartUp; in splash mode (videoView null) a tap ends the start-up at once. The
        // clear-cache button is hidden in both cases.
        startImageButton = findViewById(R.id.startButton);
        startImageButton.setOnClickListener(v -> {
            if (clearCacheButton != null) {
                clearCacheButton.setVisibility(View.GONE);
            }

            if (videoView != null) {
                startImageButton.clearAnimation();
                startImageButton.setVisibility(View.GONE);
                videoView.start();
            } else {
                hideStartUp();
            }
        });

        // getIdentifier returns 0 when no drawable named clear_cache_button exists, so the button
        // is wired up only when the app ships that image; otherwise clearCacheButton stays null,
        // which later code checks for.
        final String packageName = getApplicationContext().getPackageName();
        final int resId = getResources().getIdentifier(
                "clear_cache_button", "drawable", packageName);
        if (resId > 0) {
            clearCacheButton = findViewById(R.id.clearCacheButton);
            clearCacheButton.setImageResource(resId);
            clearCacheButton.setOnClickListener(v -> {
                final YesNoDialogFragment frag = new YesNoDialogFragment();
                frag.setOnClickListeners(
                        (dialog, which) -> {
                            // Yes deletes unused cached files and clears the WebView cache, disk
                            // files included, through a fresh WebViewHelper, then reports success;
                            // passing null as the second listener gives No no action.
                            CacheManager cacheManager = new CacheManager(this);
                            cacheManager.deleteUnusedFilesAll();
                            WebViewHelper webViewHelper = new WebViewHelper(
                                    MainActivity.this, sp);
                            webViewHelper.getWebView().clearCache(true);
                            DialogManager.setDialogFragmentKeys(this, new OKDialogFragment(), "",
                                    "dialog.message.cache.success",
                                    "complete", null);
                        }
                        , null);
                DialogManager.setDialogFragmentBase(
                        MainActivity.this, frag, "dialog.message.cache", "cache",
                        (dialog, data) -> {
                            // The OK and Cancel labels are looked up in messageManager and written
                            // into the dialog's data bundle under YesText and NoText before it is
                            // shown.
                            String okMsg = messageManager.get("dialog.select.ok");
                            String cancelMsg = messageManager.get("dialog.select.cancel");
                            data.putString("YesText", okMsg);
                            data.putString("NoText", cancelMsg);
                        });
            });
        }
    }

    /**
     * Pulses the start button's opacity from 1.0 down to 0.3 over one second and back, repeating
     * without end until the tap handler calls clearAnimation.
     */
    void initStartUpAnimation() {
        // アニメーション
        final AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, .3f);
        alphaAnimation.setDuration(1000);
        alphaAnimation.setRepeatMode(Animation.REVERSE);
        alphaAnimation.setRepeatCount(Animation.INFINITE);
        startImageButton.startAnimation(alphaAnimation);
    }

    /**
     * Shows or hides the start button together with the static splash image, the fallback when
     * there is no playable start-up video.
     */
    void setSplashVisibility(int visibility) {
        startImageButton.setVisibility(visibility);
        findViewById(R.id.startImageView).setVisibility(visibility);
    }

    @Override
    public void fadeInEnd() {
        // Acts only once the game has started and the WebView, not Unity, is on screen; Unity
        // input is then turned off and OpenDebugLuncher is sent with false.
        if (isGameStart && !isUnityDisplay) {
            enableUnityInput(false);
            sendMsgToUnity("OpenDebugLuncher", "false");
        }
    }

    @Override
    public void setUnityDisplay(boolean isShow) {
        this.isUnityDisplay = isShow;
    }

    /**
     * GONE removes the WebView layer from layout entirely rather than only hiding it.
     */
    @Override
    public void displayWebView(boolean isDisplay) {
        if (isDisplay) {
            findViewById(R.id.mainLayout).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.mainLayout).setVisibility(View.GONE);
        }
    }

    @Override
    public void inMaintenance() {
        // urlLoading's resourceCheck branch reads this flag, reloads lastRequestedUrl and clears
        // it instead of starting an asset download. A running game is rebooted through onFailed;
        // before the start, Unity is sent Blank and the screen switch goes ahead.
        isMaintenance = true;
        if (isGameStart) {
            onFailed();
        } else {
            sendMsgToUnity("Blank", "");
            changeNextViewController();
        }
    }

    void initStartUpMovie() {
        // Looks up a raw resource named startup; without one, the splash image and its pulse
        // animation are shown and videoView stays null.
        final int resId = getResources().getIdentifier("startup", "raw", getPackageName());
        if (resId <= 0) {
            // 動画がなければスプラッシュ画像を表示
            setSplashVisibility(View.VISIBLE);
            initStartUpAnimation();
            return;
        }

        // The video is addressed through an android.resource URI built from the package name and
        // resource id. On completion the start-up layer is hidden and the video is rewound to
        // position 1 for a later showing.
        Uri uri = Uri.parse("android.resource://" + getPackageName() + "/" + resId);
        videoView = findViewById(R.id.videoView);
        videoView.setVideoURI(uri);
        videoView.seekTo(1);
        videoView.setOnCompletionListener(mp -> {
            hideStartUp();
            videoView.seekTo(1);
        });
        videoView.setOnPreparedListener(mp -> {
            // A positive audio session id is taken to mean the video can play; otherwise videoView
            // is set to null so the start button, onResume and the zoom code all fall back to
            // splash mode.
            if (mp.getAudioSessionId() > 0) {
                startImageButton.setVisibility(View.VISIBLE);
                // The start-up video's sound follows the SE setting. sePlayer is built on a worker
                // thread and may still be null here, so the setting is then read directly.
                if (sePlayer != null ? sePlayer.canPlay() : sp.getBoolean(SEPlayer.PREF_KEY, true)) {
                    mp.setVolume(1.0f, 1.0f);
                } else {
                    mp.setVolume(0.0f, 0.0f);
                }
            } else {
                // 再生できない場合はスプラッシュ画像に切り替える
                setSplashVisibility(View.VISIBLE);
                videoView = null;
            }
            initStartUpAnimation();
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        fixVideoViewZoom();
    }

    // 画面サイズに合わせて動画を拡大する
    void fixVideoViewZoom() {
        // Scales the video uniformly by viewWidth × 2436 ÷ (viewHeight × 1124). For a 1080 × 1920
        // view, 1080 × 2436 = 2630880 and 1920 × 1124.0 = 2158080, which gives about 1.219 on both
        // axes. The numerator is an int product; the division is done in float.
        if (videoView == null) {
            return;
        }

        final DisplayInfo displayInfo = new DisplayInfo(this);
        float scale = displayInfo.getViewWidth() * 2436 / (displayInfo.getViewHeight() * 1124.0f);
        videoView.setScaleX(scale);
        videoView.setScaleY(scale);
    }

    private void setStartUpVisibility(int visibility) {
        // Applies one visibility to the layer and each of its views; the clear-cache button and
        // the video are skipped when null.
        findViewById(R.id.startUpLayout).setVisibility(visibility);
        startImageButton.setVisibility(visibility);
        if (clearCacheButton != null) {
            clearCacheButton.setVisibility(visibility);
        }
        if (videoView != null) {
            videoView.setVisibility(visibility);
        }
    }

    private void showStartUp() {
        // BGM is stopped with false here, while reBootUseUnity and the stopBGM argument pass true.
        setStartUpVisibility(View.VISIBLE);
        if (bgmPlayer != null) {
            bgmPlayer.stop(false);
        }
    }

    private void hideStartUp() {
        // Called from the start button in splash mode and from video completion. It hides the
        // layer, plays a random voice and resumes BGM, skipping each player that is still null.
        setStartUpVisibility(View.GONE);
        if (cvPlayer != null) {
            cvPlayer.playVoiceRandom();
        }
        if (bgmPlayer != null) {
            bgmPlayer.resume();
        }
    }

    private void initMain() {
        // sp is read first because the players, PermissionManager and the WebView are all built
        // from it. The players come from a worker task, so they may still be null right after this
        // call.
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        cacheManager = new CacheManager(this);
        messageManager = new MessageManager(this);
        permissionManager = new PermissionManager(this, sp);
        context = getApplicationContext();

        initAudioPlayers();
        initWebView();

        okFragment = new OKDialogFragment();
        yesNoFragment = new YesNoDialogFragment();
        noButtonDialogFragment = new NoButtonDialogFragment();
    }

    @Override
    public void changeNextViewController() {
        // initLibraries runs again here, so a push user id that was not yet available at
        // onPostCreate can be stored now.
        super.changeNextViewController();

        initLibraries();

        // If redirectHome already requested the home page and no sendMsgToUnity URL forced a
        // redirect, the loaded page fades in and the stored cookie string is sent. Otherwise the
        // home page is loaded and the force flag is cleared.
        if (isWebViewLoadEndFirst && !forceRedirectHome) {
            // 読み込み済みの画面をそのままフェードイン
            sendMsgToUnity("FadeInCurrent", "");
            sendMsgToUnity("SendNativeCookieInfo", sp.getString("cookieString", null));
        } else {
            redirectHome();
            forceRedirectHome = false;
        }

        displayWebView(true);

        // ゲーム開始前に保留したBGMを再生
        if (initSoundPlayUrl != null) {
            // Plays the BGM whose URL matched before the game started, as held by
            // playSoundByUrlHash; the URL is then cleared so it plays once.
            bgmPlayer.playMatched(initSoundPlayUrl);
            bgmPlayer.resume();
            initSoundPlayUrl = null;
        }

        isGameStart = true;
    }

    @Override
    public void sendCookieInfo() {
        // Sends the cookie string last saved by updateLoginData, which is null until a login page
        // has been captured.
        sendMsgToUnity("SendNativeCookieInfo",
                sp.getString("cookieString", null));
    }

    @Override
    public void onFailed() {
        reBootUseUnity();
    }

    // Unityを再起動し、WebViewを初期状態に戻す
    public void reBootUseUnity() {
        // Hands input back to Unity, asks it to reboot, stops BGM, blanks the page and hides the
        // WebView, then clears the three flags. With isWebViewLoadEndFirst false, the next
        // changeNextViewController loads the home page again.
        enableUnityInput(true);
        sendMsgToUnity("Reboot", "");

        if (bgmPlayer != null) {
            bgmPlayer.stop(true);
        }

        loadBlankPage();
        displayWebView(false);

        isGameStart = false;
        isUnityDisplay = false;
        isWebViewLoadEndFirst = false;
    }

    @Override
    public void loadRequestWebView(String url, boolean isRequestAddedHost) {
        // A url without a host is prefixed with UrlManager's base URL; clearing isUnityDisplay
        // makes Back walk the web history again.
        if (isRequestAddedHost) {
            loadRequest(url);
        } else {
            loadRequest(UrlManager.getBaseUrlString() + url);
        }

        isUnityDisplay = false;

        // 他画面に遷移する場合は履歴リセット
        webViewHelper.clearHistory();
    }

    @Override
    public void playSound(String url) {
        if (baseClient == null) {
            return;
        }

        // Delegates to playSoundByUrlHash, the same URL matching that ends onLoadFinishedInternal.
        baseClient.playSoundByUrlHash(url);
    }

    @Override
    public void pauseBGM() {
        // This method and the pause, resume and silent-mode methods below do nothing while their
        // player is still null, which holds until initAudioPlayers' worker task has run.
        if (bgmPlayer == null) {
            return;
        }
        bgmPlayer.pause();
    }

    @Override
    public void pauseSE() {
        if (sePlayer == null) {
            return;
        }
        sePlayer.pause();
    }

    @Override
    public void pauseCV() {
        if (cvPlayer == null) {
            return;
        }
        cvPlayer.pause();
    }

    @Override
    public void pauseCVEX() {
        if (cvexPlayer == null) {
            return;
        }
        cvexPlayer.pause();
    }

    @Override
    public void setIsSilent(Boolean isSilent) {
        if (sePlayer == null) {
            return;
        }
        sePlayer.setSilentMove(isSilent);
    }

    @Override
    public void resumeBGM() {
        if (bgmPlayer == null) {
            return;
        }
        bgmPlayer.resume();
    }

    @Override
    public void resumeSE() {
        if (sePlayer == null) {
            return;
        }
        sePlayer.resume();
    }

    @Override
    public void resumeCV() {
        if (cvPlayer == null) {
            return;
        }
        cvPlayer.resume();
    }

    @Override
    public void resumeCVEX() {
        if (cvexPlayer == null) {
            return;
        }
        cvexPlayer.resume();
    }

    @Override
    public void syncNativeSettingToUnity() {
        // BGM, CVのON/OFFのみ同期
        String executeMethodParam = String.format("%s,%s",
                (bgmPlayer.canPlay()) ? "1" : "0",
                (!sp.getBoolean("playCV", true)) ? "0" : "1");

        sendMsgToUnity("SyncNativeSetting", executeMethodParam);
    }

    @Override
    public void setCookieString(String url, String cookieString) {
        // Passes straight through to WebViewHelper for the given URL.
        this.webViewHelper.setCookieString(url, cookieString);
    }

    @Override
    public void getNativeDownloadSize(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        if (baseClient == null) {
            Log.d("WebViewClient", "getNativeDownloadSize: not found baseClient error.");
            if (errorListener != null) {
                errorListener.notify();
            }
            return;
        }

        // The listener gets the raw resource-map response; nothing is queued or stored here.
        baseClient.requestResourceMapApi(listener, errorListener);
    }

    @Override
    public void nativeDownload(OnCompleteListener completeListener, OnFailureListener failureListener) {
        if (baseClient == null) {
            Log.d("WebViewClient", "nativeDownload: not found baseClient error.");
            if (failureListener != null) {
                failureListener.notify();
            }
            return;
        }

        // Fetches the resource map and stores the settings and download queue. It then runs the
        // download, or reports completion at once when nothing is queued.
        baseClient.startResourceDownload(completeListener, failureListener);
    }

    @Override
    public void clearCache() {
        // Performs the same cleanup as the clear-cache button's Yes action, without any dialog.
        super.clearCache();

        CacheManager cacheManager = new CacheManager(this);
        cacheManager.deleteUnusedFilesAll();
        WebViewHelper webViewHelper = new WebViewHelper(MainActivity.this, sp);
        webViewHelper.getWebView().clearCache(true);
    }

    @Override
    public void asyncGetRequestFromUnity(String contentsType,
                                         HashMap<String, String> params,
                                         Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // A new HttpRequest on the application context is made for each call; responses go
        // straight to the caller's listeners.
        HttpRequest httpRequest = new HttpRequest(context);
        httpRequest.asyncGetRequest(contentsType, params, listener, errorListener);
    }

    @Override
    public void receiveFromUnity(String methodName, String arguments) {
        // The base class sees every message first; only CreateUnityInputEnableButton and Failed
        // get extra handling here.
        super.receiveFromUnity(methodName, arguments);
        if (methodName.equals("CreateUnityInputEnableButton")) {
            createUnityInputEnableButton();
        } else if (methodName.equals("Failed")) {
            onFailed();
        }
    }

    @Override
    public void receiveSuccessFromUnity(String methodName) {
        if (lastRequestedUrl == null) {
            return;
        }

        // 表示中のURLが最後に要求したURLと異なれば読み込み直す
        if (webViewHelper.getCurrentUrlStr() != null) {
            if (!webViewHelper.getCurrentUrlStr().equals(lastRequestedUrl)) {
                loadRequest(lastRequestedUrl);
            }
        } else {
            loadRequest(lastRequestedUrl);
        }
    }

    void initAudioPlayers() {
        // All four players are assigned on the Init pool's worker thread, so main-thread code sees
        // them as null until this task runs. BGM is cleared right after construction, and the
        // status listener is set once the players exist.
        ThreadPoolManager.getInstance().add(ThreadPoolManager.PoolKey.Init, () -> {
            bgmPlayer = new BGMPlayer(context, sp);
            bgmPlayer.clear();
            sePlayer = new SEPlayer(context, sp);
            cvPlayer = new CVPlayer(context, sp);
            cvexPlayer = new CVEXPlayer(context, sp);
            setAudioStatusListener();
        }, null);
    }

    void setAudioStatusListener() {
        AudioPlayerBase.setStatusListener((stateCategory, triggerKey, state) -> {
        });
    }

    void initWebView() {
        // baseClient must be built before the WebViewResourceClient that wraps it, because the
        // WebView's resource callbacks are forwarded to it.
        webViewHelper = new WebViewHelper(MainActivity.this, sp);
        baseClient = new WebViewResourceBaseClient(sp);

        webViewHelper.setResourceClient(
                new WebViewResourceClient(baseClient, this.webViewHelper.getWebView()));

        WebViewUIClient uiClient = new WebViewUIClient(webViewHelper.getWebView());
        uiClient.setFileChooseListener((intent, filePathCallback) -> {
            // One file chooser request is served at a time. A still-pending callback is given
            // null, which ends its request, before the new one is stored and the picker is
            // launched with RequestCode.InputFile.
            if (this.filePathCallback != null) {
                this.filePathCallback.onReceiveValue(null);
            }
            this.filePathCallback = filePathCallback;
            startActivityForResult(intent, RequestCode.InputFile);
            return true;
        });

        webViewHelper.setUIClient(uiClient);

        mainLayout = findViewById(R.id.mainLayout);
        // The WebView is added first and the reload button after it, so the button sits above the
        // page in mainLayout.
        mainLayout.addView(this.webViewHelper.getWebView());

        // 再読込ボタンの初期化
        renewButtonLayout = new RenewButtonLayout(this);
        // The same useReloadButton setting decides in retryForNetworkError whether failures are
        // left to the reload button or retried automatically.
        if (renewButtonLayout.useReloadButton()) {
            renewButtonLayout.getRenewButton().setOnClickListener(v ->
                    this.webViewHelper.reload());
            mainLayout.addView(renewButtonLayout);
        }

        loadingManager = new LoadingManager(MainActivity.this);
    }

    /**
     * 初期画面のロード
     */
    void redirectHome() {
        // The flag is set before the request so changeNextViewController knows the home page is
        // already loading. The first-page URL is built from the saved appToken, which may be null
        // before any login.
        isWebViewLoadEndFirst = true;
        loadRequest(UrlManager.firstPageString(sp.getString("appToken", null), this));
    }

    void loadBlankPage() {
        // Replaces the document's markup through JavaScript instead of navigating, so the current
        // URL and history stay as they are.
        final String js = "document.documentElement.innerHTML='<html></html>';";
        webViewHelper.evaluateJavascript(js, null);
    }

    boolean isHomePage() {
        // True only for the first-view page once loading has settled to Idle.
        return UrlManager.isFirstViewPage(webViewHelper.getCurrentUrlStr())
                && webViewHelper.getStatus() == WebViewLoadingStatus.Idle;
    }

    void resetActivity() {
        // Without a WebViewHelper the activity restarts itself; otherwise the history is cleared
        // and Unity is rebooted through onFailed.
        if (this.webViewHelper == null) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        } else {
            webViewHelper.clearHistory();
            onFailed();
        }
    }

    void initLibraries() {
        // Runs on a worker. The OneSignal user id and push type are stored only when the id is
        // non-empty, so a call made before the id exists stores nothing.
        ThreadPoolManager.getInstance().add(ThreadPoolManager.PoolKey.Init, () -> {
            // OneSignal ID取得
            String pushUserId = OneSignal.getDeviceState().getUserId();
            if (!TextUtils.isEmpty(pushUserId)) {
                SharedPreferences.Editor editor = this.sp.edit();
                editor.putString("pushType", constant.PUSH_TYPE);
                editor.putString("pushUserId", pushUserId);
                editor.apply();
            }

        }, null);
    }

    void initBilling() {
        // mBilling is assigned inside the worker task, so it reads null until that task has run.
        // The task registers this activity as listener and starts the connections off the main
        // thread.
        if (mBilling == null) {
            ThreadPoolManager.getInstance().add(ThreadPoolManager.PoolKey.Init, () -> {
                this.mBilling = new Billing(getApplication(), sp);
                this.mBilling.setCompleteListener(MainActivity.this);
                this.mBilling.startConnections();
            }, null);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        initLibraries();
        initBilling();

        // When the cache reports completion with a count of 0, the storage check is posted through
        // mHandler to the main thread, where checkCanDownload shows its dialog.
        cacheManager.setLoadCompleteAllListener(count -> {
            if (count == 0) {
                mHandler.post(() ->
                        MainActivity.this.checkCanDownload());
            }
        });

        // The request queue must exist before deleteUnusedFiles, whose worker task adds a request
        // to it; it is created once and kept.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }

        deleteUnusedFiles();
        // Debug functions are registered on every launch; the log window is added only when the
        // environment reports debug.
        createDebugFunctions();
        createDebugWindow();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void sendMsgToUnityWebView(String methodParameter) {
        // Marking Unity as displayed first makes Back go to Unity and stops fadeInEnd from taking
        // input away.
        isUnityDisplay = true;
        super.sendMsgToUnityWebView(methodParameter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_dgeg2, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    void loadRequest(String urlStr) {
        // A null URL is ignored, so callers can pass lastRequestedUrl or a built URL before either
        // exists.
        if (urlStr == null) {
            return;
        }

        Log.d("loadRequest", urlStr);
        webViewHelper.load(urlStr, null);
    }

    // ダウンロード可不可の判別
    private void checkCanDownload() {
        // Shown on every resume and after a cache load with a zero count, whenever FileManager
        // reports that downloads are not possible.
        if (!FileManager.canDownload()) {
            final OKDialogFragment frag = new OKDialogFragment();
            DialogManager.setDialogFragmentBase(
                    MainActivity.this, frag, "warning.space", "cacheFailedOnce", null);
        }
    }

    private void deleteUnusedFiles() {
        // The URL is built on the main thread from the WebView's scheme and domain, and the
        // request runs from the Delete pool. Only a well-formed data.usedParamList reaches
        // cacheManager; for example, {"data":{"usedParamList":["a","b"]}} passes [a, b] to
        // deleteUnusedFiles, while parse or network errors skip the call.
        final String urlString = UrlManager.downloadPageString(webViewHelper.getScheme(),
                webViewHelper.getDomain(), "usedQueryParameter", null);

        ThreadPoolManager.getInstance().add(ThreadPoolManager.PoolKey.Delete, () -> {
            // 使用中のファイル情報の取得
            Crz7JsonRequest request =
                    new Crz7JsonRequest(urlString, null, response -> {
                        try {
                            final JSONObject result = response.getJSONObject("data");
                            final JSONArray usedParamList = result.getJSONArray("usedParamList");
                            ArrayList<String> usedDirs = getUsedDirList(usedParamList);
                            cacheManager.deleteUnusedFiles(usedDirs);
                        } catch (Exception e) {
                        }
                    }, error -> {
                    });

            // リクエスト送信
            requestQueue.add(request);

        }, null);
    }

    ArrayList<String> getUsedDirList(JSONArray usedParamList) throws JSONException {
        // Copies the array in order; an empty array gives an empty list.
        ArrayList<String> usedDirs = new ArrayList<>();
        for (int i = 0; i < usedParamList.length(); i++) {
            usedDirs.add(usedParamList.getString(i));
        }
        return usedDirs;
    }

    @Override
    public void onConsumeComplete(BillingItem result) {
        // Records the payment with the saved userId, then reloads the page.
        EventTracker.sendPaymentEvent(this, result, sp.getString("userId", null));
        webViewHelper.reload();
    }

    @Override
    public void onPurchaseComplete(PostPaymentResult result) {
        // The reason key from the result becomes the dialog title, with an empty message key.
        DialogManager.setDialogFragmentKeys(this, new OKDialogFragment(),
                result.getReasonKey(), "",
                "purchaseComplete", null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intentData) {
        super.onActivityResult(requestCode, resultCode, intentData);
        // Only the file chooser's request code is routed on; other results get just the base
        // handling.
        if (requestCode == RequestCode.InputFile) {
            onFilePathCallback(resultCode, intentData);
        }
    }

    protected void onFilePathCallback(int resultCode, Intent intentData) {
        // Multiple picks arrive as ClipData and a single pick through getData; for example, three
        // files give a three-element array. The callback is cleared after delivery so the next
        // chooser does not hand null to it.
        Uri[] results = null;
        // Any result other than RESULT_OK sends null to the callback, which cancels the selection.
        if (resultCode == RESULT_OK) {
            final ClipData clipData = intentData.getClipData();
            if (clipData != null) {
                final int itemCount = clipData.getItemCount();
                results = new Uri[itemCount];
                for (int idx = 0; idx < itemCount; idx += 1) {
                    results[idx] = clipData.getItemAt(idx).getUri();
                }
            } else {
                final Uri uri = intentData.getData();
                if (uri != null) {
                    // 単一ファイル選択の場合
                    results = new Uri[]{uri};
                }
            }
        }
        filePathCallback.onReceiveValue(results);
        filePathCallback = null;
    }

    @Override
    public void onTouchLayoutClickListener(MotionEvent ev) {
        // The start-up buttons are checked before the loading gate, so they respond even while the
        // loading view is up. Any other touch is dropped during loading and otherwise goes to the
        // reload button or the WebView.
        if (clearCacheButton != null && isTouchView(clearCacheButton, ev)) {
            clearCacheButton.performClick();
            return;
        } else if (isTouchView(startImageButton, ev)) {
            startImageButton.performClick();
            return;
        }

        // ロード中は全て処理しない
        if (loadingManager.isShowLoadingView()) {
            return;
        }

        if (clearCacheButton != null && isTouchView(clearCacheButton, ev)) {
            clearCacheButton.performClick();
        } else if (renewButtonLayout.useReloadButton() &&
                isTouchView(renewButtonLayout.getRenewButton(), ev)) {
            renewButtonLayout.getRenewButton().performClick();
        } else {
            // それ以外はWebViewに渡す
            this.webViewHelper.getWebView().onTouchEvent(ev);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed when onBackButtonDown reports it handled; other keys go to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && onBackButtonDown(event)) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * 戻るボタン押下時の処理
     *
     * @return 戻るボタンの処理を行った場合、true
     */
    @SuppressWarnings("WeakerAccess")
    protected boolean onBackButtonDown(KeyEvent event) {
        // 前提条件の確認(WebViewの操作可否)
        if (this.webViewHelper == null) {
            // Without a WebViewHelper there is no history to go back in, so the user is asked to
            // confirm exiting instead.
            showFinishConfirmDialog();
            return true;
        } else if (!this.webViewHelper.canOperate()) {
            // Back is swallowed while the helper reports it cannot be operated.
            return true;
        }

        if (isUnityDisplay) {
            // When Unity is on screen it receives the Back press.
            sendMsgToUnity("PushBackButton", "");
            return true;
        } else {
            final WebBackForwardList histories = this.webViewHelper.copyBackForwardList();
            // Looks one entry behind the current one: at index 3 it reads entry 2, and at index 0
            // Math.max keeps it at 0, the current page itself.
            if (histories != null && histories.getSize() != 0) {
                // 現在のIndexから1履歴前のURLを取得。
                int index = histories.getCurrentIndex();
                index = Math.max(0, index - 1);
                final WebHistoryItem item = histories.getItemAtIndex(index);
                final String url = item.getUrl();

                // If that earlier page's URL carries sendMsgToUnity and not DownloadAsset, Back is
                // swallowed and the page stays.
                if (url.indexOf("sendMsgToUnity") != -1 && url.indexOf("DownloadAsset") == -1) {
                    return true;
                }

                // Webページを戻る
                if (this.webViewHelper.canGoBack()) {
                    // The status marks a back navigation before goBack so the load callbacks can
                    // tell it apart. If the URL reads the same right after goBack, the status is
                    // returned to Idle here.
                    this.webViewHelper.updateStatus(WebViewLoadingStatus.BackButtonProcessing);
                    final String current = this.webViewHelper.getCurrentUrlStr();
                    this.webViewHelper.goBack();
                    final String after = this.webViewHelper.getCurrentUrlStr();
                    // unity起動時のみ戻る時のストックを保存
                    if (App.getInstance().isUnityEnable()) {
                        // With Unity enabled, the URL reached by Back becomes lastRequestedUrl,
                        // the page that receiveSuccessFromUnity loads again.
                        lastRequestedUrl = this.webViewHelper.getCurrentUrlStr();
                    }
                    if (current.equals(after)) {
                        this.webViewHelper.updateStatus(WebViewLoadingStatus.Idle);
                    }

                    return true;
                } else {
                    // With no web history left, a running game asks the user to confirm; during
                    // start-up the activity simply finishes.
                    if (findViewById(R.id.startUpLayout).getVisibility() == View.GONE && isGameStart) {
                        showFinishConfirmDialog();
                    } else {
                        finish();
                    }
                }
            }

            // Back is consumed in every remaining case, even when the history is empty and nothing
            // happened.
            return true;
        }
    }

    private void showFinishConfirmDialog() {
        // 共通ダイアログの表示
        final YesNoDialogFragment frag = new YesNoDialogFragment();
        // Yes reboots Unity instead of closing the activity and No has no action; when the dialog
        // is shown, the WebView status goes back to Idle.
        frag.setOnClickListeners((dialog, which) ->
                reBootUseUnity(), null);

        DialogManager.setDialogFragmentKeys(this, frag,
                "", "dialog.message.confirm.finish",
                "confirmFinish",
                (fragment, data) ->
                        webViewHelper.updateStatus(WebViewLoadingStatus.Idle));
    }

    private void createDebugFunctions() {
        // データのクリア
        FunctionManager.add("resetSP", (arg) -> {
            // Clears every preference key through one editor, applied asynchronously.
            final SharedPreferences.Editor editor = sp.edit();
            for (String key : sp.getAll().keySet()) {
                editor.remove(key);
            }
            editor.apply();
        });

        // ボーナスIDの強制書き換え
        FunctionManager.add("setBonusId", (id) -> {
            // The argument is parsed with Integer.parseInt, so a non-numeric id throws
            // NumberFormatException.
            sp.edit().putInt("bonusId", Integer.parseInt(id)).apply();
        });

        // 決済テスト
        FunctionManager.add("iabTest", (data) -> {
            data.split("\\|");

            // Re-checks outstanding purchases once billing has been created.
            if (mBilling != null) {
                mBilling.remainingPurchasesAsync();
            }
        });
    }

    private void createDebugWindow() {
        // Only debug environments get the log window and its toggle button.
        if (!Environment.Companion.isDebug()) {
            return;
        }

        final DisplayInfo displayInfo = new DisplayInfo(this);

        final ScrollView scrollView = new ScrollView(this);
        {
            scrollView.setClickable(false);
            scrollView.setEnabled(false);
            scrollView.setVisibility(View.GONE);

            final LinearLayout linearLayout = new LinearLayout(this);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            {
                loggingView = new TextView(this);
                loggingView.setClickable(false);
                loggingView.setEnabled(false);
                loggingView.setTextColor(Color.WHITE);
                loggingView.setAlpha(0.8f);
                loggingView.setBackgroundColor(Color.BLACK);
                loggingView.setWidth(displayInfo.getViewWidth());
                // The text view is three view heights tall inside a ScrollView, so older lines can
                // be scrolled to; it starts hidden and ignores clicks.
                loggingView.setHeight(displayInfo.getViewHeight() * 3);
                loggingView.setLayoutParams(
                        new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                scrollView.addView(loggingView);
            }

            final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            addContentView(scrollView, layoutParams);
        }

        final Button testButton = new Button(this);
        { // ログ表示切り替えボタン
            testButton.setText("Logging");
            // Toggles the log panel between VISIBLE and GONE.
            testButton.setOnClickListener(v -> {
                // 表示・非表示
                if (scrollView.getVisibility() == View.VISIBLE) {
                    scrollView.setVisibility(View.GONE);
                } else {
                    scrollView.setVisibility(View.VISIBLE);
                }
            });
        }

        {
            final RelativeLayout relativeLayout = new RelativeLayout(this);
            final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The toggle button is pinned to the top-right corner of its own full-screen
            // RelativeLayout, which is added over the rest of the content.
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            relativeLayout.addView(testButton, layoutParams);

            final LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            addContentView(relativeLayout, linearLayoutParams);
        }
    }

    @Override
    public void addLog(String msg) {
        // Does nothing until createDebugWindow has created the text view.
        if (loggingView == null) {
            return;
        }

        // New lines go on top: after "a" and then "b", the view reads "b\na".
        msg += "\n" + loggingView.getText();
        loggingView.setText(msg);
    }

    /**
     * Adapts WebView resource callbacks to the activity. It vets each URL before loading, serves
     * cached responses, retries failed loads and acts on arguments carried by finished URLs. Its
     * own state is the retry counter and error flag, a cached app token and the last loaded URLs;
     * it also reads and writes the activity's flags and players directly.
     */
    protected class WebViewResourceBaseClient implements IWebViewResourceClient {
        /**
         * Counts consecutive automatic retries. A finished load with no pending retry resets it to
         * 0, and reaching MAX_RETRY_COUNT (5) switches to a dialog.
         */
        int retriedReloadCount = 0;
        private static final int MAX_RETRY_COUNT = 5;
        /**
         * Cached from preferences at construction and replaced whenever updateLoginData captures a
         * new token.
         */
        private String mAppToken;
        /**
         * True from the scheduling of a retry until the next onLoadFinished, which then skips
         * resetting the counter and hiding the loading view.
         */
        boolean isErrorProcessed;
        /**
         * The last URL that finished loading with no retry pending, passed as referrer when the
         * current URL is requested again.
         */
        private String referrerForRetry = null; //リロードする際のURLを保持
        /**
         * URL of the previous finished load, used to reset the last-played voice keys when the URL
         * changes.
         */
        private String latestAccessUrl = null; //前回ロード完了したURL

        private SharedPreferences sp;

        protected WebViewResourceBaseClient(SharedPreferences sp) {
            this.sp = sp;
            mAppToken = sp.getString("appToken", null);
        }

        private boolean isLogin() {
            // Logged in means a non-empty token and a non-null userId, even an empty one.
            String userId = sp.getString("userId", null);
            return !TextUtils.isEmpty(mAppToken) && userId != null;
        }

        @Override
        public void onReceivedError(int errorCode, String description, String failingUrl) {
            // Transport errors and HTTP error responses both go to the same retry logic.
            retryForNetworkError();
        }

        @Override
        public void onReceivedHttpError(String failingUrl, int errorCode, Map<String, String> responseHeaders) {
            retryForNetworkError();
        }

        private void retryForNetworkError() {
            // The status goes to Idle and isWebViewLoadEndFirst to false, so the next
            // changeNextViewController loads the home page instead of fading in the failed one.
            MainActivity.this.webViewHelper.updateStatus(WebViewLoadingStatus.Idle);
            isWebViewLoadEndFirst = false;

            // With a reload button, or before the game has started, only the loading view is
            // hidden and nothing is retried automatically. After five retries a dialog leads back
            // through resetActivity; for example, the sixth error in a row finds
            // retriedReloadCount at 5. Otherwise a retry runs after 2000 ms.
            if (renewButtonLayout.useReloadButton() || !isGameStart) {
                loadingManager.hideLoadingView();
            } else if (retriedReloadCount >= MAX_RETRY_COUNT) {
                loadingManager.hideLoadingView();

                //リトライできない状態はポップアップ出す
                OKDialogFragment okDialog = new OKDialogFragment();
                okDialog.disableDismissForPause();
                okDialog.setOnClickListener((dialog, which) -> resetActivity());

                DialogManager.setDialogFragmentBase(
                        MainActivity.this, okDialog,
                        "dialog.message.network", "backToTitle", null);

            } else {
                //リロードボタンを出さずに、リロードを実行する
                isErrorProcessed = true;
                //リトライ回数を記録する
                retriedReloadCount++;
                loadingManager.showLoadingView();

                // The reload setting is read again when the delayed task runs. Without a button,
                // the current URL is requested with referrerForRetry, which is null until a load
                // has finished.
                mHandler.postDelayed(() -> {
                    //再読込ボタンの有無によってリロードのやり方を変える
                    if (renewButtonLayout.useReloadButton()) {
                        webViewHelper.reload();
                    } else {
                        //リクエストしたURLをリロードする
                        webViewHelper.requestWithReferrer(webViewHelper.getCurrentUrlStr(), referrerForRetry);
                    }
                }, 2 * 1000);
            }
        }

        @Override
        public void onPageStarted(String urlStr) {
        }

        @Override
        public boolean urlLoading(String urlStr) {
            // Every navigation first marks the WebView as loading and shows the loading view. The
            // mail, custom-scheme and charge branches hide it again before returning true, while
            // branches that start another load leave it up; returning false lets the WebView load
            // the URL.
            webViewHelper.updateStatus(WebViewLoadingStatus.Loading);
            loadingManager.showLoadingView();

            sendCookieInfo();

            if (urlStr.contains("#")) {
                lastRequestedUrl = urlStr.substring(0, urlStr.indexOf("#"));
            } else {
                lastRequestedUrl = urlStr;
            }

            // During a Back press, navigation is blocked, although lastRequestedUrl has already
            // been updated above.
            if (webViewHelper.getStatus() == WebViewLoadingStatus.BackButtonPressed) {
                return true;
            }

            Log.d("WebViewClient", "shouldOverrideUrlLoading: " + urlStr);
            Log.d("RequestPage", urlStr);

            final String userId = sp.getString(
                    "userId", null);

            // mailto links open a mail app and the activity finishes.
            if (urlStr.startsWith("mailto:")) {
                loadingManager.hideLoadingView();
                // メールアプリの起動
                final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(urlStr));
                startActivity(intent);

                finish();
                return true;
            } else {
                // URLに一致するイベントの送信
                EventTracker.sendMatchedEvent(MainActivity.this, urlStr, userId);
            }

            // customSchemeに対する動作の記述
            CustomURIHandler.Handler handler = CustomURIHandler.handler(urlStr);
            // Custom schemes that CustomURIHandler can handle run natively and never reach the
            // WebView.
            if (handler.canHandle()) {
                loadingManager.hideLoadingView();
                handler.run(context);

                return true;
            }

            final String chargeNo = Str.getQuery(urlStr, "charge_no");
            // A charge_no query starts a purchase with the bonusId from the same URL, and an
            // unparsable bonusId shows the invalid-bonus dialog. The URL is consumed even when
            // billing is not ready yet.
            if (chargeNo != null) {
                loadingManager.hideLoadingView();
                if (mBilling != null) {
                    try {
                        int bonusId = Str.getQueryInt(urlStr, "bonusId");
                        mBilling.launchBillingFlowByChargeNo(MainActivity.this, chargeNo, bonusId);
                    } catch (ParseException e) {
                        showErrorOKDialog("payment.error.invalid", "invalidBonusId");
                    }
                }

                return true;
            }

            String pushCheck = Str.getCustomSchemeArgument("pushCheck", urlStr);
            // Only PUSH_CHECK_ON asks for notification permission, and the URL keeps going through
            // the checks below.
            if (pushCheck != null) {
                if (pushCheck.equals("PUSH_CHECK_ON")) {
                    permissionManager.requestPostNotifications();
                }
            }

            // 設定値を送信するページへ遷移
            PreferenceSender sender = PreferenceSender.getSender(urlStr);
            // Preference-sending URLs are rewritten to a send page on the same scheme and domain
            // that carries the saved settings, and that page is loaded in place of the original.
            if (sender != null) {
                urlStr = UrlManager.sendPageString(WebViewHelper.getScheme(urlStr),
                        WebViewHelper.getDomain(urlStr), sender.getActionName(), sender.getParams(sp));
                loadRequest(urlStr);

                return true;
            } else {
                String resVersion = Str.getCustomSchemeArgument("resourceCheck", urlStr);
                // With Unity, resourceCheck drops focus from the page; during maintenance it
                // reloads the last page and clears the flag, otherwise Unity gets DownloadAsset.
                // Without Unity, an already-checked version reloads the last page, while a new one
                // is saved and the user is asked: Yes queues a download and No reloads the last
                // page.
                if (resVersion != null) {
                    // リソースダウンロードの呼び出し
                    if (App.getInstance().isUnityEnable()) {
                        webViewHelper.evaluateJavascript("document.activeElement.blur();", null);
                        // メンテナンス中の処理
                        if (isMaintenance) {
                            loadRequest(lastRequestedUrl);
                            isMaintenance = false;
                            return true;
                        }

                        sendMsgToUnityWebView("DownloadAsset");
                        return true;
                    } else if (resVersion.equals(ResourceManager.getCheckedVersion(sp))) {
                        loadRequest(lastRequestedUrl);
                        return true;
                    } else {
                        //最新確認済みバージョンを書き換える
                        ResourceManager.saveCheckedVersion(sp, resVersion);

                        // The version is saved before asking, so the next resourceCheck with the
                        // same version reloads the page without asking again. This branch does not
                        // return, so the URL continues through the checks below.
                        DialogManager.setDialogFragmentBase(
                                MainActivity.this, yesNoFragment,
                                "res.download.check",
                                "CheckYesNoDialog", (dialog, data) -> {
                                    YesNoDialogFragment yesNoDialog = (YesNoDialogFragment) dialog;
                                    yesNoDialog.setOnClickListeners((click, which) ->
                                                    requestQueueDownload(),
                                            (click, which) -> loadRequest(lastRequestedUrl));

                                    String cancelMsg = messageManager.get("res.select.no");
                                    data.putString("NoText", cancelMsg);
                                });
                    }
                }

                // 指定の画面に遷移する時のみ、ユーザーIDの有無で遷移先URLを組み替え
                if (urlStr.startsWith(UrlManager.topPageString())) {
                    if (isLogin()) {
                        loadRequest(UrlManager.loginPageString(mAppToken));
                        return true;
                    }
                } else if (urlStr.equals(UrlManager.settingsPageString(webViewHelper.getScheme(), webViewHelper.getDomain()))) {
                    // 設定画面は現在の設定値を付けたURLに置き換える
                    if (sePlayer != null) {
                        sePlayer.playMoveSE();
                    }

                    redirectSettings();
                    return true;
                } else if (urlStr.startsWith("market://")) {
                    // market links open the store app and the activity finishes.
                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlStr));
                    startActivity(intent);
                    finish();

                    return true;
                }
            }

            webViewHelper.evaluateJavascript("", null);
            webViewHelper.evaluateJavascript("", value -> {});
            // 戻るボタン以外の遷移時に移動用のSEを鳴らす
            if (!webViewHelper.getStatus().isBackButtonPressed()
                    && sePlayer != null && isGameStart) {

                sePlayer.playMoveSE();
                // 移動中はサイレントモードに設定
                sePlayer.setSilentMove(true);
            }
            // Returning false lets the WebView load the URL; the loading view stays up until
            // onLoadFinished or an error hides it.
            return false;
        }

        /**
         * Every WebView resource request is first offered to CacheManager, and its result is
         * returned as is.
         */
        @Override
        public WebResourceResponse interceptRequest(String url) {
            // キャッシュからレスポンスを取得
            return cacheManager.getResponse(url);
        }

        // 設定画面への遷移処理
        void redirectSettings() {
            // Each setting defaults to ON when unset; for example, BGM on, SE off, CV on and
            // hardware acceleration off give ON, OFF, ON, OFF. CV is passed as null when canPlayCV
            // finds no voice data.
            String isOnBGM = (sp.getBoolean("playBGM", true)) ? "ON" : "OFF";
            String isOnSE = (sp.getBoolean("playSE", true)) ? "ON" : "OFF";
            String isOnCV = (sp.getBoolean("playCV", true)) ? "ON" : "OFF";
            String isHwa = webViewHelper.isHardwareAccelerated() ? "ON" : "OFF";
            isOnCV = (!canPlayCV()) ? null : isOnCV;

            String settingsUrl = UrlManager.settingsPageString(webViewHelper.getScheme(),
                    webViewHelper.getDomain(), isOnBGM, isOnSE, isOnCV, isHwa);
            loadRequest(settingsUrl);
        }

        boolean canPlayCV() {
            // Voice data counts as present when a sounds download was recorded or the CV player
            // already has a file.
            boolean existData = !ResourceManager.
                    getLastDownloadedResource(sp, ResourceManager.Type.sounds).isEmpty();
            if (existData) {
                return true;
            }

            return (cvPlayer != null && cvPlayer.hasFile());
        }

        Crz7JsonRequest requestResourceMap(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            // Builds the resource-map URL with the version map, the app version and the userId,
            // which falls back to "0" before login. Callers add the request to the queue
            // themselves.
            String resURL = UrlManager.downloadPageString(webViewHelper.getScheme(), webViewHelper.getDomain(), "resourceMap",
                    new HashMap<UrlManager.QueryParamKey, String>() {
                        {
                            put(UrlManager.QueryParamKey.Ver, ResourceManager.getVersionMap(sp));
                            // The resource map API gets the same app version as the first page.
                            put(UrlManager.QueryParamKey.AppVer, UrlManager.getAppVersion());
                            put(UrlManager.QueryParamKey.UserId, sp.getString("userId", "0"));
                        }
                    });

            return new Crz7JsonRequest(resURL, null, listener, errorListener);
        }

        void requestQueueDownload() {
            // The progress dialog opens before the request. The dismiss listener closes it when
            // the "latest" dialog, an error dialog or, through startDownload, the complete dialog
            // appears.
            DialogManager.OnShowFragmentListener dismissDownloadDialog = (dialog, data) ->
                    DialogManager.hideFragment(MainActivity.this, noButtonDialogFragment);

            DialogManager.setDialogFragmentKeys(MainActivity.this, noButtonDialogFragment,
                    "", "res.download.inprogress",
                    "downloading", null);

            Crz7JsonRequest request = requestResourceMap(
                    response -> {
                        try {
                            final JSONObject data = response.getJSONObject("data");
                            setResourceSettings(data.getJSONObject("settings"));

                            // Settings are stored before the queue is built. JSON errors and other
                            // failures show different messages.
                            boolean isDownloadable = setResourceDownloadQueue(data.getJSONObject("downloads"));
                            if (isDownloadable) {
                                startDownload();
                            } else {
                                // ファイルが無い場合
                                String latestKey = messageManager.get("res.download.latest");
                                showErrorOKDialog(latestKey, "canDownload", dismissDownloadDialog);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            String errorKey = messageManager.get("res.error.data.invalid");
                            showErrorOKDialog(errorKey, "JsonParseError", dismissDownloadDialog);
                        } catch (Exception e) {
                            e.printStackTrace();
                            String errorKey = messageManager.get("res.error.data.expand");
                            showErrorOKDialog(errorKey, "DataParseError", dismissDownloadDialog);
                        }
                    }, error -> {
                error.printStackTrace();
                String errorKey = messageManager.get("res.download.failed");
                showErrorOKDialog(errorKey, "JsonDownloadError", dismissDownloadDialog);
            });

            requestQueue.add(request);
        }

        void requestResourceMapApi(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            // Parsing is left to the caller.
            Crz7JsonRequest request = requestResourceMap(listener, errorListener);
            requestQueue.add(request);
        }

        void startResourceDownload(OnCompleteListener complete, OnFailureListener failure) {
            // Unlike requestQueueDownload, this also saves resourceCount as the checked version
            // and reports through the caller's listeners instead of dialogs. An empty queue
            // completes at once, and any exception or network error goes to failure.
            Crz7JsonRequest request = requestResourceMap(
                    response -> {
                        try {
                            final JSONObject data = response.getJSONObject("data");
                            setResourceSettings(data.getJSONObject("settings"));

                            boolean isDownloadable = setResourceDownloadQueue(data.getJSONObject("downloads"));
                            ResourceManager.saveCheckedVersion(sp, data.getString("resourceCount"));
                            if (isDownloadable) {
                                ResourceManager.startDownload(MainActivity.this, sp, complete, failure);
                            } else {
                                complete.onComplete();
                            }
                        } catch (Exception e) {
                            failure.onFailure(e);
                        }
                    }, error -> {
                failure.onFailure(error);
            });
            requestQueue.add(request);
        }

        private void setResourceSettings(JSONObject resourceSettings) throws JSONException {
            // リソースのセッティング値を保存
            SharedPreferences.Editor editor = sp.edit();
            // Each key is stored as a string under key + "ResourceSetting"; for example,
            // {"foo":"1"} writes "1" under fooResourceSetting. apply writes asynchronously.
            Iterator<String> iterator = resourceSettings.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                editor.putString(key + "ResourceSetting",
                        resourceSettings.getString(key));
            }
            editor.apply();
        }

        private boolean setResourceDownloadQueue(JSONObject resourceSettings) throws JSONException {
            // キュー登録中フラグを立てる
            ResourceManager.saveQueueDownloading(sp, true);

            // リソースのダウンロード登録
            Iterator<String> iterator = resourceSettings.keys();
            // The queue flag is raised before writing and lowered after. If parsing throws midway
            // the flag stays raised, and a later onLoadFinishedInternal calls
            // requestQueueDownload. Keys must be integer type codes or parseInt throws. Example:
            // {"1":["a","b"],"2":[]} saves two queues and returns true; false comes only when
            // every array is empty.
            boolean isDownloadable = false;
            while (iterator.hasNext()) {
                String key = iterator.next();

                ResourceManager.Type type = ResourceManager.Type.get(Integer.parseInt(key));

                // ダウンロードするファイルが1つでもあれば、ダウンロード可能とする
                JSONArray arrayData = resourceSettings.getJSONArray(key);
                ArrayList<String> values = new ArrayList<>();
                for (int i = 0; i < arrayData.length(); i++) {
                    values.add(arrayData.getString(i));
                    isDownloadable = true;
                }

                ResourceManager.saveNextDownloadQueue(sp, type, values);
            }
            // ダウンロードキューの登録完了
            ResourceManager.saveQueueDownloading(sp, false);

            return isDownloadable;
        }

        @Override
        public void onLoadFinished(String urlStr) {
            // Runs the URL-specific handling before Unity is told to fade in, and only then marks
            // the WebView Idle.
            Log.d("WebViewClient", "onLoadFinished : " + urlStr);

            // WebView経由の読み込み終了時処理
            onLoadFinishedInternal(urlStr);

            // Unity側への読み込み終了通知
            sendMsgToUnity("FadeInCurrent", "");

            MainActivity.this.webViewHelper.updateStatus(WebViewLoadingStatus.Idle);
            // A load that finishes with no retry pending counts as a success: retries reset, the
            // loading view hides and this URL becomes the retry referrer. The flag is cleared
            // either way.
            if (!isErrorProcessed) {
                retriedReloadCount = 0;
                loadingManager.hideLoadingView();
                this.referrerForRetry = urlStr; //リロード用のパラメーターを保持
            }
            isErrorProcessed = false;
        }

        private void onLoadFinishedInternal(String urlStr) {

            // SEのサイレントモードを解除する
            if (sePlayer != null) {
                // Undoes the silent mode that urlLoading sets while moving between pages.
                sePlayer.setSilentMove(false);
            }

            // URLが変わった場合、直前に再生したボイスのキーをリセットする
            if (!urlStr.equals(latestAccessUrl)) {
                if (cvPlayer != null) {
                    cvPlayer.resetJustBeforePlayedKey();
                }
                if (cvexPlayer != null) {
                    cvexPlayer.resetJustBeforePlayedKey();
                }
            }

            latestAccessUrl = urlStr;
            // ユーザーIDの記録
            if (isUpdateLoginData(urlStr)) {

                String nativeCookieInfo = MainActivity.this.webViewHelper.getCookieString(urlStr);
                if (nativeCookieInfo != null) {
                    updateLoginData(nativeCookieInfo);
                }
            }

            // 初期ページの場合のみ、サウンドに関するフラグを保存させる
            if (UrlManager.isFirstViewPage(urlStr) &&
                    bgmPlayer != null && sePlayer != null && cvPlayer != null) {
                String flags = String.format("%s, %s, %s",
                        String.valueOf(bgmPlayer.canPlay()),
                        String.valueOf(sePlayer.canPlay()),
                        String.valueOf(cvPlayer.canPlay())
                );

                webViewHelper.evaluateJSFunc("exports.common.app.saveSoundConfig",
                        flags, null);
            }

            // 戻るボタン処理中はここで終了
            if (MainActivity.this.webViewHelper.getStatus().isBackButtonPressed()) {
                return;
            }

            if (MainActivity.this.webViewHelper.getCookieString(urlStr) == null) {
                return;
            }

            // リソースダウンロードキュー実行
            if (ResourceManager.isQueueDownloading(sp)) {
                requestQueueDownload();
            }

            // リソースダウンロード中、処理を行う
            if (ResourceManager.isDownloading(sp)) {
                startDownloadCheck();
            }

            // Each player whose preference changed from this URL reloads the settings page with
            // fresh flags; several changes load it several times.
            if ((bgmPlayer != null) && bgmPlayer.updatePref(urlStr)) {
                bgmPlayer.updateAfter();
                redirectSettings();
            }

            if ((sePlayer != null) && sePlayer.updatePref(urlStr)) {
                redirectSettings();
            }

            if ((cvPlayer != null) && cvPlayer.updatePref(urlStr)) {
                redirectSettings();
            }

            updateHardwareAccelerationIfMatched(urlStr);

            String resVersion = Str.getCustomSchemeArgument("resourceRecheck", urlStr);
            // With Unity enabled, resourceRecheck asks the server for the download size and sends
            // DownloadAsset when it is above 0. Otherwise the user is asked, and Yes queues a
            // download. The handler returns either way.
            if (resVersion != null) {
                // リソースダウンロードの確認要求
                if (App.getInstance().isUnityEnable()) {
                    requestResourceMapApi(
                            response -> {
                                try {
                                    final JSONObject data = response.getJSONObject("data");
                                    if (data.getInt("size") > 0) {
                                        sendMsgToUnityWebView("DownloadAsset");
                                    } else {
                                        // ファイルが無い場合
                                        String errorKey = messageManager.get("res.download.latest");

                                        DialogManager.OnShowFragmentListener noButtonDialogDismiss = (dialog, data2) ->
                                                DialogManager.hideFragment(MainActivity.this, noButtonDialogFragment);
                                        showErrorOKDialog(errorKey, "canDownload", noButtonDialogDismiss);
                                    }
                                } catch (JSONException e) {
                                    String errorKey = messageManager.get("res.error.data.invalid");
                                    showErrorOKDialog(errorKey, "JsonParseError", null);
                                }
                            },
                            error -> {
                                String errorMsg = messageManager.get("res.download.failed");
                                showErrorOKDialog(errorMsg, "JsonDownloadError", null);
                            });
                } else {
                    DialogManager.setDialogFragmentKeys(MainActivity.this, yesNoFragment,
                            "", "res.download.recheck",
                            "RecheckYesNoDialog", (dialog, data) -> {
                                YesNoDialogFragment yesNoDialog = (YesNoDialogFragment) dialog;
                                yesNoDialog.setOnClickListeners((click, which) -> requestQueueDownload(), null);

                                String cancelMsg = messageManager.get("res.select.no");
                                data.putString("NoText", cancelMsg);
                            });
                }

                return;
            }

            String deleteCache = Str.getCustomSchemeArgument("deleteCache", urlStr);
            if (deleteCache != null) {
                // Runs the deletion with an empty list and a false flag.
                cacheManager.deleteUnusedFiles(new ArrayList<>(), false);
                return;
            }

            // UnityにメッセージをSend
            String message = Str.getCustomSchemeArgument("sendMsgToUnity", urlStr);
            // Before the game starts, a Unity message only forces the next start to load the home
            // page; afterwards, playOpeningMovie first pauses BGM and silences SE.
            if (message != null) {
                if (isGameStart) {
                    if (message.equals("playOpeningMovie")) {
                        pauseBGM();
                        setIsSilent(true);
                    }
                    sendMsgToUnityWebView(message);
                } else {
                    forceRedirectHome = true;
                }
                return;
            }

            String requestReview = Str.getCustomSchemeArgument("forceRequestReview", urlStr);
            if (requestReview != null) {

                // The in-app review flow needs API 21. A failed request is ignored, and the
                // outcome of the flow is not used.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    ReviewManager reviewManager = ReviewManagerFactory.create(context);

                    Task<ReviewInfo> flowTask1 = reviewManager.requestReviewFlow();

                    flowTask1.addOnCompleteListener(task1 -> {
                        if (task1.isSuccessful()) {
                            ReviewInfo reviewInfo = task1.getResult();
                            Task<Void> flowTask2 = reviewManager.launchReviewFlow(MainActivity.this, reviewInfo);
                            flowTask2.addOnCompleteListener(task2 -> {});
                        }
                    });
                }
                return;
            }

            String confirmNotifications = Str.getCustomSchemeArgument("confirmNotifications", urlStr);
            if (confirmNotifications != null) {
                // Asks for notification permission and stops here.
                permissionManager.requestPostNotifications();
                return;
            }

            String stopBGM = Str.getCustomSchemeArgument("stopBGM", urlStr);
            // stopBGM and stopSound do not return, so the URL still reaches the payment,
            // debug-function and sound steps.
            if (stopBGM != null && bgmPlayer != null) {
                bgmPlayer.stop(true);
            }

            String triggers = Str.getCustomSchemeArgument("stopSound", urlStr);
            if (triggers != null) {
                stopSound(triggers);
            }

            String resumePayment = Str.getCustomSchemeArgument("resumePayment", urlStr);
            if (resumePayment != null && mBilling != null) {
                mBilling.remainingPurchasesAsync();
            }

            // FunctionManager gets the URL; it holds the functions registered in
            // createDebugFunctions.
            FunctionManager.execute(urlStr);

            playSoundByUrlHash(urlStr);
        }

        public void playSoundByUrlHash(String urlStr) {
            // Before the game starts, a BGM match is only remembered for changeNextViewController
            // and the method ends; SE and voices play only after the start. A null URL does
            // nothing.
            if (urlStr == null) {
                return;
            }

            if (bgmPlayer != null) {
                if (!isGameStart && bgmPlayer.isMatched(urlStr)) {
                    initSoundPlayUrl = urlStr;
                    return;
                }
                bgmPlayer.playMatched(urlStr);
            }

            if (sePlayer != null && isGameStart) {
                sePlayer.playMatched(urlStr);
            }

            if (cvPlayer != null && isGameStart) {
                cvPlayer.playMatched(urlStr);
            }

            if (cvexPlayer != null && isGameStart) {
                cvexPlayer.playMatched(urlStr);
            }
        }

        private void stopSound(String triggers) {
            // Each underscore-separated slot set to "0" silences one channel, in the order BGM,
            // SE, voice, extra voice; for example, "0_1_0" stops BGM and releases the voice
            // player. Slots past the fourth are ignored.
            String[] targets = triggers.split("_");

            for (int i = 0; i < targets.length; i++) {
                boolean isSilent = targets[i].equals("0");
                if (!isSilent) {
                    continue;
                }

                switch (i) {
                    case 0:
                        if (bgmPlayer != null) {
                            bgmPlayer.stop(true);
                        }
                        break;
                    case 1:
                        if (sePlayer != null) {
                            sePlayer.releaseAll();
                        }
                        break;
                    case 2:
                        if (cvPlayer != null) {
                            cvPlayer.release();
                        }
                        break;
                    case 3:
                        if (cvexPlayer != null) {
                            cvexPlayer.release();
                        }
                        break;
                }
            }
        }

        public void onReceivedLoadError(final int errorCode, final String description, final String failingUrl) {

            // Only logs the description.
            Log.d("MyXWalkResourceClient", "Load Failed:" + description);
        }

        private boolean isUpdateLoginData(String urlStr) {
            // Home and login URLs are matched by substring, so longer URLs that contain them also
            // count.
            return MainActivity.this.webViewHelper.isTutorial(urlStr) ||
                    urlStr.contains(UrlManager.homePageString()) ||
                    urlStr.contains(UrlManager.loginPageString(null));
        }

        private void updateLoginData(String nativeCookieInfo) {
            SharedPreferences.Editor editor = this.sp.edit();

            Map<String, String> cookieMap = MainActivity.this.webViewHelper.getCookieMap();
            String appToken = cookieMap.get("appToken");
            String cookieUserId = cookieMap.get("userId");

            // The token and userId change only when the cookie map has both non-empty; the native
            // cookie string is saved on its own. commit writes synchronously before returning.
            if (!TextUtils.isEmpty(appToken) && !TextUtils.isEmpty(cookieUserId)) {
                mAppToken = appToken;
                editor.putString("appToken", appToken)
                        .putString("userId", cookieUserId);

                Log.d("CRZ_WEBVIEW_TEST", "LOGIN情報を記録 : " + cookieUserId);
            }

            if (!TextUtils.isEmpty(nativeCookieInfo)) {
                editor.putString("cookieString", nativeCookieInfo);
            }

            editor.commit();
        }

        private void updateHardwareAccelerationIfMatched(String urlStr) {
            // The message format is filled with the enabled or disabled label. A URL containing
            // both markers turns acceleration on and then off.
            final String format = messageManager.get("option.hwa");

            if (urlStr.contains("HW_ON")) {
                // ハードウェアアクセラレーションを有効化
                MainActivity.this.webViewHelper.updateHardwareAcceleration(true);
                final String enabled = messageManager.get("option.enabled");
                Toast.makeText(context, String.format(format, enabled), Toast.LENGTH_LONG).show();
            }
            if (urlStr.contains("HW_OFF")) {
                // ハードウェアアクセラレーションを無効化
                MainActivity.this.webViewHelper.updateHardwareAcceleration(false);
                final String disabled = messageManager.get("option.disabled");
                Toast.makeText(context, String.format(format, disabled), Toast.LENGTH_LONG).show();
            }
        }

        private void startDownloadCheck() {
            // Records a running download and sets the Yes action of yesNoFragment to queue a
            // download; no dialog is shown here.
            ResourceManager.saveDownloading(sp, true);
            yesNoFragment.setOnClickListeners((click, which) ->
                    requestQueueDownload(), null);
        }

        private void startDownload() {
            // On success, the downloading flag is cleared and the complete dialog closes the
            // progress dialog; on failure, the error dialog closes it.
            DialogManager.OnShowFragmentListener successDismiss = (dialog, data) ->
                    DialogManager.hideFragment(MainActivity.this, noButtonDialogFragment);

            ResourceManager.startDownload(MainActivity.this, sp,
                    () -> {
                        ResourceManager.saveDownloading(sp, false);
                        DialogManager.setDialogFragmentKeys(MainActivity.this, okFragment,
                                "", "res.download.complete", "successDownload", successDismiss);
                    }, e -> {
                        Log.e("resourceCheck", String.valueOf(e.getMessage()));
                        String errorKey = messageManager.get("res.download.failed");
                        showErrorOKDialog(errorKey, "startDownloadCheck", successDismiss);
                    });
        }

        private void showErrorOKDialog(String messageKey, String tag) {
            showErrorOKDialog(messageKey, tag, null);
        }

        private void showErrorOKDialog(String messageKey, String tag, DialogManager.OnShowFragmentListener listener) {
            // Every error dialog uses the shared okFragment and the dialog.error.title key.
            DialogManager.setDialogFragmentKeys(MainActivity.this, okFragment,
                    "dialog.error.title", messageKey, tag, listener);
        }
    }
}
