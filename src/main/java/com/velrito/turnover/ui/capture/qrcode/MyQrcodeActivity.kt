/*
 * Shows a QR code for a person, a group or a "hole" (interest), chosen by the type extra, together
 * with the subject's avatar and name, and lets the user share or save it. launch puts an
 * identifier and a type into the intent, and onCreate reads them back, falling back to saved
 * state, then dispatches to one of three deal methods. Each deal method shows loading, fills the
 * header, asks the matching manager for a bitmap half the screen width wide, and hands the result
 * to setDateText. The title bar's right button opens a picker that either forwards the subject as
 * a card or saves the drawn QR layout as a photo.
 */
package com.velrito.turnover.ui.capture.qrcode

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.view.View
import com.velrito.turnover.R
import com.velrito.turnover.common.extension.loadImage
import com.velrito.turnover.common.extension.loadImageForAvatar
import com.velrito.turnover.common.extension.save
import com.velrito.turnover.common.extension.savePhoto
import com.velrito.turnover.common.extension.screenWidth
import com.velrito.turnover.common.extension.tempPathForExt
import com.velrito.turnover.common.extension.toast
import com.velrito.turnover.manager.account.accountManager
import com.velrito.turnover.manager.account.circleManager
import com.velrito.turnover.manager.account.friendManager
import com.velrito.turnover.manager.account.interestManager
import com.velrito.turnover.manager.circle.createCode
import com.velrito.turnover.manager.friend.createCode
import com.velrito.turnover.manager.interest.createCode
import com.velrito.turnover.manager.other.ShareTools
import com.velrito.turnover.ui.basic.BaseActivity
import com.velrito.turnover.ui.chat.ChatForwardActivity
import com.velrito.turnover.ui.dialog.SimplePickerDialog
import kotlinx.android.synthetic.main.activity_my_qrcode.*
import java.util.Calendar
import java.util.Locale

class MyQrcodeActivity : BaseActivity() {

    val manager = QrcodeManager()

    /**
     * Identifier of the subject: compared with the account phone for the user type, and passed as
     * a circle id or interest id for the other two types.
     */
    var user = ""
    var type = ""

