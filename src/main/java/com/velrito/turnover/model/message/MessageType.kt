/*
 * Integer codes for MessageModel.type, where negative values are system messages, zero and up are
 * ordinary ones, and 6 is unassigned. isNormal accepts every non-negative code plus WARNING and
 * VITAL_INFO, so of the listed codes only INFO and SECRET fail it; desc turns a message into a
 * short label for display.
 */
package com.velrito.turnover.model.message

/**
 * 消息类型
 */
object MessageType {
    //region 系统消息
    const val VITAL_INFO = -1     // 数据报告 dbType !!!
    const val INFO = -2           // 系统信息
    const val SECRET = -3         // 系统秘密
    const val WARNING = -4        // 系统警告
    //endregion

    //region 普通消息
    const val TEXT = 0            // 文本
    const val IMAGE = 1           // 图片
    const val VIDEO = 2           // 视频
    const val AUDIO = 3           // 语音
    const val LOCATION = 4        // 实时位置
    const val RTC = 5             // 实时音视频
    const val URL = 7             // 超链接
    const val IMAGE_GROUP = 8     // 图组
    const val VISION = 9          // 视界
    const val MOMENT = 10         // 群动态
    const val FILE = 11           // 文件
    const val COMBINE = 12        // 合并
    const val WEB = 13            // 网页
    const val MAKE_FRIEND = 14    // 邀请
    const val VISION_INVITE = 15  // 视界邀请
    const val CARD = 16           // 卡片
    //endregion
    fun isNormal(type : Int) : Boolean {
        return (type == WARNING || type == VITAL_INFO || type >= 0)
    }
    fun desc(message: MessageModel): String {
        return when (message.type) {
            0 -> "文本"
            1 -> "图片"
            2 -> "视频"
            // Audio with non-empty content gets the speech-to-text label; codes with no case here,
            // such as 5, 13, 15, 16 and every negative one, fall to the generic label.
            3 -> {
                val text = message.content
                if (text == null || text.isEmpty()) {
                    "语音"
                } else {
                    "语音转文字"
                }
            }
            4 -> "地理位置"
            7 -> "链接"
            8 -> "图组"
            9 -> "影集"
            10 -> "群动态"
            11 -> "文件"
            12 -> "批量转发"
            14 -> "好友邀请"
            else -> "其他"
        }
    }
}
