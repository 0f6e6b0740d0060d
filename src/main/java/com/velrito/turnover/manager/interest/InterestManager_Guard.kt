/*
 * Extensions on InterestManager that check speaking permission, update my member info, join, fetch
 * recommendations and clear stale interest sessions. updateMyInfo and getRecommendInterest call
 * ApiHelper and post their completions to the main queue. join may complete immediately on the
 * calling thread, or hand off to addMembers.
 */
package com.velrito.turnover.manager.interest

import com.velrito.turnover.common.extension.isToday
import com.velrito.turnover.common.util.DispatchQueue
import com.velrito.turnover.manager.account.refreshCenter
import com.velrito.turnover.manager.account.sessionManager
import com.velrito.turnover.manager.chat.ChatType
import com.velrito.turnover.manager.refresh.RefreshAction
import com.velrito.turnover.model.SessionModel
import com.velrito.turnover.model.interest.InterestMemberInfo
import com.velrito.turnover.model.interest.InterestModel
import com.velrito.turnover.network.http.ApiHelper
import com.velrito.turnover.network.http.ApiResult
import com.velrito.turnover.network.http.getRecommendInterest
import com.velrito.turnover.network.http.updateMyInterestInfo
import java.util.Date

fun InterestManager.iCanSay(id: String): Boolean {
    // Returns false when the interest, its membersInfo, or my own entry in it is missing.
    return getInterest(id)?.membersInfo?.get(this.id)?.iCanSay() ?: false
}

fun InterestManager.updateMyInfo(info: InterestMemberInfo, id: String, completion: (result: Boolean, error: String?) -> Unit) {
    ApiHelper.INSTANCE.updateMyInterestInfo(info, id) { result, m, error ->
        val success = result == ApiResult.SUCCESSFUL
        // On success with a returned model, a refresh is broadcast and the local cache updated
        // before the callback runs.
        if (success && m != null) {
            refreshCenter.sendRefresh(m, RefreshAction.UPDATE)
            update(listOf(m))
        }
        DispatchQueue.main.post { completion.invoke(success, error) }
    }
}

fun InterestManager.join(interest: InterestModel, completion: (result: Boolean, error: String?) -> Unit) {
    if (interest.creator == id) {
        completion(true, null)
        return
    }
    if (interest.members.contains(id)) {
        completion(true, null)
        return
    }
    addMembers(listOf(id), interest, completion)
}

fun InterestManager.getRecommendInterest(completion: (List<InterestModel>, String?) -> Unit) {
    // A null list becomes an empty list, and the error is passed through unchanged.
    ApiHelper.INSTANCE.getRecommendInterest { _, result, error ->
        DispatchQueue.main.post { completion.invoke(result ?: listOf(), error) }
    }
}

fun InterestManager.checkInterestSession(session: SessionModel) {
    if (session.type != ChatType.INTEREST) {
        return
    }

    // readTime is read as epoch milliseconds; for example, a value from yesterday fails isToday,
    // so the history is cleared.
    val lastRead = Date(session.readTime)
    if (!lastRead.isToday()) {
        // 圈子会话的最后阅读时间不是今天时，清空会话记录
        sessionManager.cleanSessionHistory(session, null)
    }
}
