/*
 * Shows an audio chat message as a waveform slider with a play button and a duration label, and
 * drives the shared AudioPlayer singleton. Callers must bind a MessageModel through setup or
 * setupDetail before anything else. Binding stores the statusChanged and progressChanged lambdas
 * as weak references on the message's callback holder, so playback state lives on the message and
 * the lambdas redraw the button and slider. startOrPause picks start, pause or resume from the
 * stored status. startPlay first asks MediaDownloader for a local file. The player then reports
 * back through the AudioPlayerListener methods, which write status and progress to the message
 * rather than to views.
 */
package com.velrito.turnover.widget.chat

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.velrito.turnover.R
import com.velrito.turnover.common.extension.dip
import com.velrito.turnover.common.extension.toast
import com.velrito.turnover.common.util.L
import com.velrito.turnover.common.util.audio.AudioPlayer
import com.velrito.turnover.manager.media.MediaDownloader
import com.velrito.turnover.model.message.MessageModel
import com.velrito.turnover.model.message.MessagePlayStatus
import com.velrito.turnover.widget.WaveSlider
import kotlinx.android.synthetic.main.widget_chat_audio_play.view.*
import java.lang.ref.WeakReference
import kotlin.random.Random

/**
 * @description 音频消息
 */
class ChatAudioPlayView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr), AudioPlayer.AudioPlayerListener {

    private var listener: OnCompleteListener? = null
    /**
     * Must be set by setup or setupDetail first; startOrPause, the listener methods and the slider
     * listener built in init all read it and would throw on an unbound view.
     */
    private lateinit var message: MessageModel
    // The message whose playback this view is listening to, which may differ from the bound one.
    private var playingMessage: MessageModel? = null

    fun setup(audioMessage: MessageModel, ignoreSource: Boolean = false) {
        message = audioMessage
        // Only weak references are kept, so the message does not keep this view alive. A view
        // rebound to the same message overwrites them with its own lambdas.
        message.callback.playStatusChanged = WeakReference(statusChanged)
        message.callback.playProgressChanged = WeakReference(progressChanged)

        // Runs after message is assigned because getWaveArray reads and caches heights on the
        // message's callback.
        val waveArray = getWaveArray(message.media.audio.duration)
        // source 0 is a sent message
        if (!ignoreSource && message.source == 0) {
            btn_play.setImageResource(R.drawable.chat_play_send_selector)
            slider.setupWaves(waveArray, Color.WHITE, Color.parseColor("#7f1F8DFF"))
            duration.setTextColor(Color.WHITE)
        } else {
            btn_play.setImageResource(R.drawable.chat_play_receive_selector)
            if (message.sessionType == 2) {
                slider.setupWaves(waveArray, Color.WHITE, ContextCompat.getColor(context, R.color.colorDarkFrame))
                duration.setTextColor(Color.WHITE)
            } else {
                slider.setupWaves(waveArray, ContextCompat.getColor(context, R.color.colorTitle), Color.parseColor("#ccffffff"))
                duration.setTextColor(ContextCompat.getColor(context, R.color.colorTitle))
            }
        }
        duration.text = getTime(message.media.audio.duration)

        // Restores the stored state on rebind. Only PLAY and PAUSE re-register this view as the
        // player's listener, so a recycled view takes over reports for the message that is still
        // active.
        when (message.callback.playStatus) {
            MessagePlayStatus.PLAY -> {
                AudioPlayer.INSTANCE.setListener(this)
                playingMessage = message
                btn_play.isSelected = true
                slider.setSlideEnabled(true)
            }
            MessagePlayStatus.PAUSE -> {
                AudioPlayer.INSTANCE.setListener(this)
                playingMessage = message
                btn_play.isSelected = false
                slider.setSlideEnabled(false)
            }
            else -> {
                btn_play.isSelected = false
                slider.setSlideEnabled(false)
            }
        }
        slider.setProgress(message.callback.playProgress)
    }

    /**
     * Same binding as setup, but always uses the sent-style button and fixed colours, with no
     * branch on source or sessionType.
     */
    fun setupDetail(audioMessage: MessageModel) {
        message = audioMessage
        message.callback.playStatusChanged = WeakReference(statusChanged)
        message.callback.playProgressChanged = WeakReference(progressChanged)

        val waveArray = getWaveArray(message.media.audio.duration)
        btn_play.setImageResource(R.drawable.chat_play_send_selector)
        slider.setupWaves(waveArray, Color.WHITE, Color.parseColor("#7f2D2F33"))
        duration.setTextColor(Color.WHITE)
        duration.text = getTime(message.media.audio.duration)

        when (message.callback.playStatus) {
            MessagePlayStatus.PLAY -> {
                AudioPlayer.INSTANCE.setListener(this)
                playingMessage = message
                btn_play.isSelected = true
                slider.setSlideEnabled(true)
            }
            MessagePlayStatus.PAUSE -> {
                AudioPlayer.INSTANCE.setListener(this)
                playingMessage = message
                btn_play.isSelected = false
                slider.setSlideEnabled(false)
            }
            else -> {
                btn_play.isSelected = false
                slider.setSlideEnabled(false)
            }
        }
        slider.setProgress(message.callback.playProgress)
    }

    fun setOnCompleteListener(listener: OnCompleteListener) {
        this.listener = listener
    }

    fun startOrPause() {
        // The weakly held lambdas may have been collected, so they are re-registered before the
        // status changes below.
        if (message.callback.playStatusChanged?.get() == null)
            message.callback.playStatusChanged = WeakReference(statusChanged)
        if (message.callback.playProgressChanged?.get() == null)
            message.callback.playProgressChanged = WeakReference(progressChanged)

        when (message.callback.playStatus) {
            MessagePlayStatus.PAUSE -> resumePlay()
            MessagePlayStatus.PLAY -> pausePlay()
            else -> startPlay()
        }
    }

