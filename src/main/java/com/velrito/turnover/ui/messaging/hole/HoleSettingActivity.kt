/*
 * Shows and edits one hole's settings, identified by the id passed in the launch extra. onResume
 * reloads name, icon and the current user's nickname from interestManager, so edits made on other
 * screens appear on return. onClick opens the rename, icon and QR code screens, edits the nickname
 * in a dialog, or quits after confirming. Both checks use the current account's phone number as
 * the key into membersInfo. When the interest is not found, the screen stays blank and every click
 * is ignored.
 */
package com.velrito.turnover.ui.messaging.hole

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.velrito.turnover.R
import com.velrito.turnover.common.extension.loadImageForAvatar
import com.velrito.turnover.common.extension.toast
import com.velrito.turnover.manager.account.accountManager
import com.velrito.turnover.manager.account.interestManager
import com.velrito.turnover.manager.interest.updateMyInfo
import com.velrito.turnover.model.interest.InterestMemberInfo
import com.velrito.turnover.model.interest.isMine
import com.velrito.turnover.ui.MainActivity
import com.velrito.turnover.ui.basic.BaseActivity
import com.velrito.turnover.ui.capture.qrcode.MyQrcodeActivity
import com.velrito.turnover.ui.chat.group_setting.ChatModifyGroupIconActivity
import com.velrito.turnover.ui.dialog.CustomDialog
import com.velrito.turnover.ui.dialog.EditTextDialog
import com.velrito.turnover.widget.TitleBar

/**
 * 树洞设置：名称、图标、二维码、我在树洞的昵称、退出
 */
class HoleSettingActivity : BaseActivity(), View.OnClickListener {

    companion object {
        private const val EXTRA_HOLE_ID = "extra_hole_id"

        fun launch(context: Context, target: String) {
            context.startActivity(Intent(context, HoleSettingActivity::class.java).putExtra(EXTRA_HOLE_ID, target))
        }
    }

    /**
     * Empty when the launch extra is missing, in which case lookups by this id are expected to
     * fail.
     */
    private var id: String = ""
    /**
     * Read on each use, so an account change between calls is seen. Empty with no current account.
     */
    private val myself get() = accountManager.currentAccount?.phone ?: ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hole_setting)
        id = intent.getStringExtra(EXTRA_HOLE_ID) ?: ""
        findViewById<TitleBar>(R.id.title_bar).setLeftClickListener(View.OnClickListener { finish() })
        listOf(R.id.hole_name, R.id.hole_avatar, R.id.qrcode, R.id.my_nickname, R.id.quit).forEach {
            findViewById<View>(it).setOnClickListener(this)
        }
    }

    override fun onResume() {
        super.onResume()
        // Views keep their layout text when the interest is not found.
        val interest = interestManager.getInterest(id) ?: return
        findViewById<TextView>(R.id.hole_name).text = interest.name
        findViewById<ImageView>(R.id.hole_avatar).loadImageForAvatar(interest.avatar)
        findViewById<TextView>(R.id.my_nickname).text = interest.membersInfo[myself]?.name
        // 名称与图标只有创建者可以修改
        findViewById<View>(R.id.hole_name).isEnabled = interest.isMine()
        findViewById<View>(R.id.hole_avatar).isEnabled = interest.isMine()
    }

    /**
     * The interest is looked up again on every click, so no stale copy is edited.
     */
    override fun onClick(v: View?) {
        val interest = interestManager.getInterest(id) ?: return
        when (v?.id) {
            R.id.hole_name -> CreateHoleActivity.launch(this, CreateHoleActivity.TAG_MODIFY_HOLE_NAME, id)
            R.id.hole_avatar -> ChatModifyGroupIconActivity.launch(this, ChatModifyGroupIconActivity.TAG_MODIFY_HOLE_ICON, id)
            R.id.qrcode -> MyQrcodeActivity.launch(this, MyQrcodeActivity.TAG_TYPE_HOLE, id)
            // Prefilled with the current nickname, or empty if this member has no info yet.
            R.id.my_nickname -> EditTextDialog(this)
                .setTitle("我在树洞的昵称")
                .setText(interest.membersInfo[myself]?.name ?: "")
                .setConfirmListener("确定") { dialog, value ->
                    if (value.isNullOrEmpty()) return@setConfirmListener
                    dialog.dismiss()
                    val info = InterestMemberInfo().apply {
                        name = value
                        // Only the name changes; the existing avatar is carried over, or empty if
                        // none.
                        avatar = interest.membersInfo[myself]?.avatar ?: ""
                    }
                    showLoading()
                    interestManager.updateMyInfo(info, id) { success, error ->
                        dismissLoading()
                        // On success the label is updated directly rather than waiting for
                        // onResume. An error with no message shows a generic toast.
                        if (success) findViewById<TextView>(R.id.my_nickname).text = value else toast(error ?: "操作失败")
                    }
                }
                .show()
            R.id.quit -> CustomDialog(this)
                .setTitle("提示")
                .setMessage("你确定退出该树洞吗？")
                .setConfirmListener("确定") {
                    showLoading()
                    // The result is moved to the UI thread before touching the loading dialog or
                    // starting activities.
                    interestManager.quitInterest(interest) { success, error ->
                        runOnUiThread {
                            dismissLoading()
                            if (success) {
                                // CLEAR_TOP with SINGLE_TOP returns to the existing MainActivity
                                // and closes the screens above it, including this one and the
                                // hole's chat.
                                startActivity(Intent(this, MainActivity::class.java)
                                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
                            } else {
                                toast(error ?: "操作失败")
                            }
                        }
                    }
                }
                .setCancelListener("取消")
                .show()
        }
    }
}
