/*
 * Request body wrapping an AccountInfo under the field name info.
 */
package com.velrito.turnover.network.http.request

import com.velrito.turnover.model.account.AccountInfo

data class UpdateAccountInfoParameter(var info: AccountInfo)
