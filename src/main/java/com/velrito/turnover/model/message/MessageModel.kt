package com.velrito.turnover.model.message

import com.velrito.turnover.common.Event
import com.velrito.turnover.common.extension.trueTime
import org.greenrobot.eventbus.EventBus
import java.util.Date
import kotlin.properties.Delegates

class MessageModel {

    @Transient
    var dbId: Long = 0            // auto-increment-id

    var id = ""                    // UUID，用于唯一消息标志
    var version = "1"             // 版本
    var sendTime: Long = 0        // 发送时间
    @Transient
    var readTime: Long = 0        // 阅读时间，针对于 阅后即焚 类型的消息，只有该参数不等于0才会有倒计时
    var content: String? = null   // 消息载荷，可以为 文本消息 或者 markdown消息
    var url: String? = null       // 文件的存放路径
    var sessionId = ""            // 会话 Id

    /**
     * @see SessionModel.type
     */
    var sessionType = 0                  // 会话类型，0表示 单聊，1 表示 群聊, 2表示 系统会话01，3表示 系统会话02

    var sender = ""               // 发送者
    @Transient
    var source = 1                // 消息来源，0 表示平台 1 表示设备
    /**
     * @see MessageStatus
     */
    @delegate:Transient
    var status by Delegates.observable(0) { _, oldValue, newValue ->
        if (!callback.interruptPostStatus && oldValue != newValue) {
            // The event fires only on a real change, and only while callback.interruptPostStatus
            // is false, so setting that flag first lets status change without an event.
            EventBus.getDefault().post(Event("MESSAGE_STATUS_CHANGED", this))
        }
    }
    /**
     * @see MessageType
     */
    var type = 0                  // 消息类型
    var destroy = 0               // 阅后即焚的等待阅读时长，0表示不焚毁
    var anonymous = false         // 是否是匿名消息
    var urgent = false            //是否是紧急消息

    var describe1: String? = null // 不同消息类型的特殊内容，@ 消息为 被@的 ID，各ID之间以 英文逗号 分隔。
    var describe2: String? = null
    var describe3: String? = null
    var describe4: String? = null
    var describe5: String? = null
    var describe6: String? = null  // 不同类型的文件，的type后缀

    @delegate:Transient
    val media by lazy { MessageMedia(this) }            // 指向该对象的 媒体信息
    @delegate:Transient
    val appearance by lazy { MessageAppearance(this) }   // 指向该对象的 外观信息
    @Transient
    var needUploadProgress = false  // 是否需要上传进度
    @delegate:Transient
    var uploadProgress by Delegates.observable(0) { _, oldValue, newValue ->
        if (oldValue != newValue && needUploadProgress) {
            // Fires only on a real change, and only while needUploadProgress is true.
            EventBus.getDefault().post(Event("MESSAGE_UPLOAD_PROGRESS_CHANGED", this))
        }
    }
    @Transient
    var callback = MessageCallback()   // 消息的用户行为回调

    //region 阅后即焚
    @Transient
    private var isPlayed : Boolean = false
    fun setPlayed(played : Boolean) {
        isPlayed = played
    }

    fun isPlayed() : Boolean{
        return isPlayed || readTime != 0L
    }

    @Transient
    private var isDestroyed : Boolean = false
    fun setDestroyed(destroy : Boolean) {
        isDestroyed = destroy
    }

    fun isDestroyed() : Boolean {
        if (isDestroyed) return true
        // Unless marked destroyed, a message is never destroyed before it is read, and never when destroy is 0.
        if(readTime == 0L || destroy == 0) {  // 未读 或者阅后即焚时间为0
            return false
        }
        // destroy is in seconds and readTime is in milliseconds. With readTime 1_000_000 and
        // destroy 10, the message counts as destroyed from 1_010_000 onward.
        return Date().trueTime >= (readTime + destroy*1000)
    }

    //endregion

    /**
     * 文本消息中被@的 ID 列表，取自 describe1
     */
    val atArray: List<String>?
        get() {
            // Only text messages carry @ IDs. "a,b" gives [a, b], and an empty string gives [""].
            if (type != 0) return null
            return describe1?.split(",")
        }

    //region List方法的重写
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as MessageModel
        // Identity is the id alone, so copies that differ in dbId or status are equal in lists and
        // sets.
        return id == other.id
    }

    override fun hashCode(): Int {
        // Must agree with equals. Do not change id while the model sits in a hash-based
        // collection.
        return id.hashCode()
    }
    //endregion
}
