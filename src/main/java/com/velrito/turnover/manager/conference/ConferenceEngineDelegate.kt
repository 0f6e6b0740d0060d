/*
 * Callback set for conference events: a speaker change, one member's render state, the online
 * member list, and the completion reason.
 */
package com.velrito.turnover.manager.conference

interface ConferenceEngineDelegate {
    /// 会议中发言人改变
    fun conferenceSpokesmanChanged(spokesman :String?)

    /// 会议中有人的状态发送改变
    fun conferenceMemberRenderChanged(member :ConferenceMemberRender?)

    /// 会议在线人员改变
    fun conferenceOnlineMembersChanged(onlineMembers :List<String>)

    /// 会议结束
    fun conferenceCompleted(reason : ConferenceEngine.CompletedReason)

}
