/*
 * Lets the chat activity push call duration and session status into its call fragments.
 */
package com.velrito.turnover.ui.chat

import android.widget.TextView

import com.velrito.turnover.common.extension.tint
import com.velrito.turnover.manager.rtc.RTCSessionStatus

interface RTCFragmentDelegate {
    fun setDuration(second: Int)
    fun setSessionStatus(status: RTCSessionStatus)

    /**
     * Index 1 of compoundDrawablesRelative is the top drawable, tinted to match the text color.
     */
    fun tintComponent(component: TextView, color: Int) {
        component.compoundDrawablesRelative[1].tint(color)
        component.setTextColor(color)
    }
}
