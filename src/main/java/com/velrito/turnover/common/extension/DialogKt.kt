/*
 * Creates an AndroidAlertBuilder, sets the optional title and the message, runs the optional init
 * block on it, and returns it without showing it.
 */
package com.velrito.turnover.common.extension

import android.content.Context

/** Builds a customizable alert dialog. */
inline fun Context.alert(
    message: CharSequence,
    title: CharSequence? = null,
    noinline init: (AndroidAlertBuilder.() -> Unit)? = null
): AndroidAlertBuilder {
    val builder = AndroidAlertBuilder(this)
    if (title != null) builder.setTitle(title)
    builder.setMessage(message)
    if (init != null) init(builder)
    return builder
}
