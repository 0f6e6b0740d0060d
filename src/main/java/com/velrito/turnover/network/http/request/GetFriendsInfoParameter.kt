/*
 * Pairs a list of query strings with an integer filter value.
 */
package com.velrito.turnover.network.http.request

data class GetFriendsInfoParameter(var queryList: List<String>,
                                   var filter: Int) {
}
