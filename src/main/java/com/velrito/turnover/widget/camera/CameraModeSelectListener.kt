/*
 * Notified by CameraModeView each time it selects its left or right label.
 */
package com.velrito.turnover.widget.camera

interface CameraModeSelectListener {
    fun onSelectLeft()
    fun onSelectRight()
}
