/*
 * Parses received and lost video packet counts from strings, treating unparsable text as 0, and
 * stores the derived quality rank.
 */
package com.velrito.turnover.manager.conference.mrtc

class MRTCStreamPacketInfo {
    var videoReceived = 0
    var videoLost = 0
    var quality: MRTCNetworkQuality = MRTCNetworkQuality.UNKNOWN

    fun setVideo(received: String, lost: String) {
        videoReceived = received.toIntOrNull() ?: 0
        videoLost = lost.toIntOrNull() ?: 0
        quality = MRTCNetworkQuality.UNKNOWN.quality(videoReceived, videoLost)
    }

}
