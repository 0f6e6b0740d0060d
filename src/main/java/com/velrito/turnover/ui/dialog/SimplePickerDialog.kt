/*
 * Shows a bottom sheet with up to three text actions and a cancel row, and reports the choice
 * through the mutable callback. An action whose text is null is hidden along with a separator
 * line. Tapping action 1, 2 or 3 reports 0, 1 or 2 and then closes the sheet. Every close that
 * goes through the dismiss override, including these and cancel, then also reports -1.
 */
package com.velrito.turnover.ui.dialog

import android.content.Context
import android.view.View
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.velrito.turnover.R
import com.velrito.turnover.common.extension.gone

class SimplePickerDialog(
        context: Context,
        action1Text: String? = null,
        action2Text: String? = null,
        action3Text: String? = null,
        var callback: ((position: Int) -> Unit)? = null
) :
    BottomSheetDialog(context), View.OnClickListener {
    init {
        setContentView(R.layout.dialog_simple_picker)
        // The layout must contain all of these ids, because the non-null assertions throw
        // otherwise.
        findViewById<TextView>(R.id.action1)!!.text = action1Text
        findViewById<TextView>(R.id.action2)!!.text = action2Text
        findViewById<TextView>(R.id.action3)!!.text = action3Text

        findViewById<TextView>(R.id.action1)!!.setOnClickListener(this)
        findViewById<TextView>(R.id.action2)!!.setOnClickListener(this)
        findViewById<TextView>(R.id.action3)!!.setOnClickListener(this)
        findViewById<TextView>(R.id.cancel)!!.setOnClickListener(this)

        // Hiding each unused action keeps the sheet from showing blank rows.
        if (action1Text == null) {
            findViewById<View>(R.id.line1)!!.gone()
            findViewById<TextView>(R.id.action1)!!.gone()
        }
        if (action2Text == null) {
            findViewById<View>(R.id.line1)!!.gone()
            findViewById<TextView>(R.id.action2)!!.gone()
        }
        if (action3Text == null) {
            findViewById<View>(R.id.line2)!!.gone()
            findViewById<TextView>(R.id.action3)!!.gone()
        }
    }

    /**
     * A view with none of the four ids is ignored.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.action1 -> {
                callback?.invoke(0)
                dismiss()
            }
            R.id.action2 -> {
                callback?.invoke(1)
                dismiss()
            }
            R.id.action3 -> {
                callback?.invoke(2)
                dismiss()
            }
            R.id.cancel -> dismiss()
        }
    }

    override fun dismiss() {
        super.dismiss()
        // -1 reports that the dialog was closed
        callback?.invoke(-1)
    }
}
