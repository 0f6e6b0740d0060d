/*
 * Shows a small overlay window near the bottom-end corner of the screen that counts the time
 * elapsed since a given start. attach adds this view to the WindowManager and starts a one-second
 * timer that rewrites the label. detach stops the timer and removes the view. On Android O and
 * later the overlay permission is checked before adding; on older versions a failing addView is
 * caught instead. The completion callback receives whether the view was added.
 */
package com.velrito.turnover.ui.conference

import android.content.Context
import android.graphics.PixelFormat
import android.os.Build
import android.provider.Settings
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import com.velrito.turnover.R
import com.velrito.turnover.common.extension.appContext
import com.velrito.turnover.common.extension.dip
import com.velrito.turnover.common.extension.trueTime
import com.velrito.turnover.common.extension.toDuration
import java.util.Date
import java.util.Timer
import java.util.TimerTask

class ConferenceFloatingView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private var timer: Timer? = null

    /**
     * When the service is not a WindowManager, addView and removeView are skipped without an
     * error.
     */
    private val windowManager: WindowManager? by lazy { context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager }
    private val floatingLayoutParams: WindowManager.LayoutParams by lazy {
        val params = WindowManager.LayoutParams()
        params.width = WindowManager.LayoutParams.WRAP_CONTENT
        params.height = WindowManager.LayoutParams.WRAP_CONTENT
        // With END|BOTTOM gravity, x and y are offsets from the end and bottom edges: 10dp in and
        // 106dp up.
        params.gravity = Gravity.END or Gravity.BOTTOM
        params.x = dip(10)
        params.y = dip(106)
        // Keeps the overlay from taking key focus and lets touches outside it reach the windows
        // beneath.
        params.flags =
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
        params.format = PixelFormat.RGBA_8888
        // TYPE_APPLICATION_OVERLAY is required from O on; older versions use TYPE_PHONE.
        params.type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        else
            WindowManager.LayoutParams.TYPE_PHONE
        return@lazy params
    }


    init {
        View.inflate(context, R.layout.widget_conference_floating, this)
    }

    fun attach(time: Long, completion: (Boolean) -> Unit) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            checkPermission({
                windowManager?.addView(this, floatingLayoutParams)
                startTimer(time)
                completion.invoke(true)
            }) {
                completion.invoke(false)
            }
        } else try {
            windowManager?.addView(this, floatingLayoutParams)
            startTimer(time)
            completion.invoke(true)
        } catch (e: Exception) {
            completion.invoke(false)
        }
    }

    /**
     * Can be called when the view is not attached; removeView's exception is then ignored.
     */
    fun detach() {
        stopTimer()
        try {
            windowManager?.removeView(this)
        } catch (e: Exception) {
        }
    }

    // Refreshes the elapsed time label once per second
    private fun startTimer(time: Long) {
        // Cancels any earlier timer so that repeated attach calls leave only one timer running.
        stopTimer()
        timer = Timer()
        timer?.schedule(object : TimerTask() {
            override fun run() {
                // TimerTask runs on a background thread, and post moves the label update to the UI
                // thread.
                post {
                    // The first tick runs at once (delay 0), then every 1000 ms, showing the
                    // current trueTime minus the start passed to attach.
                    findViewById<TextView>(R.id.text).text = (Date().trueTime - time).toDuration()
                }
            }
        }, 0, 1000)
    }

    private fun stopTimer() {
        // Cancelling stops future runs, but a tick that was already posted may still update the
        // label.
        timer?.cancel()
        timer = null
    }

    private fun checkPermission(granted: () -> Unit, denied: () -> Unit) {
        if (Settings.canDrawOverlays(appContext)) granted.invoke()
        else denied.invoke()
    }

}
