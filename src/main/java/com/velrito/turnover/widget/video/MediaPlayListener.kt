/*
 * Playback callbacks from ExoBasePlayer, each a no-op by default, so implementers override only
 * what they need.
 */
package com.velrito.turnover.widget.video

interface MediaPlayListener {
    fun onError(error: Exception) {}

    fun onLoadingChanged(isLoading: Boolean) {}

    fun onBuffering() {}

    fun onCompletion() {}

    fun onPrepared() {}

    fun onSeekProcessed() {}

    fun onRenderedFirstFrame() {}
}
