/*
 * Builds a custom-styled alert dialog with a title, one text field and cancel and confirm buttons,
 * set up through chained setters that each return the same dialog. The layout is inflated and its
 * views are looked up once in init, so the setters only change those views. Cancel dismisses by
 * default. The confirm handler receives the dialog and the trimmed input and must close the dialog
 * itself.
 */
package com.velrito.turnover.ui.dialog

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.ViewTreeObserver
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.velrito.turnover.R
import com.velrito.turnover.common.extension.showKeyboard

class EditTextDialog(context: Context) : AlertDialog(context, R.style.CustomDialog) {

    private val title: TextView
    private val etContent: EditText
    private val btnCancel: TextView
    private val btnConfirm: TextView

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_edit_text, null)
        title = view.findViewById(R.id.title)
        etContent = view.findViewById(R.id.et_content)
        btnCancel = view.findViewById(R.id.btn_cancel)
        btnConfirm = view.findViewById(R.id.btn_confirm)
        this.setView(view)

        btnCancel.setOnClickListener {
            dismiss()
        }

        // This listener removes itself after the first layout pass, so showKeyboard runs once.
        etContent.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                etContent.viewTreeObserver.removeOnGlobalLayoutListener(this)
                etContent.showKeyboard()
            }
        })
    }

    fun setTitle(title: String): EditTextDialog {
        this.title.text = title
        return this
    }

    fun setHint(hint: String): EditTextDialog {
        etContent.hint = hint
        return this
    }

    fun setText(text: String): EditTextDialog {
        etContent.setText(text)
        // Places the cursor after the inserted text, so "abc" leaves it at index 3 and typing
        // appends.
        etContent.setSelection(text.length)
        return this
    }

    fun setCancelListener(cancel: () -> Unit): EditTextDialog {
        // Replaces the default cancel listener; the callback runs before the dialog is dismissed.
        btnCancel.setOnClickListener {
            cancel()
            dismiss()
        }
        return this
    }

    fun setConfirmListener(
        buttonText: String = "添加",
        confirm: (dialog: Dialog, value: String?) -> Unit
    ): EditTextDialog {
        btnConfirm.text = buttonText
        btnConfirm.setOnClickListener {
            // Surrounding whitespace is dropped, so "  Tom " is passed as "Tom"; the dialog stays
            // open until the handler dismisses it.
            val name = etContent.text?.trim()?.toString()
            confirm(this, name)
        }
        return this
    }
}
