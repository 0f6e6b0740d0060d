/*
 * Draws an emoji drawable inside text, replacing ImageSpan's placement so the image sits centred
 * between the line's top and bottom.
 */
package com.velrito.turnover.common.util

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.text.style.ImageSpan

/**
 * An emoji image drawn centred on its line, on every API level.
 */
class EmojiSpan(drawable: Drawable, verticalAlignment: Int) : ImageSpan(drawable, verticalAlignment) {
    override fun draw(canvas: Canvas, text: CharSequence?, start: Int, end: Int, x: Float,
                      top: Int, y: Int, bottom: Int, paint: Paint) {
        canvas.save()
        // E.g. top 0, bottom 60, image height 40 gives an offset of 10, leaving 10 pixels above
        // and below.
        canvas.translate(x, (top + bottom - drawable.bounds.height()) / 2f)
        drawable.draw(canvas)
        canvas.restore()
    }
}