    private val shareTools by lazy { ShareTools(this) }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(TAG_USER, user)
        outState.putString(TAG_TYPE, type)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_qrcode)
        // Intent extras win over saved state, and both fall back to an empty string, so an unknown
        // or missing type simply matches no branch below.
        user = intent?.getStringExtra(TAG_USER) ?: savedInstanceState?.getString(TAG_USER) ?: ""
        type = intent.getStringExtra(TAG_TYPE) ?: savedInstanceState?.getString(TAG_TYPE) ?: ""
        title_bar.setLeftClickListener(View.OnClickListener {
            finish()
        })
        title_bar.setRightClickListener(View.OnClickListener {
            saveQrCode()
        })
        // With an unknown type no loading is shown and no code is drawn, leaving the default
        // layout.
        when (type) {
            TAG_TYPE_USER -> {//个人二维码
                dealTypeUser()
            }
            TAG_TYPE_GROUP -> {//群二维码
                dealTypeGroup()
            }
            TAG_TYPE_HOLE -> {//树洞二维码
                dealTypeHole()
            }
            else -> {
            }
        }
    }

    private fun saveQrCode() {
        // The callback receives the index of the chosen option: 0 is the first label (share) and 1
        // is the second (save).
        SimplePickerDialog(this, "分享给好友", "保存") { i ->
            when (i) {
                0 -> {
                    //分享
                    when (type) {
                        TAG_TYPE_USER -> {//个人二维码
                            ChatForwardActivity.launchForCard(this@MyQrcodeActivity, friendManager.getFriend(user))
                        }
                        TAG_TYPE_GROUP -> {//群二维码
                            showLoading()
                            // Group and hole sharing fetch the entity through a callback and
                            // forward it only when it is non-null. Otherwise loading is closed
                            // silently.
                            circleManager.getCircle(user) {
                                dismissLoading()
                                if (it != null) {
                                    //分享出去
                                    ChatForwardActivity.launchForCard(this@MyQrcodeActivity, it)
                                }
                            }
                        }
                        TAG_TYPE_HOLE -> {//树洞二维码
                            showLoading()
                            interestManager.getInterest(user) {
                                dismissLoading()
                                if (it != null) {
                                    //分享出去
                                    ChatForwardActivity.launchForCard(this@MyQrcodeActivity, it)
                                }
                            }
                        }
                        else -> {
                        }
                    }
                }
                1 -> {
                    //保存为图片
                    try {
                        // The bitmap matches the view's laid-out size. A zero width or height
                        // makes createBitmap throw, which the catch below turns into the failure
                        // toast.
                        var bitmap = Bitmap.createBitmap(layout_qr_code.width, layout_qr_code.height, Bitmap.Config.ARGB_8888)
                        var canvas = Canvas(bitmap)
                        layout_qr_code.draw(canvas)
                        val file = "png".tempPathForExt()
                        bitmap.save(file)
                        // The message parses as if (success) successText else (null ?: error ?:
                        // fallback). So a failure shows the error text when present, and otherwise
                        // the generic failure text.
                        file.savePhoto { success, error ->
                            var msg = if (success) "保存成功" else null ?: error ?: "操作失败"
                            toast(msg)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        toast("操作失败")
                    }
                }
            }
        }.show()
    }

    private fun setDateText(bitmap: Bitmap) {
        dismissLoading()
        iv_qrcode?.setImageBitmap(bitmap)
        //周的数据
        val week: Long = (1000 * 60 * 60 * 24 * 7).toLong()
        val current = System.currentTimeMillis() + week
        val calendar = Calendar.getInstance(Locale.getDefault())
        calendar.timeInMillis = current
        val day = calendar.get(Calendar.DAY_OF_MONTH)
        // Calendar months are zero-based, hence month + 1 below. For example, opening the screen
        // on the 28th of March yields day 4 and month 3, which is shown as 4 April.
        val month = calendar.get(Calendar.MONTH)
        tv_date.text = "该二维码7天内（${month + 1}月${day}日前）有效，"
    }

    private fun dealTypeUser() {
        showLoading()
        // Your own code uses the locally held account info. Any other user is resolved through
        // bind, which fills both the avatar and the name view.
        if (accountManager.currentAccount?.phone == user) {
            //自己的二维码
            accountManager.currentAccount?.info?.apply {
                iv_avatar?.loadImage(avatar)
                tv_grade.text = name
            }
        } else {
            iv_avatar.bind(user, tv_grade)
        }
        // The QR bitmap is requested at half the screen width. Either outcome ends the loading
        // state, through setDateText or directly.
        friendManager.createCode(user, screenWidth / 2) { bitmap, error ->
            if (bitmap != null) {
                setDateText(bitmap)
            } else {
                dismissLoading()
                toast("操作失败")
            }
        }
    }

    private fun dealTypeGroup() {
        title_bar.setTitleText("群二维码")
        showLoading()
        // This single-argument call returns the circle directly. When it is null, loading is
        // closed and no code is generated.
        var group = circleManager.getCircle(user)
        if (group == null) dismissLoading()
        group?.apply {
            iv_avatar.loadImageForAvatar(avatar)
            tv_grade.text = name
            circleManager.createCode(this, screenWidth / 2) { bitmap, error ->
                if (bitmap != null) {
                    setDateText(bitmap)
                } else {
                    dismissLoading()
                    toast("操作失败")
                }
            }
        }
    }

    private fun dealTypeHole() {
        title_bar.setTitleText("树洞门牌")
        showLoading()
        // Same flow as the group branch, using the interest manager and its entity's avatar and
        // name.
        var interest = interestManager.getInterest(user)
        if (interest == null) dismissLoading()
        interest?.apply {
            iv_avatar.loadImageForAvatar(avatar)
            tv_grade.text = name
            interestManager.createCode(this, screenWidth / 2) { bitmap, error ->
                if (bitmap != null) {
                    setDateText(bitmap)
                } else {
                    dismissLoading()
                    toast("操作失败")
                }
            }
        }
    }


    companion object {

        private const val TAG_USER = "TAG_USER"
        private const val TAG_TYPE = "TAG_TYPE"
        const val TAG_TYPE_USER = "TAG_TYPE_USER"
        const val TAG_TYPE_GROUP = "TAG_TYPE_GROUP"
        const val TAG_TYPE_HOLE = "TAG_TYPE_HOLE"

        /**
         * 打开二维码生成界面
         */
        fun launch(context: Context, type: String, user: String) {
            // Callers pass one of the public TAG_TYPE_* constants as type. Any other value leaves
            // the screen empty.
            context.startActivity(Intent(context, MyQrcodeActivity::class.java).apply {
                putExtra(TAG_USER, user)
                putExtra(TAG_TYPE, type)
            })
        }


    }


}
