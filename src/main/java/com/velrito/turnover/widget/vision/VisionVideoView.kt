package com.velrito.turnover.widget.vision

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.velrito.turnover.widget.video.ExoVideoPlayer

/**
 * Holds a vision page's video; detach stops its players when the page leaves the window.
 */
class VisionVideoView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    fun detach() {
        for (i in 0 until childCount) (getChildAt(i) as? ExoVideoPlayer)?.stop()
    }
}
