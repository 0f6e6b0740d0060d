/*
 * Opens the MMKV store named by the current account's phone, or by "error" when neither is
 * available.
 */
package com.velrito.turnover.widget

import com.velrito.turnover.manager.account.accountManager
import com.tencent.mmkv.MMKV

internal object MessagePopupMmkv : () -> MMKV {
    override fun invoke(): MMKV {
        val account = accountManager.currentAccount
        val accountId = account?.phone ?: "error"
        return MMKV.mmkvWithID(accountId)
    }
}
