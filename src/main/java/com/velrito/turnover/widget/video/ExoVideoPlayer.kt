/*
 * Hosts an ExoBasePlayer inside a ConstraintLayout that inflates a PlayerView and attaches the
 * wrapped SimpleExoPlayer to it. Playback calls, properties and the MediaPlayListener are
 * forwarded to that wrapper. The view intercepts every touch, so its children never receive one.
 */
package com.velrito.turnover.widget.video

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent

import androidx.constraintlayout.widget.ConstraintLayout

import com.google.android.exoplayer2.ui.PlayerView
import com.velrito.turnover.R

import kotlin.properties.Delegates

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

class ExoVideoPlayer(context: Context?, attrs: AttributeSet?) : ConstraintLayout(context!!, attrs),
    CoroutineScope by MainScope() {
    /**
     * Built on the application context, so the player never references the context this view was
     * inflated with.
     */
    private val player = ExoBasePlayer(context!!.applicationContext)

    /**
     * Each assignment is copied onto the wrapper, which is where the callbacks are actually
     * delivered.
     */
    var listener: MediaPlayListener? by Delegates.observable(null) { _, _, mediaPlayListener ->
        player.listener = mediaPlayListener
    }
    var dataSource: Uri?
        get() = player.dataSource
        set(value) {
            player.dataSource = value
        }

    init {
        LayoutInflater.from(context)
            .inflate(R.layout.stream_video_view, this, true)
        val view = findViewById<PlayerView>(R.id.player_view)
        // Only after this does the PlayerView render the wrapped player's video.
        view.player = player.player
    }

    val isPausing: Boolean
        get() = player.isPausing

    val currentPosition: Long
        get() = player.currentPosition

    var volume: Float
        get() = player.volume
        set(value) {
            player.volume = value
        }

    val duration: Long
        get() = player.duration

    /**
     * Returning true sends every touch to this view's own onTouchEvent, so the PlayerView and its
     * controls get none.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return true
    }

    fun start() {
        player.start()
    }

    fun pause() {
        player.pause()
    }

    fun seekTo(position: Long) {
        player.seekTo(position)
    }

    private fun stop(reset: Boolean) {
        player.stop(reset)
    }

    fun stop() {
        stop(true)
    }

    val state: Int
        get() = player.state

    val isPlaying: Boolean
        get() = player.isPlaying

    fun release() {
        player.release()
    }
}
