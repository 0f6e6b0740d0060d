/*
 * folderPath resolves this account's directory through getAccountDir, keyed by phone, and sync
 * copies server-side state onto an existing model.
 */
package com.velrito.turnover.model.account

import com.velrito.turnover.common.extension.appContext
import com.velrito.turnover.common.extension.getAccountDir

val AccountModel.folderPath : String
    get() = appContext.getAccountDir(phone).absolutePath

/**
 * phone, dbId, createdTime and token are left as they were; info is assigned by reference, not
 * copied.
 */
fun AccountModel.sync(info: AccountModel) {
    this.type = info.type
    this.status = info.status
    this.searchMe = info.searchMe
    this.info = info.info
    this.loginTime = info.loginTime
}
