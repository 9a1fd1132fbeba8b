/*
 * Shows and hides a loading overlay taken from the activity's layout, and restarts the frame
 * animation of the image's background each time the overlay is shown. Either view may be missing
 * from the layout. In that case every call does nothing and isShowLoadingView reports false.
 */
package jp.pelleria.support

import android.app.Activity
import android.graphics.drawable.AnimationDrawable
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import jp.pelleria.R

// アニメーションのクラスを別に用意する。
// background属性に登録したアニメーションは最初の一回のみ実行されるので、
// 複数回実行したい場合は再度start()を呼び出さなければならない。

class LoadingManager(activity: Activity) {
    private val animationLayout = activity.findViewById<RelativeLayout>(R.id.loadingLayout)
    private val animationView = activity.findViewById<ImageView>(R.id.loadingAnimation)
    init {
        startAnimation()
    }

    private fun startAnimation() {
        val background = animationView?.background
        if (background is AnimationDrawable) {
            // Turning off one-shot makes the frames loop until they are stopped.
            background.isOneShot = false
            background.start()
        }
    }

    fun isShowLoadingView(): Boolean {
        return animationLayout != null && animationLayout.visibility == View.VISIBLE
    }

    fun showLoadingView() {
        animationLayout?.run {
            // bringToFront raises the overlay above its siblings, so it covers the views added
            // after it.
            bringToFront()
            visibility = View.VISIBLE
        }
        startAnimation()
    }

    fun hideLoadingView() {
        animationLayout?.run {
            // GONE also removes the overlay from layout. The looping animation is not stopped
            // here.
            visibility = View.GONE
        }
    }
}
