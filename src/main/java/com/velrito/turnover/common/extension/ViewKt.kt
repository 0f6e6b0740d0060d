/*
 * Shorthands for changing a View's layout params, padding, visibility and click availability, plus
 * dip and sp conversions delegated to Context extensions.
 */
package com.velrito.turnover.common.extension

import android.view.View
import android.view.ViewGroup

/**
 * A zero argument leaves that margin as it is, so this cannot set a margin to zero. Params that
 * are not MarginLayoutParams make the cast throw ClassCastException.
 */
fun View.margin(left: Int = 0, top: Int = 0, right: Int = 0, bottom: Int = 0) {
    (layoutParams as ViewGroup.MarginLayoutParams).apply {
        if (left != 0) {
            this.leftMargin = left
        }
        if (top != 0) {
            this.topMargin = top
        }
        if (right != 0) {
            this.rightMargin = right
        }
        if (bottom != 0) {
            this.bottomMargin = bottom
        }
    }
}

fun View.padding(left: Int = 0, top: Int = 0, right: Int = 0, bottom: Int = 0) {
    // Follows the same zero-means-unchanged rule as margin, keeping the current padding for each
    // side given as zero.
    setPadding(
        if (left == 0) paddingLeft else left,
        if (top == 0) paddingTop else top,
        if (right == 0) paddingRight else right,
        if (bottom == 0) paddingBottom else bottom
    )
}

fun View.repeatClickLock(delay: Long = 200L) {
    isEnabled = false
    // Re-enables the view after delay ms; clicks in between are ignored because the view is
    // disabled.
    postDelayed(object : Runnable {
        override fun run() {
            isEnabled = true
            removeCallbacks(this)
        }
    }, delay)
}

fun View.width(value: Int) {
    layoutParams?.apply {
        width = value
        // Reassigning the params makes the view request a new layout; a null layoutParams makes
        // the call do nothing.
        layoutParams = this
    }
}

fun View.height(value: Int) {
    layoutParams?.apply {
        height = value
        layoutParams = this
    }
}

fun View.resize(width: Int, height: Int) {
    layoutParams?.apply {
        this.width = width
        this.height = height
        layoutParams = this
    }
}

fun View.gone() {
    visibility = View.GONE
}

fun View.visible() {
    visibility = View.VISIBLE
}


fun View.dip(value: Int): Int = context.dip(value)

fun View.dip(value: Float): Float = context.dip(value)

fun View.sp(value: Int): Int = context.sp(value)

fun View.sp(value: Float): Float = context.sp(value)
