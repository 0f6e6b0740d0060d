/*
 * Derives a session's folder under the current account's folder, such as
 * "<account>/Session/bob$alice$0", falling back to "/error" when there is no account.
 */
@file:JvmName("SessionModelKt")

package com.velrito.turnover.model

import com.velrito.turnover.manager.account.accountManager
import com.velrito.turnover.model.account.folderPath

val SessionModel.folderPath: String
    get() {
        val account = accountManager.currentAccount
        val path = account?.folderPath ?: "/error"
        return "$path/Session/$id"
    }