    /**
     * prepared is told the outcome before the player starts. On failure the status stays unchanged
     * and only a download-failure toast is shown.
     */
    fun startPlay(prepared: ((result: Boolean) -> Unit)? = null) {
        MediaDownloader.INSTANCE.prepareMessage(message) { result, filePath ->
            if (result && filePath != null) {
                prepared?.invoke(true)
                AudioPlayer.INSTANCE.start(this@ChatAudioPlayView, filePath, message.id)
                playingMessage = message
                message.callback.playStatus = MessagePlayStatus.PLAY
            } else {
                prepared?.invoke(false)
                context.toast("音频文件下载失败")
            }
        }
    }

    private fun pausePlay() {
        AudioPlayer.INSTANCE.pause()
        message.callback.playStatus = MessagePlayStatus.PAUSE
    }

    private fun resumePlay() {
        AudioPlayer.INSTANCE.resume()
        message.callback.playStatus = MessagePlayStatus.PLAY
    }

    /**
     * Bar count grows with duration: 13 s gives 2 + 13 = 15 bars, 20 s gives 18 + 4 / 2 = 20 bars.
     * 40 to 59 s match no branch and keep 27. Heights are cached on the message at the first call,
     * so later calls return the stored list whatever the duration.
     */
    private fun getWaveArray(seconds: Int): MutableList<Float> {
        var count = 27
        when {
            seconds <= 2 -> count = 5
            seconds <= 12 -> count = 3 + seconds
            seconds <= 16 -> count = 2 + seconds
            seconds <= 24 -> count = 18 + (seconds - 16) / 2
            seconds <= 27 -> count = 23
            seconds <= 30 -> count = 24
            seconds <= 34 -> count = 25
            seconds <= 39 -> count = 26
            seconds >= 60 -> count = 28
        }
        if (message.callback.waveHeights == null) {
            message.callback.waveHeights = ArrayList<Float>().apply {
                for (i in 0 until count) {
                    add(this@ChatAudioPlayView.random())
                }
            }
        }
        return message.callback.waveHeights!!
    }

    private fun random(): Float {
        // Each bar height is a random integer from dip(6) inclusive to dip(16) exclusive.
        return Random.nextInt(dip(6), dip(16)).toFloat()
    }

    /**
     * Minutes and seconds only above 60, with no zero padding: 65 gives "1′5″", while exactly 60
     * gives "60″".
     */
    private fun getTime(seconds: Int): String {
        val m = seconds / 60
        val s = seconds - m * 60
        return if (seconds > 60) {
            "$m′$s″"
        } else {
            "$seconds″"
        }
    }

    /**
     * Passes only when the player's tag equals this message's id, which startPlay passes as the
     * tag.
     */
    private fun checkCallback(): Boolean {
        return AudioPlayer.INSTANCE.tag == message.id
    }

    /**
     * The slider is draggable only while playing; any other status deselects the button and locks
     * the slider.
     */
    private val statusChanged: (MessagePlayStatus) -> Unit = { status ->
        btn_play.isSelected = status == MessagePlayStatus.PLAY
        slider.setSlideEnabled(status == MessagePlayStatus.PLAY)
    }

    private val progressChanged: (Float) -> Unit = { progress ->
        slider.setProgress(progress)
    }

    override fun prepared() {

    }

    /**
     * Resets the message that was started or restored here, falling back to the bound one when
     * none was recorded.
     */
    override fun stop() {
        L.d(TAG, "stop")
        val playing = playingMessage ?: message
        playing.callback.playStatus = MessagePlayStatus.STOP
        playing.callback.playProgress = 0f
    }

    /**
     * Detaches from the player and clears playingMessage before resetting status and progress. The
     * owner's onComplete then runs 500 ms later on this view's handler.
     */
    override fun completion() {
        L.d(TAG, "completion")
        AudioPlayer.INSTANCE.setListener(null)
        val playing = playingMessage ?: message
        playingMessage = null
        playing.callback.playStatus = MessagePlayStatus.STOP
        playing.callback.playProgress = 0f
        listener?.also { l ->
            postDelayed({
                l.onComplete()
            }, 500)
        }
    }

    /**
     * Stores the fraction played, for example 3000 / 12000 = 0.25, and only when the player's tag
     * matches the bound message.
     */
    override fun progress(progress: Int, duration: Int) {
        if (checkCallback()) {
            message.callback.playProgress = progress / duration.toFloat()
        }
    }

    init {
        View.inflate(context, R.layout.widget_chat_audio_play, this)
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        // The slider listener reads the bound message's duration, so it acts on whatever message
        // is currently bound.
        slider.setWaveSlideListener(object : WaveSlider.WaveSlideListener {
            override fun onSlideStart() {
                // Playback is paused while dragging, without changing the stored status.
                AudioPlayer.INSTANCE.pause()
            }

            override fun onSlideStop(progress: Float) {
                AudioPlayer.INSTANCE.resume()
                // Converts the slider fraction to milliseconds: a 12 s clip dropped at 0.5 seeks
                // to 6000 ms.
                AudioPlayer.INSTANCE.seekTo((message.media.audio.duration * 1000 * progress).toInt())
            }

            override fun onClick() {
                // A tap on the slider goes through pausePlay, so the stored status becomes PAUSE
                // as well.
                pausePlay()
            }
        })
    }

    /**
     * Invoked only from completion, after the delay.
     */
    interface OnCompleteListener {
        fun onComplete()
    }

    companion object {
        private const val TAG = "ChatAudioPlayView"
    }
}
