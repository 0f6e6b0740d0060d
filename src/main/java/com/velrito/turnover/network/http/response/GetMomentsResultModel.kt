/*
 * Carries a list of moments plus an account list; either may be null.
 */
package com.velrito.turnover.network.http.response

import com.velrito.turnover.model.FriendModel
import com.velrito.turnover.model.moment.MomentModel

data class GetMomentsResultModel(var momentList: List<MomentModel>? = null, var accountList: List<FriendModel>? = null)
