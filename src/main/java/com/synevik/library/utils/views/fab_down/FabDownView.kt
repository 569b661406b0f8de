/*
 * Implements a floating scroll-down button with a count badge that slides vertically in and out as
 * a RecyclerView scrolls. A state value (NONE, SHOWING, HIDING) and the current animator stop show
 * and hide from restarting a move already under way, and each reverses the other by cancelling it
 * first. Scroll events reach show and hide through FabScrollListener and updateVisibility, while a
 * second listener and setNumber manage the badge.
 */
package com.synevik.library.utils.views.fab_down

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.synevik.library.databinding.FabDownBinding
import app.extensions.ColorUtils
import app.utils.extensions.dpToPx
import app.utils.extensions.getContrastColor
import top.defaults.drawabletoolbox.DrawableBuilder

class FabDownView : LinearLayout {

    /**
     * Runs after every slide-out, whether it ended or was cancelled, since the hide lambda ignores
     * the cancelled flag.
     */
    private var hideCallback: (() -> Unit)? = null
    private var state = NONE
    private var animator: ObjectAnimator? = null
    private var badgeCount = 0
    private var isShown = false

    constructor(context: Context) : super(context) {
        visibility = View.GONE
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        visibility = View.GONE
    }

    constructor(
        context: Context,
        attrs: AttributeSet,
        defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr) {
        visibility = View.GONE
    }

    constructor(
        context: Context,
        attrs: AttributeSet,
        defStyleAttr: Int,
        defStyleRes: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes) {
        visibility = View.GONE
    }

    /**
     * With no primary constructor, this initializer runs inside each secondary constructor before
     * its body, so the layout is inflated and attached before visibility is set to GONE.
     */
    private val binding: FabDownBinding =
        FabDownBinding.inflate(LayoutInflater.from(context), this, true)

    private fun slideOut(
        view: View,
        duration: Long = 175L,
        endCallback: ((Boolean) -> Unit)? = null
    ) {
        val objectAnimator =
            ObjectAnimator.ofFloat(view, "translationY", 0f, view.height.toFloat())
        objectAnimator.duration = duration
        objectAnimator.addListener(SlideOutListener(endCallback))
        objectAnimator.start()
        animator = objectAnimator
    }

    // Reports true when the animation was cancelled, false when it ended normally.
    class SlideOutListener(private val callback: ((Boolean) -> Unit)?) : Animator.AnimatorListener {
        override fun onAnimationRepeat(p0: Animator?) {
        }

        override fun onAnimationEnd(p0: Animator?) {
            callback?.invoke(false)
        }

        override fun onAnimationCancel(p0: Animator?) {
            callback?.invoke(true)
        }

        override fun onAnimationStart(p0: Animator?) {
        }
    }

    private fun getTargetTransactionY(): Float {
        // A slide-in that interrupts a slide-out starts from the current offset; with height 56 px
        // and a hide cancelled at 20 px, the button moves from 20 to 0 instead of jumping to 56.
        return if (translationY > 0)
            translationY
        else
            height.toFloat()
    }

    private fun slideIn(
        view: View,
        duration: Long = 175L,
        endCallback: ((Boolean) -> Unit)? = null
    ) {
        val objectAnimator =
            ObjectAnimator.ofFloat(view, "translationY", getTargetTransactionY(), 0f)
        objectAnimator.duration = duration
        objectAnimator.addListener(SlideInListener(endCallback))
        objectAnimator.start()
        animator = objectAnimator
    }

    private fun isHiding() = state == HIDING

    private fun isShowing() = state == SHOWING

    fun hide() {
        if (visibility == VISIBLE && !isHiding()) {
            // Cancelling a running slide-in runs its lambda synchronously, and that lambda sets
            // state to NONE, so HIDING must be assigned after the cancel.
            animator?.cancel()
            state = HIDING
            slideOut(this) {
                visibility = GONE
                this.isShown = false
                this.state = NONE
                this.hideCallback?.invoke()
            }
        }
    }

    fun show() {
        if ((visibility != VISIBLE || isHiding()) && !isShowing()) {
            // Cancelling a running slide-out runs its lambda, which sets GONE and NONE and calls
            // hideCallback; VISIBLE and SHOWING are assigned afterwards so they take effect.
            animator?.cancel()
            visibility = VISIBLE
            state = SHOWING
            slideIn(this) {
                this.isShown = true
                this.state = NONE
            }
        }
    }

    /**
     * Counts add onto the stored value, so three then two shows 5; a negative count can lower it,
     * and a total of zero or less hides the badge.
     */
    fun addBadgeCount(count: Int) {
        badgeCount += count
        setNumber(badgeCount)
    }

    fun attachToRecyclerView(
        recyclerView: RecyclerView,
        r: (() -> Unit)? = null
    ) {
        this.hideCallback = r
        // This pixel value is the threshold that FabScrollListener measures accumulated scroll
        // distance against.
        val dim = recyclerView.context.dpToPx(100f)
        recyclerView.addOnScrollListener(FabScrollListener(dim) { visible ->
            updateVisibility(visible)
        })
        // Clears the badge once the list is scrolled to the bottom
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (!recyclerView.canScrollVertically(1)) {
                    setNumber(0)
                }
            }
        })
    }

    fun updateVisibility(visible: Boolean) {
        if (visible) {
            show()
        } else {
            hide()
        }
    }

    fun setBgColor(color: Int) {
        with(binding) {
            // The oval fill uses the colour passed through ColorUtils.adjustColor with 0.2, while
            // the 2 dp stroke and the ripple use the colour unchanged.
            this.fabMain.background = DrawableBuilder().oval()
                .solidColor(ColorUtils.adjustColor(color, 0.2f))
                .strokeColor(color)
                .ripple(true)
                .rippleColor(color)
                .strokeWidth(context.dpToPx(2))
                .build()

            this.fabBatch.background = DrawableBuilder().rectangle()
                .cornerRadius(context.dpToPx(10))
                .solidColor(color)
                .build()

            this.fabBatch.setTextColor(getContrastColor(color))
        }
    }

    fun setIconColor(color: Int) {
        binding.fabMain.setColorFilter(color)
    }

    /**
     * Also overwrites badgeCount, so setNumber(0) resets the total that addBadgeCount adds to; the
     * text is set even when the badge is hidden.
     */
    fun setNumber(number: Int) {
        badgeCount = number
        binding.fabBatch.visibility = if (badgeCount > 0) {
            VISIBLE
        } else {
            GONE
        }
        binding.fabBatch.text = "$badgeCount"
    }

    /**
     * Clicks register only on the inner main button; the container and badge get no listener from
     * this call.
     */
    override fun setOnClickListener(l: OnClickListener?) {
        binding.fabMain.setOnClickListener(l)
    }

    companion object {
        private const val NONE = 0
        private const val SHOWING = 1
        private const val HIDING = -1
    }

    // Reports true when the animation was cancelled, false when it ended normally.
    class SlideInListener(private val callback: ((Boolean) -> Unit)?) : Animator.AnimatorListener {
        override fun onAnimationRepeat(p0: Animator?) {
        }

        override fun onAnimationEnd(p0: Animator?) {
            callback?.invoke(false)
        }

        override fun onAnimationCancel(p0: Animator?) {
            callback?.invoke(true)
        }

        override fun onAnimationStart(p0: Animator?) {
        }
    }
}
