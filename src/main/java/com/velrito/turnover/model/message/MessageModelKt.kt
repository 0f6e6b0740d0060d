/*
 * Extension members on MessageModel that derive its local file paths, decide whether it still
 * needs an upload, set its display flags against the message shown before it, and convert it to
 * the Message entity. Every path starts from the current account's folder, then "Session", then
 * sessionId; originPath and coverPath sit in that folder, and haveOrigin and haveCover check them
 * with hasFile. showUIBy writes only into appearance and must get the preceding message in display
 * order, since the flags depend on it.
 */
@file:JvmName("MessageModelKt")

package com.velrito.turnover.model.message

import com.velrito.turnover.common.extension.hasFile
import com.velrito.turnover.manager.account.accountManager
import com.velrito.turnover.model.account.folderPath
import java.io.File
import java.util.UUID

/**
 * 先获取账号的 名字，然后生成 filePath.
 */
val MessageModel.folderPath : String
    get() {
        // With no current account the prefix falls back to the literal "error", so a path is still
        // returned instead of null.
        val accName = accountManager.currentAccount?.folderPath ?: "error"
        return "$accName${File.separator}Session${File.separator}$sessionId"
    }

val MessageModel.originPath : String
    get() {
        // A non-empty describe6 serves as the file extension, e.g. id "a1" with describe6 "mp4"
        // gives ".../a1.mp4"; a null or empty describe6 leaves the name bare.
        return if (describe6 != null && describe6!!.isNotEmpty()) {
            "${this.folderPath}${File.separator}$id.$describe6"
        } else {
            "${this.folderPath}${File.separator}$id"
        }
    }

val MessageModel.coverPath : String
    get() {
        // The cover name never uses describe6's value; its presence only picks the "_thumb.jpg"
        // suffix over plain "_thumb".
        return if (describe6 != null && describe6!!.isNotEmpty()) {
            "${this.folderPath}${File.separator}${id}_thumb.jpg"
        } else {
            "${this.folderPath}${File.separator}${id}_thumb"
        }
    }

val MessageModel.haveOrigin : Boolean
    get() = originPath.hasFile()

val MessageModel.haveCover : Boolean
    get() = coverPath.hasFile()

/**
 * 设置 UI 显示效果（显示时间戳、显示头像、显示名字、之前的间距 等）。
 */
fun MessageModel.showUIBy( previous : MessageModel?, isDivider : Boolean = false ) {
    // With no previous message the gap is measured from 0, so any sendTime above 60000 shows the
    // timestamp.
    appearance.showHistoryDivider = isDivider
    // 1. 显示时间戳的规则：与前条消息间隔超过1分钟
            // 或前条为系统信息、系统秘密消息时 显示时间
    appearance.showTime = ((sendTime - (previous?.sendTime ?: 0)) > 60 * 1000)
            || (previous != null && previous.type == MessageType.INFO) || (previous != null && previous.type == MessageType.SECRET)
    // 2. 始终显示头像
    appearance.showAvatar = true
    // 3. 加载名字条件：显示头像后，会话类型为 1 或 2 时显示名字
    appearance.showName = appearance.showAvatar && (sessionType == 1 || sessionType == 2)
    // 4. 计算间距：当前为系统信息时，仅当前条不是系统信息才显示间距；前条为系统信息且显示时间戳时不显示间距；其余随头像显示
    appearance.showSpacing = if (type == MessageType.INFO) (previous == null || previous.type != MessageType.INFO) else
            if (previous != null && previous.type == MessageType.INFO && appearance.showTime) false else appearance.showAvatar
}

fun MessageModel.refreshUUID() {
    id = UUID.randomUUID().toString()
}

/**
 * Only these seven file-bearing types can need an upload, and only while url is still null; every
 * other type returns false.
 */
fun MessageModel.needUpload(): Boolean {
    return when(type) {
        MessageType.IMAGE -> url == null
        MessageType.VIDEO -> url == null
        MessageType.AUDIO -> url == null
        MessageType.LOCATION -> url == null
        MessageType.IMAGE_GROUP -> url == null
        MessageType.VISION -> url == null
        MessageType.FILE -> url == null
        else -> false
    }
}

/**
 * Arguments are positional and must match Message's constructor order; the transient dbId,
 * readTime and source are carried over too.
 */
fun MessageModel.toEntity() : Message {
    return Message(
        dbId, id, version, sendTime, readTime, content, url, sessionId, sessionType, sender, source,
        status, type, destroy, anonymous, urgent, describe1, describe2, describe3, describe4, describe5, describe6)
}
