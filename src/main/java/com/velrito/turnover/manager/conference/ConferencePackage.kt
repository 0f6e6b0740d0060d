/*
 * A message carrying a PackageType code and a conference, which Gson reads from the "conferencing"
 * key.
 */
package com.velrito.turnover.manager.conference

import com.google.gson.annotations.SerializedName

class ConferencePackage(
    val type: Int,
    @SerializedName("conferencing")
    val conference: ConferenceModel
) {
    object PackageType {
        const val INVITE = 0
        const val END = 1
        const val UPDATE = 2
    }

    /**
     * The no-argument form gives type INVITE with an empty model.
     */
    constructor() : this(0, ConferenceModel())
}
