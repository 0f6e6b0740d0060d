/*
 * Follows the friend-code QR flow, applied to interests. createCode builds an InterestCodeModel
 * whose expiry is validity days ahead, and QRCodeManager renders its JSON. handleCode parses the
 * JSON and shows a toast and stops if the code has expired. Otherwise it loads the interest and
 * opens its chat when includeMe holds, or the join screen otherwise.
 */
package com.velrito.turnover.manager.interest

import android.content.Context
import android.graphics.Bitmap
import com.velrito.turnover.common.extension.appContext
import com.velrito.turnover.common.extension.fromJson
import com.velrito.turnover.common.extension.trueTime
import com.velrito.turnover.common.extension.toJson
import com.velrito.turnover.common.extension.toast
import com.velrito.turnover.manager.account.QRCodeManager
import com.velrito.turnover.model.interest.InterestModel
import com.velrito.turnover.model.interest.includeMe
import com.velrito.turnover.ui.interest.InterestChatActivity
import com.velrito.turnover.ui.interest.InterestJoinActivity
import java.util.Date

fun InterestManager.createCode(interest: InterestModel, size: Int, validity: Int = 7, completion: (bitmap: Bitmap?, expire: Long) -> Unit) {
    val expire = Date().trueTime + validity * 24L * 60 * 60 * 1000
    // The sender is this manager's own id, not the interest's.
    val code = InterestCodeModel(id = interest.id, expire = expire, sender = id).toJson()
    QRCodeManager.createInterestCode(code, size) {
        completion.invoke(it, expire)
    }
}

fun InterestManager.handleCode(context: Context, code: String) {
    code.fromJson(InterestCodeModel::class.java)?.also { model ->
        if (Date().trueTime > model.expire) {
            appContext.toast("二维码已过期")
            return
        }

        // The lookup reports back through a callback; a null interest opens nothing and shows no
        // message.
        getInterest(model.id) { interest ->
            interest?.also {
                if (it.includeMe) {
                    InterestChatActivity.launch(context, it.id)
                } else {
                    InterestJoinActivity.launch(context, it)
                }
            }
        }
    }
}
