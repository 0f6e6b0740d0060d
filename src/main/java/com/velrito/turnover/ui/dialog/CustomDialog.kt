/*
 * Builds an AlertDialog from a custom layout with a title, message, hint, confirm button and
 * cancel button. Each fluent setter fills a view, makes most of them visible and returns the
 * dialog for chaining. Both buttons run an optional callback and then dismiss the dialog.
 */
package com.velrito.turnover.ui.dialog

import android.content.Context
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AlertDialog
import com.velrito.turnover.R

/**
 * cancelable is passed to setCancelable, which decides whether the back key and outside touches
 * can cancel the dialog.
 */
class CustomDialog(context: Context, cancelable: Boolean = true) :
    AlertDialog(context, R.style.CustomDialog) {

    private val title: TextView
    private val message: TextView
    private val hint: TextView
    private val btnConfirm: TextView
    private val btnCancel: TextView

    init {
        // The views are looked up once here and kept in fields, so the setters can be called in
        // any order before show().
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_custom, null)
        title = dialogView.findViewById(R.id.title)
        message = dialogView.findViewById(R.id.message)
        hint = dialogView.findViewById(R.id.hint)
        btnConfirm = dialogView.findViewById(R.id.btn_confirm)
        btnCancel = dialogView.findViewById(R.id.btn_cancel)
        // Until setCancelListener replaces it, the cancel button only dismisses the dialog.
        btnCancel.setOnClickListener {
            this.dismiss()
        }
        setView(dialogView)
        setCancelable(cancelable)
    }

    /**
     * A drawableTop of 0 puts no drawable above the title.
     */
    fun setTitle(title: String, @DrawableRes drawableTop: Int = 0): CustomDialog {
        this.title.text = title
        this.title.setCompoundDrawablesRelativeWithIntrinsicBounds(0, drawableTop, 0, 0)
        this.title.visibility = View.VISIBLE
        return this
    }

    fun setMessage(message: String): CustomDialog {
        this.message.text = message
        this.message.visibility = View.VISIBLE
        return this
    }

    /**
     * LinkMovementMethod makes clickable spans in the message respond to taps. The plain String
     * overload does not set it.
     */
    fun setMessage(message: SpannableString): CustomDialog {
        this.message.text = message
        this.message.movementMethod = LinkMovementMethod.getInstance()
        this.message.visibility = View.VISIBLE
        return this
    }

    fun setHint(hint: String): CustomDialog {
        this.hint.text = hint
        this.hint.visibility = View.VISIBLE
        return this
    }

    /**
     * The callback runs before dismiss. With no callback, the button just closes the dialog.
     */
    fun setConfirmListener(text: String, confirm: (() -> Unit)? = null): CustomDialog {
        this.btnConfirm.text = text
        this.btnConfirm.setOnClickListener {
            confirm?.invoke()
            this.dismiss()
        }
        return this
    }

    /**
     * Reveals the cancel button and replaces its default dismiss-only listener.
     */
    fun setCancelListener(text: String, cancel: (() -> Unit)? = null): CustomDialog {
        this.btnCancel.text = text
        this.btnCancel.visibility = View.VISIBLE
        this.btnCancel.setOnClickListener {
            cancel?.invoke()
            this.dismiss()
        }
        return this
    }

    /**
     * Controls only whether a touch outside the dialog cancels it.
     */
    fun setOnTouchOutsideIsCancel(cancel: Boolean): CustomDialog {
        this.setCanceledOnTouchOutside(cancel)
        return this
    }
}
