/*
 * Plays one audio URI at a time through a shared ExoBasePlayer and reports its progress to a
 * single listener. start() first stops whatever was playing, then sets the new listener and
 * source, starts playback and begins a 40 ms progress ticker. The ticker's subscription lives in
 * an observable delegate, so writing null to it (in pause, stop and onCompletion) disposes it. The
 * player's prepared and completion callbacks go to the current listener. The speaker and receiver
 * methods change the process-wide AudioManager mode and volume, pausing playback around the switch
 * when something is playing.
 */
package com.velrito.turnover.common.util.audio

import android.content.Context
import android.media.AudioManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.velrito.turnover.common.extension.appContext
import com.velrito.turnover.widget.video.ExoBasePlayer
import com.velrito.turnover.widget.video.MediaPlayListener
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import kotlin.properties.Delegates

class AudioPlayer : MediaPlayListener {

    private object Singleton {
        val value: AudioPlayer = AudioPlayer()
    }

    companion object {
        val INSTANCE: AudioPlayer = Singleton.value
    }

    /**
     * start() has an empty default body, so implementers may skip it; the other four must be
     * implemented.
     */
    interface AudioPlayerListener {
        fun start() {}
        fun prepared()
        fun progress(progress: Int, duration: Int)
        fun completion()
        fun stop()
    }

    /**
     * Caller's token from the last start(); stop() does not clear it.
     */
    var tag: Any? = null
        private set
    var isPausing = false
        private set

    private var audioPlayerListener : AudioPlayerListener? = null
    /**
     * Built with the application context; init registers this object as its listener so the
     * player's callbacks arrive here.
     */
    private var player = ExoBasePlayer(appContext)
    val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    // Replacing the subscription disposes the previous one
    private var disposable: Disposable? by Delegates.observable<Disposable?>(null){
        _, oldValue, _ ->
        oldValue?.dispose()
    }

    init {
        player.listener = this
    }

    /**
     * The null check keeps it to one ticker, so calling resume() while one is already running does
     * not add a second. Ticks are produced on the computation scheduler but delivered on the main
     * thread, so progress() always runs there, about 25 times a second.
     */
    private fun startTimer() {
        if (disposable == null) {
            disposable = Observable.interval(40, TimeUnit.MILLISECONDS)
                    .subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe {
                        audioPlayerListener?.progress(getCurrentProgress(), getDuration())
                    }
        }
    }

    @Synchronized
    fun start(listener: AudioPlayerListener, currentAudio: String,tag: Any? = null) {
        // Stopping first sends stop() to the previous listener before the new one is stored. If
        // the same listener is passed again, it receives stop() and then start().
        stop()
        audioPlayerListener = listener
        player.dataSource = Uri.parse(currentAudio)
        player.start()
        listener.start()
        this.tag = tag
        isPausing = false
        startTimer()
    }

    /**
     * Replaces the listener without calling stop() on the old one; the ticker keeps running, and
     * passing null silences all callbacks.
     */
    fun setListener(listener: AudioPlayerListener?) {
        audioPlayerListener = listener
    }

    /**
     * Read live from AudioManager on every access, so a mode change made elsewhere shows up here.
     */
    val mode: Int
        get() = audioManager.mode

    @Synchronized
    fun pause() {
        player.pause()
        isPausing = true
        // Assigning null disposes the ticker through the delegate, so progress updates stop until
        // resume().
        disposable = null
    }

    @Synchronized
    fun resume() {
        player.start()
        isPausing = false
        startTimer()
    }

    @Synchronized
    fun getCurrentProgress(): Int {
        return player.currentPosition.toInt()
    }

    @Synchronized
    fun getDuration(): Int {
        return player.duration.toInt()
    }

    @Synchronized
    fun seekTo(msec: Int) {
        player.seekTo(msec.toLong())
    }

    @Synchronized
    fun stop() {
        // The listener is told to stop and is then cleared, so later callbacks such as
        // onCompletion do not reach it.
        player.stop()
        audioPlayerListener?.stop()
        audioPlayerListener = null
        disposable = null
    }

    @Synchronized
    private fun changeToSpeaker(saveStatus: Boolean = true) {
        try {
            // Speaker routing uses MODE_NORMAL with speakerphone on and the voice-call stream at
            // maximum volume. Any exception is only printed.
            audioManager.mode = AudioManager.MODE_NORMAL
            audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL)
            if (!audioManager.isSpeakerphoneOn) {
                audioManager.isSpeakerphoneOn = true
            }
            audioManager.setStreamVolume(
                    AudioManager.STREAM_VOICE_CALL,
                    audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL),
                    AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @Synchronized
    private fun changeToHeadset() {
        audioManager.isSpeakerphoneOn = false
    }

    @Synchronized
    private fun changeToReceiver(saveStatus: Boolean = true) {
        // Receiver routing turns speakerphone off, enters MODE_IN_COMMUNICATION and sets the music
        // stream to maximum volume.
        audioManager.isSpeakerphoneOn = false
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE)
    }

    @Synchronized
    fun changeToSpeakerMode(saveStatus: Boolean = true) {
        // While playing, playback is paused around the routing change and restarted straight away,
        // unlike the delayed restart in receiver mode.
        if (player.isPlaying) {
            player.pause()
            isPausing = true
            changeToSpeaker(saveStatus)
            player.start()
            isPausing = false
        } else {
            changeToSpeaker(saveStatus)
        }
    }

    fun isPlaying(): Boolean = player.isPlaying

    @Synchronized
    fun changeToReceiverMode(saveStatus: Boolean = true) {
        if (player.isPlaying) {
            player.pause()
            isPausing = true
            changeToReceiver(saveStatus)
            val runnable = Runnable {
                // resume unless paused meanwhile or the player is idle (1) or ended (4)
                if (!isPausing && player.state != 1 && player.state != 4)
                    player.start()
            }
            // Restart waits 1600 ms after entering MODE_IN_COMMUNICATION. isPausing is already
            // false during that wait, and the runnable rechecks isPausing and state so a pause or
            // stop in between is not undone.
            Handler(Looper.getMainLooper()).postDelayed(runnable, 1600)
            isPausing = false
        } else {
            changeToReceiver(saveStatus)
        }
    }

    /**
     * Both checks compare the live mode, so in any other mode, such as MODE_IN_CALL,
     * isReceiverMode and isSpeakerMode both return false.
     */
    fun isReceiverMode(): Boolean {
        return (mode == AudioManager.MODE_IN_COMMUNICATION)
    }

    fun isSpeakerMode(): Boolean {
        return (mode == AudioManager.MODE_NORMAL)
    }

    override fun onBuffering() {
        super.onBuffering()
    }



    override fun onLoadingChanged(isLoading: Boolean) {
        super.onLoadingChanged(isLoading)
    }

    override fun onPrepared() {
        super.onPrepared()
        audioPlayerListener?.prepared()
    }

    override fun onRenderedFirstFrame() {
        super.onRenderedFirstFrame()
    }

    /**
     * The listener stays set and isPausing is unchanged; only the ticker is cancelled.
     */
    override fun onCompletion() {
        super.onCompletion()
        audioPlayerListener?.completion()
        disposable = null
    }

    override fun onError(e: Exception) {
        super.onError(e)
    }



    override fun onSeekProcessed() {
        super.onSeekProcessed()
    }

}
