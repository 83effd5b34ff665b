/*
 * Spins a drawable behind a Lottie animation. setBackground is overridden to store the drawable in
 * a field instead of handing it to View, and onDraw rotates the canvas around the view's centre,
 * draws that drawable, then lets the Lottie content draw unrotated. A linear animator runs while
 * the view is attached and its window has focus. On each frame it writes the angle and invalidates
 * the view. Detaching or losing focus cancels it.
 */
package com.lantavia.android.common.scanner.ui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.animation.LinearInterpolator
import com.airbnb.lottie.LottieAnimationView
import java.util.concurrent.TimeUnit
import androidx.appcompat.content.res.AppCompatResources

/**
 * This class rotates an image.
 *
 */
class RotatingBackgroundImageView(
    mContext: Context,
    attributeSet: AttributeSet?,
    defStyleAttr: Int
) : LottieAnimationView(mContext, attributeSet, defStyleAttr) {

    /**
     * Angle in degrees, written by the animator listener and read in onDraw.
     */
    private var rotationAngle = 0f
    /**
     * One full turn every 8 seconds at a constant 45 degrees per second, repeating without end.
     */
    private var rotationAnimator = ValueAnimator.ofFloat(0f, 360f)
        .apply {
            interpolator = LinearInterpolator()
            duration = TimeUnit.SECONDS.toMillis(8)
            repeatCount = ValueAnimator.INFINITE
        }
    /**
     * Drawn by this view itself; the overridden setBackground updates this field rather than the
     * View background.
     */
    private var backgroundDrawable = background

    constructor(mContext: Context, attributeSet: AttributeSet?) : this(mContext, attributeSet, 0)

    init {
        background = null
    }

    private fun startRotation() {
        // Cleared first so repeated starts, from attach, focus and setBackground, never stack
        // duplicate listeners.
        rotationAnimator.removeAllUpdateListeners()

        // With no drawable the animator gets no listener and is not started.
        if (backgroundDrawable == null) {
            return
        }

        rotationAnimator.addUpdateListener {
            updateRotation(it)
        }

        rotationAnimator.start()
    }

    private fun updateRotation(animator: ValueAnimator) {
        rotationAngle = animator.animatedValue as Float
        // Invalidating schedules onDraw with the new angle.
        invalidate()
    }

    override fun onDraw(canvas: Canvas?) {
        if (backgroundDrawable != null && canvas != null) {
            val saveCount = canvas.save()
            // The pivot is the centre; a 200x100 view turns about (100, 50). The save and restore
            // keep super.onDraw unrotated.
            canvas.rotate(rotationAngle, measuredWidth / 2f, measuredHeight / 2f)
            backgroundDrawable?.draw(canvas)
            canvas.restoreToCount(saveCount)
        }
        super.onDraw(canvas)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Bounds follow the measured size so the drawable fills the view before it is rotated.
        backgroundDrawable?.setBounds(0, 0, measuredWidth, measuredHeight)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Without focus the start waits for onWindowFocusChanged(true).
        if (hasWindowFocus()) {
            startRotation()
        }
    }

    override fun onDetachedFromWindow() {
        // Listeners are removed as well as cancelling, so no late update invalidates a detached
        // view.
        rotationAnimator.removeAllUpdateListeners()
        rotationAnimator.cancel()
        super.onDetachedFromWindow()
    }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        if (hasWindowFocus) {
            startRotation()
        } else {
            rotationAnimator.removeAllUpdateListeners()
            rotationAnimator.cancel()
        }
    }

    override fun setBackground(drawable: Drawable?) {
        backgroundDrawable = drawable
        // The base constructor can call this before the animator is assigned.
        @Suppress("SENSELESS_COMPARISON")
        if (rotationAnimator != null) {
            startRotation()
        }
    }

    override fun setBackgroundResource(resId: Int) {
        // The resource is resolved through AppCompatResources and sent to the overridden setter,
        // so it is rotated too.
        background = AppCompatResources.getDrawable(context, resId)
    }
}
