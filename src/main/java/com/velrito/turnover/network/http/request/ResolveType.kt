/*
 * Integer action codes shared by the invite and join request bodies.
 */
package com.velrito.turnover.network.http.request

object ResolveType {
    const val REFUSE: Int = 1 //拒绝
    const val ALLOW: Int = 2 //同意
}
