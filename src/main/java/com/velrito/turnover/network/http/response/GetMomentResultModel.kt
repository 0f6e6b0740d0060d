/*
 * Carries one moment plus an account list; either may be absent and null.
 */
package com.velrito.turnover.network.http.response

import com.velrito.turnover.model.FriendModel
import com.velrito.turnover.model.moment.MomentModel

data class GetMomentResultModel(var moment: MomentModel? = null, var accountList: List<FriendModel>? = null)
