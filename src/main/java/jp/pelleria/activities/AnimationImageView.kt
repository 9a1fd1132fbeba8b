/*
 * Plays a drawable as a frame animation on a worker thread: the thread posts start() to the main
 * looper, sleeps for the summed frame durations, then calls onAnimationCompleteListener from that
 * worker thread. A drawable that is not an AnimationDrawable is never started and never triggers
 * the listener.
 */
package jp.pelleria.activities

import android.content.Context
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.widget.ImageView

/**
 * アニメーションイメージ.
 */
class AnimationImageView(context: Context, animation: Drawable) : ImageView(context) {

    /**
     * 画像メイン表示用スレッド.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * アニメーション完了リスナー.
     */
    var onAnimationCompleteListener: () -> Unit = {}

    /**
     * アニメーションスレッド
     */
    private val animator: Thread = Thread {
        if (animation is AnimationDrawable) {
            mainHandler.post {
                animation.start()
            }
            // The run time is the sum of every frame's duration, e.g. three 50 ms frames give a
            // 150 ms sleep.
            val duration = (0 until animation.numberOfFrames).fold(0L) { acc, i ->
                acc + animation.getDuration(i)
            }
            Thread.sleep(duration)
            // This runs on the worker thread, so a listener that touches views must post to the
            // main looper.
            onAnimationCompleteListener()
        }
    }

    /**
     * アニメーション開始.
     */
    fun startAnimation() {
        // A Thread can be started only once, so a second call throws IllegalThreadStateException.
        animator.start()
    }
}
