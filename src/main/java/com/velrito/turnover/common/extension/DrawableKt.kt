/*
 * Calls mutate first, so drawables sharing this resource keep their color.
 */
package com.velrito.turnover.common.extension

import android.graphics.PorterDuff
import android.graphics.drawable.Drawable

fun Drawable.tint(color: Int) {
    mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN)
}
