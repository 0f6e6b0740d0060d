/*
 * A NumberPicker that styles its text field as the field is added, and hides the selection divider
 * whenever displayed values are set.
 */
package com.velrito.turnover.widget

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.NumberPicker

class TurnoverNumberPicker @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : NumberPicker(context, attrs) {
    override fun addView(child: View?, index: Int, params: ViewGroup.LayoutParams?) {
        super.addView(child, index, params)
        // Every child added passes through here, including the picker's own inner views; only an
        // EditText gets white 16sp text.
        updateView(child)
    }

    override fun setDisplayedValues(displayedValues: Array<String>?) {
        super.setDisplayedValues(displayedValues)
        setDividerColor(Color.TRANSPARENT)
    }

    private fun updateView(view: View?) {
        if (view is EditText) {
            view.setTextColor(Color.WHITE)
            view.textSize = 16f
        }
    }

    private fun setDividerColor(color: Int) {
        try {
            // Reads the platform's private divider field by reflection; any failure is ignored,
            // which leaves the default divider.
            val field = NumberPicker::class.java.getDeclaredField("mSelectionDivider")
            field.isAccessible = true
            field.set(this, ColorDrawable(color))
        } catch (e: Exception) {
        }
    }
}
