/*
 * Lists the app's failure kinds and turns them into user-facing Chinese messages. createError maps
 * a numeric server result code to a constant, or to null for success. description then picks the
 * text, and a few constants prefer a message stored in errorMessage.
 */
package com.velrito.turnover.network.http

enum class ApiError {
    UNKNOWN,
    NETWORK_ERROR,
    OTHER,

    ENCODE_ERROR,
    FILE_NOT_EXIST,
    HAVE_NEW_TASK,

    SERVER_ERROR,
    RESPONSE_ERROR,
    URL_ERROR,
    FRIEND_INVITE_UPPER_LIMIT,
    PASSWORD_ERROR,
    GOODS_INVALID,
    INSUFFICIENT_BALANCE_OF_WALLET,
    WITHDRAW_ERROR,
    SEND_RED_PACKET_ERROR,
    OPEN_RED_PACKET_ERROR,
    RED_PACKET_RECEIVED,
    CREATE_ORDER_ERROR,
    RED_PACKET_EXPIRED,
    RED_PACKET_FINISHED,
    CIRCLE_DISMISSED,
    MOMENT_NOT_FOUND,
    VISION_NOT_FOUND,
    CIRCLE_MEMBER_UPPER_LIMIT,
    FRIEND_INVITE_UPPER_WARNING,
    FRIEND_INVITE_UPPER_LIMIT_WITH_GIFT_MONEY,
    CIRCLE_NEED_REVIEWED,
    MEMBER_IS_STRANGER,
    TOKEN_INVALID

    ;

    /**
     * An enum constant is one shared instance, so setting this on a constant changes it for every
     * later use of that constant. Only the three friend-invite constants, UNKNOWN and OTHER read
     * it in description.
     */
    var errorMessage: String? = null

    companion object {
        /**
         * Only the codes listed here map to specific constants, e.g. 1025 gives
         * RED_PACKET_RECEIVED. Code 200 means success and returns null, and any other code gives
         * UNKNOWN. Constants from NETWORK_ERROR to URL_ERROR never come from here.
         */
        fun createError(code: Int): ApiError? {
            return when(code) {
                200 -> null
                1006 -> FRIEND_INVITE_UPPER_LIMIT
                1017 -> PASSWORD_ERROR
                1019 -> GOODS_INVALID
                1063 -> MEMBER_IS_STRANGER
                1100 -> TOKEN_INVALID
                1104 -> CIRCLE_NEED_REVIEWED
                1021 -> INSUFFICIENT_BALANCE_OF_WALLET
                1022 -> WITHDRAW_ERROR
                1023 -> SEND_RED_PACKET_ERROR
                1024 -> OPEN_RED_PACKET_ERROR
                1025 -> RED_PACKET_RECEIVED
                1027 -> CREATE_ORDER_ERROR
                1028 -> RED_PACKET_EXPIRED
                1029 -> RED_PACKET_FINISHED
                1030 -> CIRCLE_DISMISSED
                1031 -> MOMENT_NOT_FOUND
                1032 -> VISION_NOT_FOUND
                1033 -> CIRCLE_MEMBER_UPPER_LIMIT
                1034 -> FRIEND_INVITE_UPPER_WARNING
                1035 -> FRIEND_INVITE_UPPER_LIMIT_WITH_GIFT_MONEY
                else -> UNKNOWN
            }
        }
    }

    /**
     * Every branch yields a string. For example, UNKNOWN with no errorMessage set falls through to
     * the generic unknown-error text.
     */
    fun description(): String? {
        return when (this) {
            NETWORK_ERROR -> "网络错误，请检查您的网络设置"
            ENCODE_ERROR -> "服务器错误,请稍后重试"
            FILE_NOT_EXIST -> "文件不存在"
            HAVE_NEW_TASK -> "该文件有新的上传或下载任务"
            SERVER_ERROR -> "服务器错误,请稍后重试"
            RESPONSE_ERROR -> "服务器错误,请稍后重试"
            URL_ERROR -> "服务器地址获取失败"
            // Server-supplied text, when stored in errorMessage, takes priority over the fixed
            // fallback.
            FRIEND_INVITE_UPPER_LIMIT -> this.errorMessage ?: "邀请数量达到上限"
            PASSWORD_ERROR -> "密码错误"
            GOODS_INVALID -> "商品无效"
            INSUFFICIENT_BALANCE_OF_WALLET -> "钱包余额不足"
            WITHDRAW_ERROR -> "系统繁忙，请稍后再试"
            SEND_RED_PACKET_ERROR -> "红包发送失败"
            OPEN_RED_PACKET_ERROR -> "领取红包失败，请稍后重试"
            RED_PACKET_RECEIVED -> "这个红包您已经领取过了"
            CREATE_ORDER_ERROR -> "创建订单失败"
            RED_PACKET_EXPIRED -> "红包已过期"
            RED_PACKET_FINISHED -> "红包已领完"
            CIRCLE_DISMISSED -> "这个群组已被解散"
            MOMENT_NOT_FOUND -> "没有找到这条群组动态"
            VISION_NOT_FOUND -> "没有找到这条内容"
            CIRCLE_MEMBER_UPPER_LIMIT -> "群组的成员或邀请数量达到上限"
            FRIEND_INVITE_UPPER_WARNING -> this.errorMessage ?: "好友邀请是限量的"
            FRIEND_INVITE_UPPER_LIMIT_WITH_GIFT_MONEY -> this.errorMessage ?: "邀请数量达到上限,请使用赠送金额充值席位"
            CIRCLE_NEED_REVIEWED -> "这个群组开启了审核"
            MEMBER_IS_STRANGER -> "这个群组成员是陌生人"
            TOKEN_INVALID -> "账户已过期，请重新登录"
            else -> this.errorMessage ?: "未知错误"
        }
    }
}
