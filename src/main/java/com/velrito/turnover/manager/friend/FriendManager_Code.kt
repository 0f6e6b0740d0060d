/*
 * Creates and reads friend QR codes. createCode serializes a FriendCodeModel whose expiry is
 * validity days past trueTime, and QRCodeManager renders it. The bitmap and expiry go back to the
 * caller. handleCode parses the JSON, rejects expired codes with a toast, and opens chat or the
 * friend-apply screen.
 */
package com.velrito.turnover.manager.friend

import android.content.Context
import android.graphics.Bitmap
import com.velrito.turnover.common.extension.appContext
import com.velrito.turnover.common.extension.fromJson
import com.velrito.turnover.common.extension.trueTime
import com.velrito.turnover.common.extension.toJson
import com.velrito.turnover.common.extension.toast
import com.velrito.turnover.manager.account.QRCodeManager
import com.velrito.turnover.ui.chat.ChatActivity
import com.velrito.turnover.ui.friend.FriendApplyActivity
import java.util.Date

fun FriendManager.createCode(id: String, size: Int, validity: Int = 7, completion: (bitmap: Bitmap?, expire: Long) -> Unit) {
    // Converts days to milliseconds: the default 7 gives 604,800,000. The 24L keeps the product in
    // Long.
    val expire = Date().trueTime + validity * 24L * 60 * 60 * 1000
    val code = FriendCodeModel(id = id, expire = expire, sender = id).toJson()
    QRCodeManager.createUserCode(code, size) {
        completion.invoke(it, expire)
    }
}

fun FriendManager.handleCode(context: Context, code: String) {
    code.fromJson(FriendCodeModel::class.java)?.also { model ->
        if (Date().trueTime > model.expire) {
            appContext.toast("二维码已过期")
            return
        }

        // 先判断对方是否已经是好友
        val friend = getFriend(model.id)
        // Only type 2 leads to the apply screen; any other type opens chat directly.
        if (friend.type != 2) {
            ChatActivity.launch(context, friend.id, 0)
        } else {
            FriendApplyActivity.launch(context, model.id)
        }
    }
}
