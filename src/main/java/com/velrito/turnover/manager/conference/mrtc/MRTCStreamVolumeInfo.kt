/*
 * Stores audio levels parsed from strings and scaled by 1/2000, with unparsable text read as 0.
 */
package com.velrito.turnover.manager.conference.mrtc

class MRTCStreamVolumeInfo {
    var inputLevel: Float = 0F
    var outputLevel: Float = 0F

    val isSpeaking:Boolean
    get() {
        // A raw output level above 600 counts as speaking; for example, 700 becomes 0.35.
        return outputLevel > 0.3
    }

    fun setInputLevel(level: String) {
        inputLevel = (level.toIntOrNull() ?: 0).toFloat() / 2000
    }

    fun setOutputLevel(level: String) {
        outputLevel = (level.toIntOrNull() ?: 0).toFloat() / 2000
    }

}
