/*
 * Data holder wrapping one ConferenceModel, compared and copied by value.
 */
package com.velrito.turnover.manager.conference

data class ConferenceIncomingModel(val conference :ConferenceModel)
