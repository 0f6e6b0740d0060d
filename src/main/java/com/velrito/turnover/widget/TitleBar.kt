/*
 * Builds a title bar by inflating widget_title_bar into this ConstraintLayout, then reading styled
 * attributes to set the left and right icons, the title text, and the divider and background
 * colors. The init block applies the XML attributes once. The public setters find the same child
 * views by id again, so they can be called any time after construction. setDarkTheme overwrites
 * the background, title color and icon tints set from XML with fixed values, and later setter
 * calls overwrite it in turn.
 */
package com.velrito.turnover.widget

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.velrito.turnover.R
import com.velrito.turnover.common.extension.tint

class TitleBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr) {

    init {
        // Inflation must come first, because every findViewById below expects tb_left, tb_right,
        // tb_title and tb_divider to already be children of this view.
        View.inflate(context, R.layout.widget_title_bar, this)

        val array = context.obtainStyledAttributes(attrs, R.styleable.TitleBar, defStyleAttr, 0)
        val lDrawable = array.getDrawable(2)
        // A color of 0 is treated as "not given", so a tint explicitly set to fully transparent
        // black is ignored as well.
        val lDrawColor = array.getColor(3, 0)
        val rDrawable = array.getDrawable(4)
        val rDrawColor = array.getColor(5, 0)
        val title = array.getString(6)
        val titleColor = array.getColor(7, 0)
        // The divider falls back to colorDivider and the background to white when their attributes
        // are absent.
        val dividerColor = array.getColor(1, ContextCompat.getColor(context, R.color.colorDivider))
        val bgColor = array.getColor(0, Color.WHITE)
        array.recycle()

        // With no left drawable the left view gets no icon, and the left tint attribute goes
        // unused.
        lDrawable?.let {
            if (lDrawColor != 0) {
                it.tint(lDrawColor)
            }
            val left = findViewById<TextView>(R.id.tb_left)
            left.setCompoundDrawablesRelativeWithIntrinsicBounds(it, null, null, null)
        }

        rDrawable?.let {
            if (rDrawColor != 0) {
                it.tint(rDrawColor)
            }
            val right = findViewById<TextView>(R.id.tb_right)
            // The right icon goes in the end slot, so in right-to-left layouts it follows the text
            // direction.
            right.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, it, null)
        }

        val titleTextView = findViewById<TextView>(R.id.tb_title)
        // A missing title attribute gives null, which leaves the title empty.
        titleTextView.text = title
        if (titleColor != 0) {
            findViewById<TextView>(R.id.tb_title).setTextColor(titleColor)
        }

        findViewById<View>(R.id.tb_divider).setBackgroundColor(dividerColor)
        setBackgroundColor(bgColor)
    }

    fun setTitleText(text: String) {
        val view = findViewById<TextView>(R.id.tb_title)
        view.text = text
    }

    fun setTitleTextColor(color: Int) {
        findViewById<TextView>(R.id.tb_title).setTextColor(color)
    }

    fun setLeftDrawableColor(color: Int) {
        val left = findViewById<TextView>(R.id.tb_left)
        val drawables = left.compoundDrawablesRelative
        // Tints every relative compound drawable on the view and skips empty slots, so a view with
        // no icon is left unchanged.
        for (drawable in drawables) {
            drawable?.let { it.tint(color) }
        }
    }

    fun setRightDrawableColor(color: Int) {
        val right = findViewById<TextView>(R.id.tb_right)
        val drawables = right.compoundDrawablesRelative
        for (drawable in drawables) {
            drawable?.let { it.tint(color) }
        }
    }

    fun setLeftClickListener(listener: View.OnClickListener) {
        val left = findViewById<TextView>(R.id.tb_left)
        left.setOnClickListener(listener)
    }

    fun setRightClickListener(listener: View.OnClickListener) {
        val right = findViewById<TextView>(R.id.tb_right)
        right.setOnClickListener(listener)
    }

    fun setDarkTheme(dark: Boolean) {
        if (dark) {
            // Dark mode makes the bar transparent, so whatever is behind it shows through.
            setBackgroundColor(Color.TRANSPARENT)
            findViewById<TextView>(R.id.tb_title).setTextColor(ContextCompat.getColor(context, R.color.colorDarkSubTitle))
            setLeftDrawableColor(Color.parseColor("#707179"))
            setRightDrawableColor(Color.parseColor("#707179"))
        } else {
            setBackgroundColor(Color.WHITE)
            findViewById<TextView>(R.id.tb_title).setTextColor(ContextCompat.getColor(context, R.color.colorTitle))
            setLeftDrawableColor(Color.parseColor("#2D2F33"))
            setRightDrawableColor(Color.parseColor("#2D2F33"))
        }
    }
}
