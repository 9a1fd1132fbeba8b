/*
 * Holds compile-time settings for the app: the server environment and host names, tracking tokens
 * and signature numbers, storage and payment settings, button and tap-effect sizes, and audio
 * volumes and file types.
 */
package jp.pelleria.support;

import java.util.ArrayList;
import java.util.HashMap;

public class constant {
    // ENV
    public static final UrlManager.Env URL_ENV = UrlManager.Env.Prod;
    // URL base
    public static final String URL_BASE_PROD = "game.example";
    public static final String URL_BASE_STAGE = "stage.game.example";
    public static final String URL_BASE_DEV = "dev.game.example";

    public static final String ADJUST_APP_TOKEN = "ADJUST_APP_TOKEN_PLACEHOLDER";
    static final String ADJUST_EVENT_TOKEN_OVERALL = "EVENT_TOKEN_OVERALL_PLACEHOLDER";
    // ignore_low_price
    static final int ADJUST_EVENT_IGNORE_LOW_PRICE_NUMBER = 730;
    static final String ADJUST_EVENT_TOKEN_IGNORE_LOW_PRICE = "EVENT_TOKEN_IGNORE_LOW_PRICE_PLACEHOLDER";
    // unique
    static final String ADJUST_EVENT_TOKEN_UNIQUE = "EVENT_TOKEN_UNIQUE_PLACEHOLDER";

    public static final int ADJUST_SIGNATURE_INFO_1 = 0;
    public static final int ADJUST_SIGNATURE_INFO_2 = 0;
    public static final int ADJUST_SIGNATURE_INFO_3 = 0;
    public static final int ADJUST_SIGNATURE_INFO_4 = 0;
    public static final int ADJUST_SIGNATURE_SECRET = 2;

    public static final String FIREBASE_STORAGE_URL = "gs://storage.example";

    public static final boolean USE_FIREBASE_ANALYTICS = true;
    public static final String PUSH_TYPE = "3";

    public static final boolean USE_FIREBASE_DOWNLOAD = false;

    public static final String PAYMENT_PAGE = "api/payment/google";
    public static final String PAYMENT_PREFIX = "jp.pjgrappler.product";

    public static final boolean PAYMENT_ID_USE_PRICE = false;

    /**
     * An array of Integer objects rather than int. It contains repeated values such as 4900, 10000
     * and 20000, as well as zeros.
     */
    public static final Integer[] PAYMENT_PRICE_LIST = {120, 370, 730, 1220, 3060, 4900, 10000, 20000, 12000, 490, 860, 1340, 3300, 5020, 250, 20400, 0, 0, 0, 0, 160, 320, 480, 650, 800, 1000, 1100, 1200, 1500, 1600, 1800, 1900, 2000, 2200, 2400, 2600, 2800, 2900, 3000, 3200, 3400, 3600, 3800, 3900, 4000, 4100, 4200, 4400, 4600, 4800, 4900, 5000, 5200, 5400, 5600, 5800, 5900, 6000, 6200, 6400, 6600, 6800, 6900, 7000, 7200, 7400, 7600, 7800, 7900, 8000, 8800, 9800, 10000, 10800, 11800, 12800, 13800, 14800, 15000, 15800, 17800, 18800, 19800, 20000, 21800, 23800, 24800, 26800};

    static final boolean RENEW_BUTTON_ICON_RIGHT = false;
    static final int RENEW_BUTTON_PADDING_TOP = 15;
    static final int RENEW_BUTTON_PADDING_HORIZONTAL = 4;
    static final int RENEW_BUTTON_ICON_WIDTH_BASE = 30;
    static final double RENEW_BUTTON_FIX_HEIGHT_ASPECT = 1.0;

    public static final int TAP_EFFECT_IMAGE_SIZE_WIDTH = 100;
    public static final int TAP_EFFECT_IMAGE_SIZE_HEIGHT = 100;

    public static final int PARTYTRACK_APPID = 0;
    public static final String PARTYTRACK_APPKEY = "";

    public static final int USE_UNITY = 1;

    /**
     * The empty braces create an anonymous HashMap subclass that starts empty. final fixes only
     * the reference, so entries can still be added at run time.
     */
    public static final HashMap<String, Integer>  AUDIO_CV_RATE_MAP = new HashMap<String, Integer>(){ };

    public static final float AUDIO_VOLUME_BGM = 1.0f;
    public static final float AUDIO_VOLUME_CV = 1.0f;
    public static final float AUDIO_VOLUME_CVEX = 1.0f;
    public static final float AUDIO_VOLUME_SE = 1.0f;
    /**
     * Double-brace initialization: an anonymous ArrayList subclass whose instance initializer adds
     * "mp3". Like the map above, its contents stay mutable.
     */
    public static final ArrayList<String> AUDIO_USING_EXTENSION_LIST = new ArrayList<String>(){
        {
            add("mp3");
        }
    };
    public static final boolean ENABLE_PLAY_SE_CONCURRENTLY = true;
}
