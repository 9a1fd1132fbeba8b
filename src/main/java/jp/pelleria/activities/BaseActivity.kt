/*
 * Adds a tap effect to a Unity activity. When the package has a drawable named effect, touches on
 * the layout named tap_layout go to the subclass first, and each ACTION_DOWN adds an
 * AnimationImageView at the touch point; the view removes itself when its frames end.
 * imageRectBase is shared: setTapLayout centres it on the origin, and createEffectView copies and
 * offsets it for each touch, so setTapLayout must run before any effect is made. isTouchView
 * separately tracks one press-move-release sequence through hitView for subclasses.
 */
package jp.pelleria.activities

import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import jp.pelleria.support.constant
import kotlin.math.roundToInt

/**
 * UnityアクティビティーがExtend可能なBaseコンポーネント.
 */
abstract class BaseActivity : Crz7UnityPlayerActivity() {


    /** 最後にヒットしたView. */
    private var hitView: View? = null

    /** タッチレイヤー. */
    private var tapLayout: RelativeLayout? = null

    /**
     * タッチレイヤーのタッチハンドリングイベント.
     * @param event タッチイベント
     */
    abstract fun onTouchLayoutClickListener(event: MotionEvent)

    /** 画像表示用 処理スレッド. */
    private val mainHandler = Handler(Looper.getMainLooper())

    /** エフェクト利用可否. */
    private fun canUseEffect() : Boolean {
        // getIdentifier returns 0 for a missing resource, so a missing effect drawable turns the
        // effect off.
        return getTapEffectAnimationId() > 0
    }

    /** タッチレイヤーのレイヤーID. */
    private val layoutId
        get() = resources.getIdentifier("tap_layout", "id", packageName)

    /** タッチレイヤーを設定. */
    fun setTapLayout() {
        // The id is resolved by name at runtime; if no such view exists, nothing is stored or
        // wired.
        findViewById<RelativeLayout?>(layoutId)?.also {
            tapLayout = it
            setTapLayout(it)
        }
    }

    fun setTapLayout(argLayout: ViewGroup?) {
        // This early return also skips installing the touch listener, so
        // onTouchLayoutClickListener is never called for this layout when the effect drawable is
        // missing.
        if (!canUseEffect()) {
            return
        }
        // The size is in pixels: the constant width scaled by screen density, e.g. a width of 100
        // at density 2.0 gives 200.
        val imageSize = constant.TAP_EFFECT_IMAGE_SIZE_WIDTH * resources.displayMetrics.density
        // Moves the cached rect to minus half the size so offsetting by the touch point centres it
        // there.
        imageRectBase.offsetTo(-imageSize / 2f, -imageSize / 2f)

        argLayout?.also { layout ->
            layout.setOnTouchListener { _, event ->
                onTouchLayoutClickListener(event)
                // Only ACTION_DOWN creates an effect. Moves and releases are consumed by returning
                // true, but the subclass has already seen them.
                if (isEffectCreationIgnored(event)) {
                    return@setOnTouchListener true
                }
                val imageView = createEffectView(event)
                layout.addView(imageView)
                // This keeps the newest effect above earlier effects and the other children.
                layout.bringChildToFront(imageView)
                true
            }
            // This raises the overlay above its siblings so it gets touches first.
            layout.bringToFront()
        }
    }

    /** エフェクト表示ビューを生成. */
    private fun createEffectView(event: MotionEvent): ImageView {
        // Falls back to an empty ImageView when no drawable can be built, e.g. below API 21.
        val animation = createAnimation() ?: return ImageView(applicationContext)
        // タッチした位置に対応する四角形を用意
        val animationRect = RectF(imageRectBase).also {
            it.offset(event.x, event.y)
        }
        val imageView = AnimationImageView(applicationContext, animation)
        imageView.setImageDrawable(animation)
        // The translation is the centre of the offset rect, which is the touch point. E.g. a size
        // of 200 and a touch at (300, 400) give the rect (200, 300)-(400, 500), whose centre is
        // (300, 400).
        imageView.translationX = animationRect.centerX()
        imageView.translationY = animationRect.centerY()
        imageView.scaleType = ImageView.ScaleType.FIT_XY
        imageView.isClickable = false
        // The view is removed from whichever layout it was added to.
        imageView.onAnimationCompleteListener = {
            mainHandler.post {
                (imageView.parent as? ViewGroup)?.removeView(imageView)
            }
        }
        // The thread starts before the view is attached. Its posted start() runs only after this
        // touch handler returns on the main thread, and by then addView has run.
        imageView.startAnimation()
        return imageView
    }

    /**
     * @return タップエフェクトアニメーションID(R.drawable.effect) or 0
     */
    private fun getTapEffectAnimationId(): Int {
        // Returns 0 if this package has no drawable named effect.
        return resources.getIdentifier("effect", "drawable", packageName)
    }

    /**
     * アニメーション生成.
     * @return アニメーション(生成に失敗した場合はnull)
     */
    private fun createAnimation(): Drawable? {
        val animationId = getTapEffectAnimationId()

        // The two-argument getDrawable exists only from API 21, so older devices get null and no
        // effect.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // API 21 からはこちら
            resources.getDrawable(animationId, null)
        } else {
            null
        }
    }

    /** RectF cache. */
    private val imageRectBase: RectF = RectF()

    /** エフェクトの作成要求を無視するか. */
    private fun isEffectCreationIgnored(event: MotionEvent): Boolean {
        // True for every action except ACTION_DOWN.
        return event.action != MotionEvent.ACTION_DOWN
    }

    /**
     * ViewがTouchイベントを受けたか.
     * @param view 対象View
     * @param event motion event
     */
    protected fun isTouchView(view: View, event: MotionEvent): Boolean {
        // A hidden or gone view never counts as hit and does not change hitView.
        if (view.visibility != View.VISIBLE) {
            return false
        }

        val rect = Rect()
        // getHitRect is in parent coordinates, so the event coordinates must be relative to that
        // same parent.
        view.getHitRect(rect)
        val hit = rect.contains(event.x.roundToInt(), event.y.roundToInt())
        // Returns true only on ACTION_UP, for the view that captured ACTION_DOWN, and only if the
        // release is inside it. Dragging out on ACTION_MOVE clears the capture, so a later release
        // returns false. Only one view holds hitView at a time, and while it is held, downs on
        // other views are ignored.
        when (event.action) {
            MotionEvent.ACTION_DOWN -> if (hitView == null && hit) {
                hitView = view
            }
            MotionEvent.ACTION_UP -> if (hitView == view) {
                hitView = null
                return hit
            }
            MotionEvent.ACTION_MOVE -> if (hitView == view && !hit) {
                hitView = null
            }
        }
        return false
    }
}
