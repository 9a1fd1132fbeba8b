/*
 * The WebView's loading states; both back-button states count as back handling.
 */
package jp.pelleria.web

enum class WebViewLoadingStatus {
    // 読み込み中
    Loading,

    // バックボタン押下された時点
    BackButtonPressed,

    // バックボタン処理中
    BackButtonProcessing,

    // URL読み込み完了
    Idle;

    val isBackButtonPressed: Boolean
        get() = this == BackButtonPressed || this == BackButtonProcessing
}
