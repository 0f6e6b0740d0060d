/*
 * Pairs a required id with a required InterestMemberInfo, both reassignable after construction.
 */
package com.velrito.turnover.network.http.request

import com.velrito.turnover.model.interest.InterestMemberInfo

data class UpdateMyInterestInfoParameter(
    var id: String,
    var info: InterestMemberInfo
)
