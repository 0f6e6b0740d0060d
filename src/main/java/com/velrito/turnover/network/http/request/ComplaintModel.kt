/*
 * Complaint report body that fills in the app name, app version and device details itself when it
 * is built, so a caller sets only the type, the target and the user's own text. type and
 * targetType take the Int codes from the nested ComplaintType and TargetType objects.
 */
package com.velrito.turnover.network.http.request

import com.velrito.turnover.common.extension.appContext
import com.velrito.turnover.common.extension.appVersionName

class ComplaintModel {
    /** 应用名称 */
    var name: String = "turnover"

    /** 投诉类型 */
    var type: Int = ComplaintType.OTHER

    /** 被投诉对象 如果是用户对象则为用户id ,其他为对象id*/
    var target: String = ""

    /** 被投诉对象类型 */
    var targetType: Int = 0

    /** 应用版本号 */
    var version: String = appContext.appVersionName

    /** 内容 */
    var content: String? = null

    /** 联系方式 */
    var contact: String? = null

    /** 图片地址 */
    var images: List<String>? = null

    /** 系统版本号 */
    var osVersion: String = android.os.Build.VERSION.SDK_INT.toString()

    /** 系统发行版本 */
    var release: String? = android.os.Build.VERSION.RELEASE

    /** 手机型号 */
    var model: String = android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL

    // 设备类型
    var platform: Int = 1

    /**
     * Codes for targetType, where the default 0 matches USER.
     */
    object TargetType {
        const val USER = 0
        const val CIRCLE = 1
        const val INTEREST = 2
        const val MOMENT = 3
        const val VISION = 4
    }

    object ComplaintType {
        const val IRRELEVANT = 0 //无关
        const val AD = 1 //广告
        const val PORNOGRAPHY = 2 //色情低俗
        const val ILLEGAL = 3 //非法信息
        const val SPREAD = 4 //散播谣言
        const val INFRINGEMENT = 5 //侵权
        const val PLAGIARISM = 6 //抄袭
        const val OTHER = 7
    }
}
