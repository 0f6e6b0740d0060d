package com.velrito.turnover.widget

import android.content.Context
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout
import com.velrito.turnover.common.extension.dip
import kotlin.math.abs

/**
 * Reports the soft keyboard showing or hiding, seen as the window resizing this layout's height by
 * more than 100dp. The activity must use adjustResize.
 */
class ResizeConstraintLayout @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    private var keyboardListener: ((shown: Boolean, height: Int) -> Unit)? = null

    fun listenKeyboardEvent(listener: (shown: Boolean, height: Int) -> Unit) {
        keyboardListener = listener
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (oldh == 0 || w != oldw) return
        val diff = oldh - h
        if (abs(diff) > dip(100)) keyboardListener?.invoke(diff > 0, abs(diff))
    }
}
