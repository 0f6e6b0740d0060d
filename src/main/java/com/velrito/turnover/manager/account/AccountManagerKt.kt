/*
 * Exposes the current account's components as top-level properties, so callers need not reach
 * through AccountManager, and JvmName makes Java callers see them as static members of
 * AccountManagerKt. Each getter runs on every access and reads a current field of
 * AccountManager.INSTANCE, so its result follows whichever account is active at that moment and
 * should not be cached across account switches. When that field is null, the getter builds and
 * returns a new instance constructed with the string "error", a fresh object on each access.
 */
@file:JvmName("AccountManagerKt")

package com.velrito.turnover.manager.account

import com.velrito.turnover.manager.anonymous.AnonymousManager
import com.velrito.turnover.manager.chat.MessageManager
import com.velrito.turnover.manager.chat.SessionManager
import com.velrito.turnover.manager.circle.CircleManager
import com.velrito.turnover.manager.conference.ConferenceManager
import com.velrito.turnover.manager.device.DeviceManager
import com.velrito.turnover.manager.friend.FriendManager
import com.velrito.turnover.manager.interest.InterestManager
import com.velrito.turnover.manager.moment.MomentManager
import com.velrito.turnover.manager.other.UnreadCenter
import com.velrito.turnover.manager.push.PushBlocker
import com.velrito.turnover.manager.refresh.RefreshCenter
import com.velrito.turnover.manager.remoter.Remoter
import com.velrito.turnover.manager.reply.ReplyManager
import com.velrito.turnover.manager.rtc.RTCManager
import com.velrito.turnover.manager.silenttask.SilentTasker
import com.velrito.turnover.manager.vision.VisionManager
import com.velrito.turnover.network.http.UrlProvider
import com.velrito.turnover.network.websocket.WSResponseHandler
import com.velrito.turnover.network.websocket.core.WSRequestProvider

/**
 * This is read on every access rather than stored, so it tracks whatever INSTANCE holds.
 */
val accountManager: AccountManager get() = AccountManager.INSTANCE

/**
 * Example: with no current UrlProvider, two successive reads return two distinct
 * UrlProvider("error") objects rather than one shared fallback.
 */
val urlProvider: UrlProvider get() = accountManager.currentUrlProvider ?: UrlProvider("error")

val friendManager: FriendManager get() = accountManager.currentFriendManager ?: FriendManager("error")

val messageManager: MessageManager get() = accountManager.currentMessageManager ?: MessageManager("error")

val sessionManager: SessionManager get() = accountManager.currentSessionManager ?: SessionManager("error")

val rtcManager: RTCManager get() = accountManager.currentRTCManager ?: RTCManager("error")

val circleManager: CircleManager get() = accountManager.currentCircleManager ?: CircleManager("error")

val interestManager: InterestManager get() = accountManager.currentInterestManager ?: InterestManager("error")

val anonymousManager: AnonymousManager get() = accountManager.currentAnonymousManager ?: AnonymousManager("error")

val momentManager: MomentManager get() = accountManager.currentMomentManager ?: MomentManager("error")

val visionManager: VisionManager get() = accountManager.currentVisionManager ?: VisionManager("error")

val pushBlocker: PushBlocker get() = accountManager.currentPushBlocker ?: PushBlocker("error")

val unreadCenter: UnreadCenter get() = accountManager.currentUnreadCenter ?: UnreadCenter("error")

val remoter: Remoter get() = accountManager.currentRemoter ?: Remoter("error")

val refreshCenter: RefreshCenter get() = accountManager.currentRefreshCenter ?: RefreshCenter("error")

/**
 * This one reads currentDevice rather than a field named after the manager.
 */
val deviceManager: DeviceManager get() = accountManager.currentDevice ?: DeviceManager("error")

/**
 * This getter's type carries a WSResponseHandler type argument, which the fallback
 * WSRequestProvider("error") gets by inference.
 */
val socketProvider: WSRequestProvider<WSResponseHandler> get() = accountManager.currentSocket ?: WSRequestProvider("error")

val replyManager: ReplyManager get() = accountManager.currentReplyManager ?: ReplyManager("error")

val silentTasker: SilentTasker get() = accountManager.currentSilentTasker ?: SilentTasker("error")

val conferenceManager: ConferenceManager get() = accountManager.currentConferenceManager ?: ConferenceManager("error")
