/*
 * Builds and reads circle QR codes. createCode packs the circle id, an expiry time and id into a
 * CircleCodeModel, turns it into JSON and asks QRCodeManager for a bitmap. handleCode parses such
 * JSON back and rejects expired codes. It then sends the user either to the circle's chat or to
 * the apply screen. The expiry is computed once and returned with the bitmap.
 */
package com.velrito.turnover.manager.circle

import android.content.Context
import android.graphics.Bitmap
import com.velrito.turnover.common.extension.fromJson
import com.velrito.turnover.common.extension.appContext
import com.velrito.turnover.common.extension.trueTime
import com.velrito.turnover.common.extension.toJson
import com.velrito.turnover.common.extension.toast
import com.velrito.turnover.manager.account.QRCodeManager
import com.velrito.turnover.model.CircleModel
import com.velrito.turnover.model.includeMe
import com.velrito.turnover.ui.chat.ChatActivity
import com.velrito.turnover.ui.circle.CircleApplyActivity
import java.util.Date

fun CircleManager.createCode(circle: CircleModel, size: Int, validity: Int = 7, completion: (Bitmap?, Long) -> Unit) {
    // validity counts days. The 24L makes the product Long, so the default 7 adds 7*24*60*60*1000
    // = 604,800,000 ms to trueTime without Int overflow.
    val expire = Date().trueTime + validity * 24L * 60 * 60 * 1000
    val cm = CircleCodeModel(circle.id, expire, id)
    QRCodeManager.createCircleCode(cm.toJson(), size, CircleCodeCallback(completion, expire))
}

/**
 * Only attaches the precomputed expire to the result. A null bitmap is passed through as is.
 */
private class CircleCodeCallback(private val completion: (Bitmap?, Long) -> Unit, private val expire: Long) : (Bitmap?) -> Unit {

    override fun invoke(bitmap: Bitmap?) {
        completion(bitmap, expire)
    }
}

fun CircleManager.handleCode(context: Context, code: String) {
    val model: CircleCodeModel? = code.fromJson(CircleCodeModel::class.java)
    // A string that does not parse to CircleCodeModel is ignored silently, with no toast and no
    // navigation.
    if (model != null) {
        // The comparison is strict, so a code scanned exactly at its expire time still counts as
        // valid.
        if (Date().trueTime > model.expire) {
            appContext.toast("二维码已过期")
            return
        }
        getCircle(model.id, completion = HandleCodeCallback(context, model))
    }
}

private class HandleCodeCallback(private val context: Context, private val codeModel: CircleCodeModel) : (CircleModel?) -> Unit {

    override fun invoke(circle: CircleModel?) {
        // Members go straight to the chat. A null circle, or one without the current user, leads
        // to the apply screen using the id from the code rather than from the lookup.
        if (circle != null && circle.includeMe) {
            ChatActivity.launch(context, circle.id, 1)
        } else {
            CircleApplyActivity.launch(context, codeModel.id)
        }
    }
}
