/*
 * Pairs an id with a banned map from String keys to Long values.
 */
package com.velrito.turnover.network.http.request

data class UpdateInterestBannedParameter(var id: String, var banned: Map<String, Long>)
