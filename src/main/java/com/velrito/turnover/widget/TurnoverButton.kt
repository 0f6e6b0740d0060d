/*
 * Turns TurnoverTextView into a clickable button whose text, fill and border colors change with
 * the enabled and pressed states. The constructor reads three disabled colors, and the three
 * selector overrides pair each of them with the parent's normal color.
 */
package com.velrito.turnover.widget

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.AttributeSet
import android.util.StateSet
import androidx.core.content.ContextCompat
import com.velrito.turnover.R

/**
 * 按钮
 *
 */
class TurnoverButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : TurnoverTextView(context, attrs, defStyleAttr) {

    private val backgroundDisabledColor: Int
    private val textDisabledColor: Int
    private val borderDisabledColor: Int

    init {
        // The disabled fill and border fall back to colorHint, and the disabled text falls back to
        // white.
        val defDisabledColor = ContextCompat.getColor(context, R.color.colorHint)

        val array = context.obtainStyledAttributes(attrs, R.styleable.TurnoverButton, defStyleAttr, 0)

        backgroundDisabledColor = array.getColor(0, defDisabledColor)

        textDisabledColor = array.getColor(2, Color.WHITE)

        borderDisabledColor = array.getColor(1, defDisabledColor)

        array.recycle()

        // Without clickability the view never enters the pressed state, so the pressed fill would
        // never show.
        isClickable = true
    }

    override fun createTextSelector(): ColorStateList {
        val colors = intArrayOf(textColor, textDisabledColor)
        val states = arrayOfNulls<IntArray>(2)
        states[0] = intArrayOf(android.R.attr.state_enabled)
        // ColorStateList uses the first matching entry, so the wildcard must stay last; moving it
        // earlier would hide the enabled color.
        states[1] = StateSet.WILD_CARD
        return ColorStateList(states, colors)
    }

    override fun createBackgroundSelector(): ColorStateList {
        val colors = intArrayOf(getPressedColor(ttBackgroundColor), ttBackgroundColor, backgroundDisabledColor)
        val states = arrayOfNulls<IntArray>(3)
        // Pressed is checked before enabled, so a pressed button shows the darker fill.
        states[0] = intArrayOf(android.R.attr.state_pressed)
        states[1] = intArrayOf(android.R.attr.state_enabled)
        states[2] = StateSet.WILD_CARD
        return ColorStateList(states, colors)
    }

    override fun createStrokeSelector(): ColorStateList {
        val colors = intArrayOf(borderColor, borderDisabledColor)
        val states = arrayOfNulls<IntArray>(2)
        states[0] = intArrayOf(android.R.attr.state_enabled)
        states[1] = StateSet.WILD_CARD
        return ColorStateList(states, colors)
    }

    private fun getPressedColor(normal: Int): Int {
        // Scales each channel to four fifths with integer division and returns an opaque color.
        // For example, red 200, green 100, blue 50 becomes 160, 80, 40. Any alpha in the normal
        // color is dropped.
        return Color.rgb(Color.red(normal) * 4 / 5, Color.green(normal) * 4 / 5, Color.blue(normal) * 4 / 5)
    }
}
