/*
 * Playback states for a message's media: stopped, playing or paused.
 */
package com.velrito.turnover.model.message

enum class MessagePlayStatus {
    STOP,
    PLAY,
    PAUSE,
}
