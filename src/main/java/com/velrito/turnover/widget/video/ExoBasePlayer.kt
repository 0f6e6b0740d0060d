/*
 * Wraps a SimpleExoPlayer so callers set a URI and drive playback through start, pause, seekTo and
 * stop. Assigning dataSource resets the player, picks a cached OkHttp source for http or https
 * addresses and a default source otherwise, and prepares a progressive media source from it. The
 * wrapper registers itself on the player and forwards state changes, errors, loading, seeks and
 * the first rendered frame to a single MediaPlayListener. A private flag records an explicit pause
 * apart from the player's own state, and one lazily built disk cache is shared by every instance.
 */
package com.velrito.turnover.widget.video

import android.content.Context
import android.net.Uri

import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.audio.AudioListener
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSourceFactory
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.RawResourceDataSource
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor
import com.google.android.exoplayer2.upstream.cache.SimpleCache
import com.google.android.exoplayer2.database.ExoDatabaseProvider
import com.google.android.exoplayer2.util.Util
import com.google.android.exoplayer2.video.VideoListener
import com.velrito.turnover.TurnoverApplication
import com.velrito.turnover.network.OkHttpFactory

import java.io.File
import java.util.Locale

import kotlin.properties.Delegates

class ExoBasePlayer(val context: Context) : Player.EventListener, AudioListener, VideoListener {
    private val TAG = "ExoBasePlayer"
    /**
     * True only from a pause() that took effect until the next start, stop, reset, release or new
     * data source; isPausing reads it to tell a user pause apart from an idle or ended player.
     */
    private var isPaused: Boolean = false
    val player: SimpleExoPlayer = ExoPlayerFactory.newSimpleInstance(context)
    var listener: MediaPlayListener? = null
    /**
     * Delegates.observable runs this block after the new value is stored, so getDataSourceFactory
     * already sees the new URI; the value must be non-null. playWhenReady is left as it was, so a
     * player that had been started begins the new media as soon as it is ready.
     */
    var dataSource: Uri? by Delegates.observable(null) { _, _, uri ->
        reset()
        val factory = getDataSourceFactory()
        // Constant-bitrate seeking lets seeks work in streams that carry no seek index, by
        // estimating the byte offset from the bitrate.
        val mediaSource = ProgressiveMediaSource.Factory(
            factory,
            DefaultExtractorsFactory().setConstantBitrateSeekingEnabled(true)
        )
            .createMediaSource(uri!!)
        player.prepare(
            mediaSource
        )
    }

    internal fun reset() {
        isPaused = false
        stop()
    }

    internal fun getDataSourceFactory(): DataSource.Factory {
        // Remote streams are read through the shared disk cache
        if (dataSource?.toString()?.toLowerCase(Locale.getDefault())?.startsWith("http") == true) {
            return CacheDataSourceFactory(
                cache,
                OkHttpDataSourceFactory(
                    OkHttpFactory.imageClient,
                    Util.getUserAgent(
                        context, Util.getUserAgent(
                            context,
                            context.applicationContext.applicationInfo.name
                        )
                    )
                )
            )
        }
        // DefaultDataSourceFactory reads local schemes such as file, asset, content and raw
        // resources itself.
        return DefaultDataSourceFactory(
            context,
            Util.getUserAgent(
                context, Util.getUserAgent(
                    context, Util.getUserAgent(
                        context,
                        context.applicationContext.applicationInfo.name
                    )
                )
            )
        )
    }

    init {
        // Registering this instance is what routes player callbacks into the overrides below and
        // on to listener; without it the MediaPlayListener would never be called.
        player.addListener(this)
        player.addVideoListener(this)
        player.addAudioListener(this)
    }

    val currentPosition: Long
        get() = player.currentPosition

    var volume: Float
        get() = player.volume
        set(value) {
            player.volume = value
        }

    val duration: Long
        get() = player.duration

    fun start() {
        isPaused = false
        player.playWhenReady = true
    }

    fun pause() {
        // A pause while idle, ended or already paused is ignored, so isPaused is never set for a
        // player that was not playing.
        if (isPlaying) {
            isPaused = true
            player.playWhenReady = false
        }
    }

    fun seekTo(position: Long) {
        player.seekTo(position)
    }

    /**
     * With reset true the player drops its media and position, so start alone has nothing to play
     * until dataSource is assigned again.
     */
    fun stop(reset: Boolean) {
        isPaused = false
        player.stop(reset)
    }

    fun stop() {
        stop(true)
    }

    val state: Int
        get() = player.playbackState

    val isPausing: Boolean
        get() = isPaused

    /**
     * Buffering and ready are the only other playback states, so this is true while media is
     * loaded, not finished and set to play, including while it is stalled buffering.
     */
    val isPlaying: Boolean
        get() = player.playbackState != Player.STATE_ENDED &&
                player.playbackState != Player.STATE_IDLE && player.playWhenReady

    fun release() {
        isPaused = false
        player.release()
    }

    override fun onSeekProcessed() {
        super.onSeekProcessed()
        listener?.onSeekProcessed()
    }

    override fun onPlayerError(error: ExoPlaybackException) {
        super.onPlayerError(error)
        // The listener receives the ExoPlaybackException as a plain Exception; the player itself
        // moves to the idle state after an error.
        listener?.onError(error)
    }

    override fun onLoadingChanged(isLoading: Boolean) {
        super.onLoadingChanged(isLoading)
        listener?.onLoadingChanged(isLoading)
    }

    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        super.onPlayerStateChanged(playWhenReady, playbackState)
        // This callback also fires when only playWhenReady changes, so onPrepared repeats on each
        // start or pause while ready and again after every buffering ends; the idle state is not
        // forwarded.
        when (playbackState) {
            Player.STATE_READY -> {
                listener?.onPrepared()
            }
            Player.STATE_BUFFERING -> listener?.onBuffering()
            Player.STATE_ENDED -> listener?.onCompletion()
        }
    }

    override fun onRenderedFirstFrame() {
        super.onRenderedFirstFrame()
        listener?.onRenderedFirstFrame()
    }

    /**
     * These listeners attach straight to the underlying player and receive every raw callback,
     * independent of the single MediaPlayListener.
     */
    fun addListener(listener: Player.EventListener) {
        player.addListener(listener)
    }

    fun addVideoListener(listener: VideoListener) {
        player.addVideoListener(listener)
    }

    companion object {
        /**
         * Opens the raw resource only to resolve its URI, and the finally block closes the source
         * even if reading the URI fails. The result can be assigned to dataSource and, not
         * starting with http, is read without the cache; an unopenable resId throws.
         */
        @Throws(RawResourceDataSource.RawResourceDataSourceException::class)
        fun getRawUri(context: Context, resId: Int): Uri {
            val rawResourceDataSource =
                RawResourceDataSource(context).apply {
                    open(
                        DataSpec(
                            RawResourceDataSource.buildRawResourceUri(resId)
                        )
                    )
                }
            try {
                return rawResourceDataSource.uri!!
            } finally {
                rawResourceDataSource.close()
            }
        }

        /**
         * Built on first remote playback and held in the companion so every player in the process
         * shares one instance, which SimpleCache requires for a given folder; NoOpCacheEvictor
         * removes nothing, so entries are never evicted by size.
         */
        private val cache: SimpleCache by lazy {
            SimpleCache(
                File(TurnoverApplication.appContext.getExternalCacheDir(), "exo_media_cache"),
                NoOpCacheEvictor(),
                ExoDatabaseProvider(TurnoverApplication.appContext)
            )
        }
    }
}
