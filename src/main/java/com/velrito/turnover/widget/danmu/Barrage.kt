/*
 * Drives one barrage item's run: a linear animator counts progress down from 1 to 0 over speed
 * milliseconds and reports each value, plus the end or cancel, to the single Callback. A view
 * holder installs itself as that callback and turns progress into a horizontal position, while
 * random fixes the item's vertical slot. Duration is read from speed only in start, so a change to
 * speed takes effect on the next start.
 */
package com.velrito.turnover.widget.danmu

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.view.animation.LinearInterpolator

class Barrage {

    private val animator = ObjectAnimator.ofFloat(1F, 0F).apply {
        interpolator = LinearInterpolator()

        addUpdateListener {
            progress = it.animatedValue as Float
            callback?.onProgress(progress)
        }

        addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationCancel(animation: Animator) {
                super.onAnimationCancel(animation)
                callback?.onEnd()
            }

            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                callback?.onEnd()
            }

            override fun onAnimationEnd(animation: Animator, isReverse: Boolean) {
                super.onAnimationEnd(animation, isReverse)
                callback?.onEnd()
            }
        })
    }

    /**
     * Vertical fraction in [0, 1) once resetRandom has run; it stays 0.0 until then.
     */
    var random = 0.toDouble()

    var speed = 5000F

    var progress = 0F

    var callback: Callback? = null

    fun start() {
        animator.duration = speed.toLong()
        animator.start()
    }

    fun pause() {
        animator.pause()
    }

    fun resume() {
        if (animator.isPaused) {
            animator.resume()
        }
    }

    fun stop() {
        animator.cancel()
    }

    /**
     * Called before each reuse, so a recycled item gets a new row and the default 5000 ms run.
     */
    fun resetRandom() {
        random = Math.random()
        speed = 5000f
    }

    companion object {
        fun create() = Barrage()
    }

    interface Callback {
        fun onEnd()

        fun onProgress(progress: Float)
    }
}
