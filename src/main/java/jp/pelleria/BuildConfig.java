package jp.pelleria;

/**
 * BuildConfig クラス
 * Buildタイプから自動生成されるビルド設定用ファイル
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "jp.pjgrappler";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 62;
  public static final String VERSION_NAME = "1.8.6";
  public static final boolean USE_XWALK = false;
  public static final String ONE_SIGNAL_APP_ID = "YOUR_ONESIGNAL_APP_ID";
}
