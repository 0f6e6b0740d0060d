/*
 * Large-image view with two helpers that compute the scale at which the source image, sWidth by
 * sHeight source pixels, fits the view's area inside its padding.
 */
package com.velrito.turnover.widget

import android.content.Context
import android.util.AttributeSet
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView

class BigImageView @JvmOverloads constructor(context: Context, attr: AttributeSet? = null) : SubsamplingScaleImageView(context, attr) {
    /**
     * Takes the larger ratio so the image covers the area. A 1080x1920 view with no padding and a
     * 2160x2160 source gives max(0.5, 0.889) = 0.889, while minScale2CenterInside gives 0.5.
     */
    fun minScale2CenterCropOrStart(): Float {
        val vPadding = paddingBottom + paddingTop
        val hPadding = paddingLeft + paddingRight
        return ((width - hPadding) / sWidth.toFloat()).coerceAtLeast((height - vPadding) / sHeight.toFloat())
    }

    fun minScale2CenterInside(): Float {
        val vPadding = paddingBottom + paddingTop
        val hPadding = paddingLeft + paddingRight
        return ((width - hPadding) / sWidth.toFloat()).coerceAtMost((height - vPadding) / sHeight.toFloat())
    }

    // Skips the superclass size handling.
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    }
}
