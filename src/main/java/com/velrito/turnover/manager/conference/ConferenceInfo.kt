/*
 * Credentials and server details for a conference; Gson reads appId and userId from the JSON keys
 * appid and userid.
 */
package com.velrito.turnover.manager.conference

import com.google.gson.annotations.SerializedName

class ConferenceInfo {
    @SerializedName("appid")
    var  appId = ""
    @SerializedName("userid")
    var  userId = ""
    var  token = ""
    var  nonce = ""
    var  timestamp : Long = 0
    /// 域名
    var  gslb : Array<String>? = null
    /// TURN信息，包括用户名/密码
    var  turn : ConferenceTurn? = null
}
