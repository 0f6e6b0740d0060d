/*
 * Ranks link quality from DISCONNECT up to EXCELLENT; quality() never reads its receiver, so any
 * constant can compute it.
 */
package com.velrito.turnover.manager.conference.mrtc

enum class MRTCNetworkQuality {
    UNKNOWN,
    DISCONNECT,
    VERY_BAD,
    BAD,
    POOR,
    GOOD,
    EXCELLENT;

    // Rates the link by its packet loss ratio.
    fun quality(received:Int,lost:Int):MRTCNetworkQuality{
        // Returns UNKNOWN even when lost is nonzero.
        if (received == 0) {
            return UNKNOWN
        }
        if (lost == 0){
            return EXCELLENT
        }
        // For example, received 98 and lost 2 give 0.02, which returns GOOD.
        val value = lost.toFloat() / (received+lost).toFloat()
        if (value <= 0.01){
            return EXCELLENT
        }
        if (value <= 0.03){
            return GOOD
        }
        if (value <= 0.07){
            return POOR
        }
        if (value <= 0.1){
            return BAD
        }
        return VERY_BAD
    }
}
