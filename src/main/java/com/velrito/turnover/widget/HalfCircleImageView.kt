/*
 * An AppCompatImageView whose onDraw only calls the parent's, so it draws the same as a plain
 * image view; attrs has no default value.
 */
package com.velrito.turnover.widget

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatImageView

class HalfCircleImageView @JvmOverloads constructor(context: Context,
    attrs: AttributeSet?, defStyleAttr: Int = 0) : AppCompatImageView(context, attrs,
    defStyleAttr) {
    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
    }
}
