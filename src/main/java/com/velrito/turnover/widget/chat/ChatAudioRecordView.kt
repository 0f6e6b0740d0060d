/*
 * A press-to-record voice message overlay. onStartRecord shows it and starts AudioRecorder, the
 * frame animation and a once-per-second Timer. onCancelRecord or onFinishRecord hide it and stop
 * recording, then either delete the file or send it through messageManager. The recording flag
 * guards start and stop, so repeated calls do nothing. startTime is shared by the timer tick and
 * onFinishRecord to measure elapsed time, and ticks post back to the UI thread to update the label
 * and auto-finish once maxSeconds is passed.
 */
package com.velrito.turnover.widget.chat

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.util.AttributeSet
import android.view.View

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.velrito.turnover.R
import com.velrito.turnover.common.extension.toast
import com.velrito.turnover.common.util.audio.AudioRecorder
import com.velrito.turnover.manager.account.messageManager
import com.velrito.turnover.manager.chat.ChatType
import com.velrito.turnover.manager.media.MediaFactory
import com.velrito.turnover.model.SessionModel

import kotlinx.android.synthetic.main.widget_chat_audio_record.view.*

import java.io.File
import java.util.Timer
import java.util.TimerTask

class ChatAudioRecordView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : ConstraintLayout(context, attrs, defStyle) {

    /**
     * Cap in seconds, reset on every onStartRecord: 10 for ChatType.STRANGER sessions, 60
     * otherwise.
     */
    private var maxSeconds = 60
    private var session: SessionModel? = null
    /**
     * Wall-clock milliseconds when the current take began, read by both the timer tick and
     * onFinishRecord.
     */
    private var startTime: Long = 0
    /**
     * True only between startRecord and stopRecord, so AudioRecorder is started and stopped once
     * per take however often the public methods are called.
     */
    private var recording = false

    init {
        View.inflate(context, R.layout.widget_chat_audio_record, this)
        isClickable = true
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Cancelling on detach stops the recorder and timer and deletes any partial file once the
        // view leaves the window.
        onCancelRecord()
    }

    fun setDarkTheme(isDarkTheme: Boolean) {
        if (isDarkTheme) {
            record_layout.setBackgroundColor(Color.parseColor("#E6FFFFFF"))
            record_image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.frame_anim_audio_record_dark))
            record_duration.setTextColor(ContextCompat.getColor(context, R.color.colorTitle))
            record_tips.setTextColor(ContextCompat.getColor(context, R.color.colorSubtitle))

        } else {
            record_layout.setBackgroundColor(Color.parseColor("#CC000000"))
            record_image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.frame_anim_audio_record))
            record_duration.setTextColor(Color.WHITE)
            record_tips.setTextColor(Color.parseColor("#CCFFFFFF"))
        }
    }


    fun onStartRecord(session: SessionModel) {
        this.session = session
        maxSeconds = if (session.type == ChatType.STRANGER) {
            10
        } else {
            60
        }
        visibility = View.VISIBLE
        // The counter label is reset only when no take is running, so a repeated start call does
        // not zero the visible seconds mid-take.
        if (!recording) {
            record_duration.text = "已录制0秒"
        }
        record_tips.text = "上滑取消"
        startRecord()
    }

    fun onPrepareCancelRecord() {
        record_tips.text = "松开取消发送"
    }

    fun onCancelRecord() {
        visibility = View.GONE
        // stopRecord returns null when nothing was recording, so the delete below is skipped.
        val file = stopRecord()
        file?.delete()
    }

    fun onFinishRecord() {
        visibility = View.GONE
        val file = stopRecord()
        file?.run {
            // Measured up to now, after the recorder stopped; e.g. startTime 10000 and now 10800
            // gives 800, under 1000, so the file is deleted and a too-short toast shown.
            val audioDuration = System.currentTimeMillis() - startTime
            if (audioDuration < 1000) {
                this.delete()
                context.toast("录音时间太短")
            } else {
                if (session != null) {
                    val audioMedia = MediaFactory.createForAudio(this, null, audioDuration)
                    // session is a mutable property, so it is copied into a non-null local before
                    // sending.
                    val session = session!!
                    messageManager.send(listOf(audioMedia), session)
                }
            }
        }
    }


    private fun startRecord() {
        if (!recording) {
            (record_image.drawable as? AnimationDrawable)?.start()
            AudioRecorder.startRecord()
            startTime = System.currentTimeMillis()
            startTimer()
            recording = true
        }
    }

    private fun stopRecord(): File? {
        var file: File? = null
        if (recording) {
            (record_image.drawable as? AnimationDrawable)?.stop()
            file = AudioRecorder.stopRecord()
            stopTimer()
            recording = false
        }
        return file
    }

    private var timer: Timer? = null
    private fun startTimer() {
        try {
            stopTimer()
            timer = Timer()
            // First tick after 1000 ms, then every 1000 ms on the Timer's own thread; post moves
            // the view work onto the UI thread.
            timer?.schedule(object : TimerTask() {
                override fun run() {
                    val duration = System.currentTimeMillis() - startTime
                    // Integer division truncates, so 2500 ms shows as 2 seconds.
                    val seconds = duration / 1000
                    post {
                        record_duration.text = "已录制${seconds}秒"
                        // Strictly greater: with maxSeconds 10 the take ends on the first tick
                        // where elapsed time passes 10000 ms.
                        if (duration > maxSeconds * 1000) {
                            // onFinishRecord calls stopTimer through stopRecord, which ends the
                            // repeating task.
                            onFinishRecord()
                            context.toast("录音不能超过${maxSeconds}秒")
                        }
                    }
                }
            }, 1000L, 1000L)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    private fun stopTimer() {
        timer?.cancel()
        timer = null
    }

    companion object {
        private const val MIN_RECORD_SECONDS = 1
    }
}
