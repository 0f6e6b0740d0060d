/*
 * Gson-mapped profile data for an account, with nested constants for verification level and gender
 * codes.
 */
package com.velrito.turnover.model.account

import com.google.gson.annotations.SerializedName
import java.util.ArrayList

/**
 * Property names double as Gson keys, except visible, which maps to the JSON key "visiable";
 * gender holds a Gender code.
 */
class AccountInfo {
    // 标识编号
    var id : String = ""
    // 用户信息
    var name : String = ""
    var avatar : String = ""
    var cover : String = ""
    // 展示用
    var innerName : String = ""
    var innerAvatar : String = ""
    var innerCover : String = ""
    // 受保护的发布者
    @SerializedName("visiable")
    var visible = ArrayList<String>()
    // 扩展信息
    var gender: Int = 0
    var birthday: String? = null
    var sign: String? = null
    var students: ArrayList<StudentInfo>? = null

    object Level {
        // 未实名认证
        const val UNVERIFIED = 0
        // 实名认证
        const val VERIFIED = 1
    }

    object Gender {
        // 未定义
        const val UNDEFINE = 0
        // 男
        const val MALE = 1
        // 女
        const val FEMALE = 2
    }

}
