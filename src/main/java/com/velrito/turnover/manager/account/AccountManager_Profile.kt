/*
 * Extension functions on AccountManager that change the signed-in account's profile, search flag
 * and visible list, either by calling ApiHelper first and applying the change only on success, or
 * by applying it locally. A local apply writes to db, pushes a FriendModel of the account to
 * currentFriendManager and posts event_current_account_info_changed on EventBus. Completion
 * callbacks run on DispatchQueue.main, early failures included.
 */
package com.velrito.turnover.manager.account

import com.velrito.turnover.common.Event
import com.velrito.turnover.common.util.DispatchQueue
import com.velrito.turnover.manager.refresh.RefreshAction
import com.velrito.turnover.model.FriendModel
import com.velrito.turnover.model.account.AccountInfo
import com.velrito.turnover.model.account.StudentInfo
import com.velrito.turnover.model.account.sync
import com.velrito.turnover.network.http.ApiHelper
import com.velrito.turnover.network.http.ApiResult
import com.velrito.turnover.network.http.getAccountInfo
import com.velrito.turnover.network.http.updateAccountInfo
import com.velrito.turnover.network.http.updateSearchMe
import org.greenrobot.eventbus.EventBus

/**
 * The account's phone serves as its id, so a mismatched info.id fails before any request. On
 * ApiResult.SUCCESSFUL the private overload applies info and refreshCenter sends an UPDATE for
 * that id, both on the main queue before completion runs.
 */
fun AccountManager.updateAccount(info: AccountInfo, completion: (Boolean, String?) -> Unit) {
    val aCurrentAccount = currentAccount
    if (aCurrentAccount == null) {
        DispatchQueue.main.post { completion(false, "当前账户无效") }
        return
    }
    if (info.id != aCurrentAccount.phone) {
        DispatchQueue.main.post { completion(false, "用户信息无效") }
        return
    }
    ApiHelper.INSTANCE.updateAccountInfo(info) { res, error ->
        val success = res == ApiResult.SUCCESSFUL
        DispatchQueue.main.post {
            if (success) {
                updateAccount(info)
                refreshCenter.sendRefreshForUser(info.id, RefreshAction.UPDATE)
            }
            completion(success, error?.description())
        }
    }
}

/**
 * Checks the phone again because the current account may have changed while a request was in
 * flight; the whole info object is replaced, not merged.
 */
private fun AccountManager.updateAccount(info: AccountInfo) {
    val aCurrentAccount = currentAccount
    if (aCurrentAccount != null && aCurrentAccount.phone == info.id) {
        aCurrentAccount.info = info
        db.updateAccount(aCurrentAccount.phone, aCurrentAccount.info)
        val temp = FriendModel(aCurrentAccount)
        currentFriendManager?.updateFriendsInfo(listOf(temp))
        EventBus.getDefault().post(Event("event_current_account_info_changed"))
    }
}

/**
 * Appends without a server call or duplicate check, creating the list if it is null.
 */
fun AccountManager.updateAccount(student: StudentInfo) {
    val aCurrentAccount = currentAccount
    if (aCurrentAccount != null) {
        if (aCurrentAccount.info.students == null) {
            aCurrentAccount.info.students = arrayListOf()
        }
        aCurrentAccount.info.students?.add(student)
        db.updateAccount(aCurrentAccount.phone, aCurrentAccount.info)
        val temp = FriendModel(aCurrentAccount)
        currentFriendManager?.updateFriendsInfo(listOf(temp))
        EventBus.getDefault().post(Event("event_current_account_info_changed"))
    }
}

/**
 * Unlike updateAccount, the flag and db change on the callback's thread; only completion moves to
 * the main queue.
 */
fun AccountManager.updateSearchMe(searchMe: Boolean, completion: (Boolean, String?) -> Unit) {
    val aCurrentAccount = currentAccount
    if (aCurrentAccount == null) {
        DispatchQueue.main.post { completion(false, "当前账户无效") }
        return
    }
    ApiHelper.INSTANCE.updateSearchMe(searchMe) { res, error ->
        val success = res == ApiResult.SUCCESSFUL
        if (success) {
            aCurrentAccount.searchMe = searchMe
            db.updateAccount(aCurrentAccount.phone, searchMe)
        }
        DispatchQueue.main.post {
            completion(success, error)
        }
    }
}

/**
 * Completion gets the raw ApiResult even when no model came back; without a current account no
 * request is made.
 */
fun AccountManager.updateMyInfo(completion: (ApiResult) -> Unit) {
    val aCurrentAccount = currentAccount
    if (aCurrentAccount != null) {
        ApiHelper.INSTANCE.getAccountInfo { res, accountModel ->
            DispatchQueue.main.post {
                if (accountModel != null) {
                    aCurrentAccount.sync(accountModel)
                    db.insertOrReplace(aCurrentAccount)
                    EventBus.getDefault().post(Event("event_current_account_info_changed"))
                }
                completion(res)
            }
        }
    }
}

/**
 * Edits a copy of the list: visible=true removes then re-adds each friend id at the end, so no
 * duplicates; otherwise each is removed. Example: [a, b] with friends [a, c] gives [b, a, c] when
 * visible, [b] when not.
 */
fun AccountManager.updateVisionAuth(
    visible: Boolean,
    friends: List<String>,
    completion: (Boolean, String?) -> Unit
) {
    val aAccountInfo = currentAccount?.info
    if (aAccountInfo == null) {
        DispatchQueue.main.post { completion(false, "当前账户无效") }
        return
    }
    val ids = ArrayList(aAccountInfo.visible)
    if (visible) {
        for (id in friends) {
            ids.removeAll { it == id }
            ids.add(id)
        }
    } else {
        for (id in friends) {
            ids.removeAll { it == id }
        }
    }
    // The new list is set on the live info so updateAccount sends it; on failure the old list is
    // restored.
    val oldVisible = aAccountInfo.visible
    aAccountInfo.visible = ids
    updateAccount(aAccountInfo) { success, error ->
        if (!success) {
            aAccountInfo.visible = oldVisible
        }
        completion(success, error)
    }

}

/**
 * Local only: removes ids and persists without a server request.
 */
fun AccountManager.deleteVisible(ids: List<String>) {
    val aCurrentAccount = currentAccount
    if (aCurrentAccount != null) {
        val info = aCurrentAccount.info
        if (info != null) {
            info.visible.removeAll(ids)
            updateAccount(info)
        }
    }
}
