/*
 * Turns one incoming WebSocket batch into one EventBus event. Every JSON object in the batch is
 * parsed according to the batch's intent code into a WSBodyContent of the matching model type, and
 * only its inner pkg is kept. The list of those payloads is posted under a name derived from the
 * same code. Intents without a parser still post an event carrying an empty list, and codes
 * without a name post under "UNKNOWN".
 */
package com.velrito.turnover.network.websocket

import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.velrito.turnover.common.Event
import com.velrito.turnover.common.extension.fromJson
import com.velrito.turnover.manager.anonymous.AnonymousOrder
import com.velrito.turnover.manager.conference.ConferencePackage
import com.velrito.turnover.manager.conference.mrtc.MRTCPackage
import com.velrito.turnover.manager.refresh.RefreshModel
import com.velrito.turnover.manager.remoter.RemoteModel
import com.velrito.turnover.manager.reply.ReplyModel
import com.velrito.turnover.manager.rtc.RTCPackage
import com.velrito.turnover.model.InviteRecordModel
import com.velrito.turnover.model.message.MessageModel
import com.velrito.turnover.model.message.MessageROModel

import org.greenrobot.eventbus.EventBus

object WSIntentProcessor {

    /**
     * 处理 WebSocket 数据包
     * @param pkg
     */
    fun process(pkg: WSIntentPackage) {
        val datas: MutableList<Any> = mutableListOf()

        for (it in pkg.pkg) {
            // Entries whose parse gives null, or whose pkg is null, are dropped, so the list can
            // be shorter than pkg.pkg.
            deserializePackage(pkg.intent, it)?.let { datas.add(it) }
        }

        // Posted even when datas is empty; FORCE (11), for example, has neither parser nor name
        // and posts an empty list under "UNKNOWN".
        EventBus.getDefault().post(Event(notificationName(pkg.intent), datas))
    }

    /**
     * 消息反序列化
     * @param intent
     * @param dic
     * @return
     */
    private fun deserializePackage(intent: Int, dic: JsonObject): Any? = when (intent) {
        // Each branch fixes WSBodyContent's type argument through an anonymous TypeToken, so Gson
        // builds the right model for pkg; the envelope fields are discarded.
        WSPackageIntent.NORMAL_MESSAGE -> dic.fromJson(object : TypeToken<WSBodyContent<MessageModel>>() {})?.pkg
        WSPackageIntent.INVITE -> dic.fromJson(object : TypeToken<WSBodyContent<InviteRecordModel>>() {})?.pkg
        // INVITE and INVITE_RESULT parse to the same InviteRecordModel and differ only in the
        // posted name.
        WSPackageIntent.INVITE_RESULT -> dic.fromJson(object : TypeToken<WSBodyContent<InviteRecordModel>>() {})?.pkg
        WSPackageIntent.OPERATION_MESSAGE -> dic.fromJson(object : TypeToken<WSBodyContent<MessageROModel>>() {})?.pkg
        WSPackageIntent.REFRESH_HORN -> dic.fromJson(object : TypeToken<WSBodyContent<RefreshModel>>() {})?.pkg
        // Audio and video signalling parse to the same RTCPackage and share the name
        // "WSPackageIntent/RTC".
        WSPackageIntent.RTC_AUDIO, WSPackageIntent.RTC_VIDEO -> dic.fromJson(object : TypeToken<WSBodyContent<RTCPackage>>() {})?.pkg
        WSPackageIntent.REPLY -> dic.fromJson(object : TypeToken<WSBodyContent<ReplyModel>>() {})?.pkg
        WSPackageIntent.SERVER -> dic.fromJson(object : TypeToken<WSBodyContent<RemoteModel>>() {})?.pkg
        WSPackageIntent.CONFERENCE -> dic.fromJson(object : TypeToken<WSBodyContent<ConferencePackage>>() {})?.pkg
        WSPackageIntent.MRTC -> dic.fromJson(object : TypeToken<WSBodyContent<MRTCPackage>>() {})?.pkg
        WSPackageIntent.ANONYMOUS -> dic.fromJson(object : TypeToken<WSBodyContent<AnonymousOrder>>() {})?.pkg
        else -> null
    }

    /**
     * 获取通知名字
     * @param intent
     * @return
     */
    private fun notificationName(intent: Int) = when (intent) {
        // REG_HORN, RED_PACKET_RESULT, PUBLISH and GAME have names here but no parser above, so
        // their events carry an empty list.
        WSPackageIntent.NORMAL_MESSAGE -> "WSPackageIntent/NORMAL_MESSAGE"
        WSPackageIntent.INVITE -> "WSPackageIntent/INVITE"
        WSPackageIntent.INVITE_RESULT -> "WSPackageIntent/INVITE_RESULT"
        WSPackageIntent.OPERATION_MESSAGE -> "WSPackageIntent/OPERATION_MESSAGE"
        WSPackageIntent.REFRESH_HORN -> "WSPackageIntent/REFRESH_HORN"
        WSPackageIntent.RTC_AUDIO, WSPackageIntent.RTC_VIDEO -> "WSPackageIntent/RTC"
        WSPackageIntent.REG_HORN -> "WSPackageIntent/REG_HORN"
        WSPackageIntent.RED_PACKET_RESULT -> "WSPackageIntent/RED_PACKET_RESULT"
        WSPackageIntent.PUBLISH -> "WSPackageIntent/PUBLISH"
        WSPackageIntent.REPLY -> "WSPackageIntent/REPLY"
        WSPackageIntent.GAME -> "WSPackageIntent/GAME"
        WSPackageIntent.SERVER -> "WSPackageIntent/SERVER"
        WSPackageIntent.CONFERENCE -> "WSPackageIntent/CONFERENCE"
        WSPackageIntent.MRTC -> "WSPackageIntent/MRTC"
        WSPackageIntent.ANONYMOUS -> "WSPackageIntent/ANONYMOUS"
        else -> "UNKNOWN"
    }

}
