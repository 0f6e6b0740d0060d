/*
 * Shows or hides the soft keyboard for an EditText. Showing requests focus first, since the input
 * method targets the focused view, and hiding clears focus and returns false if the service is
 * missing or the call throws.
 */
package com.velrito.turnover.common.extension

import android.content.Context
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

fun EditText.showKeyboard() {
    val manager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
    requestFocus()
    manager?.showSoftInput(this, 0)
}

fun EditText.hideKeyboard(): Boolean {
    try {
        val manager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        clearFocus()
        return manager?.hideSoftInputFromWindow(windowToken, 0) ?: false
    } catch (e: RuntimeException) {
        return false
    }
}
