/*
 * Turns a press-and-hold touch gesture into voice-recording states, reported through two optional
 * callbacks. A press starts recording. Sliding up then switches between recording and
 * ready-to-cancel, reporting only when the state changes. Release or cancel ends with CANCEL or
 * SEND on onRecordVoice, and gestureCallback gets CANCEL on every release.
 */
package com.velrito.turnover.widget.chat

import android.view.MotionEvent
import android.view.View
import kotlin.math.abs

class AudioRecordTouchListener(var onRecordVoice: ((which:Int) -> Unit)?, var gestureCallback: ((which: Int) -> Unit)? = null) :
        View.OnTouchListener{

    companion object {
        const val RECORDING = 0
        const val READY_TO_CANCEL = 1
        const val CANCEL = 2
        const val SEND = 3
    }

    private var isRecording = false
    private var downX = 0f
    private var downY = 0f
    /**
     * True while the finger is above the cancel threshold, so moves report only transitions and
     * not every small step.
     */
    private var isLower = true
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        when(event?.action) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
                onRecordVoice?.invoke(RECORDING)
                isRecording = true
                gestureCallback?.invoke(RECORDING)
            }
            MotionEvent.ACTION_MOVE -> {
                if (isRecording) {
                    val yOffset = event.y - downY
                    // Sliding up at least 100px (within 300px sideways) readies a cancel
                    if ((abs(event.x - downX) < 300f) && yOffset < 0) {
                        if (yOffset <= -100) {
                            if (isLower) {
                                isLower = false
                                onRecordVoice?.invoke(READY_TO_CANCEL)
                                gestureCallback?.invoke(READY_TO_CANCEL)
                            }
                        }else {
                            if (!isLower) {
                                isLower = true
                                onRecordVoice?.invoke(RECORDING)
                                gestureCallback?.invoke(RECORDING)
                            }
                        }
                    }
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (isRecording) {
                    // Only the vertical offset counts here; a release 150px up and 400px sideways
                    // still gives CANCEL.
                    if (event.y - downY <= -100f) {
                        onRecordVoice?.invoke(CANCEL)
                    }else {
                        onRecordVoice?.invoke(SEND)
                    }
                    isRecording = false
                }
                downX = 0f
                downY = 0f
                // Runs even after SEND, or when no recording was active.
                gestureCallback?.invoke(CANCEL)
            }
        }
        // Returning true consumes every event, so the view keeps getting this gesture's moves and
        // release.
        return true
    }
}
