/*
 * Shows the account settings screen and handles its actions. onCreate inflates the layout, then
 * initView fills the views from accountManager and initListener wires the handlers. The activity
 * is the click listener for every row, and onClick routes each tap by view id. The search toggle
 * and logout call accountManager with a callback and show a loader until it answers. Cache
 * clearing runs in a background coroutine and reports back on the main thread.
 */
package com.velrito.turnover.ui.me.setting

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.view.View

import androidx.core.content.ContextCompat

import com.velrito.turnover.R
import com.velrito.turnover.common.extension.appVersionName
import com.velrito.turnover.common.extension.setClickSpan
import com.velrito.turnover.common.extension.tempDir
import com.velrito.turnover.common.extension.toast
import com.velrito.turnover.manager.account.accountManager
import com.velrito.turnover.manager.account.updateSearchMe
import com.velrito.turnover.ui.basic.BaseActivity
import com.velrito.turnover.ui.capture.qrcode.MyQrcodeActivity
import com.velrito.turnover.ui.dialog.CustomDialog
import com.velrito.turnover.ui.webview.WebActivity
import com.velrito.turnover.widget.SlideButton
import com.velrito.turnover.widget.guide.guideManager

import kotlinx.android.synthetic.main.activity_setting.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class SettingActivity : BaseActivity(), View.OnClickListener {

    companion object {
        /**
         * Passes no extras; the screen reads everything it shows from accountManager.
         */
        fun launch(context: Context) {
            context.startActivity(Intent(context, SettingActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before initView and initListener, because the synthetic view references resolve
        // against this inflated layout.
        setContentView(R.layout.activity_setting)
        initView()
        initListener()
    }

    private fun initView() {
        // Without an account, the phone field keeps whatever text the layout gives it.
        if (accountManager.hasAccount) {
            tv_phone_number.text = accountManager.currentAccount?.phone
        }

        tv_version_code.text = "版本号:  V${appVersionName}"

        // The statement is built by appends in display order: plain text, the first clickable
        // span, a connector, then the second span.
        tv_statement.append("翻面")

        // The span uses the title colour with null as the second argument; its lambda runs on tap
        // and opens the page in WebActivity.
        val userProtocol = SpannableString("《用户协议》").apply {
            setClickSpan(
                ContextCompat.getColor(
                    this@SettingActivity,
                    R.color.colorTitle
                ),
                null
            ) {
                WebActivity.launch(
                    this@SettingActivity,
                    "http://www.protocol-host.example/dist/cdn/protocol/html/turnover-user-policy.html"
                )
            }
        }
        tv_statement.append(userProtocol)

        tv_statement.append("及")

        val privacyProtocol = SpannableString("《隐私政策》").apply {
            setClickSpan(
                ContextCompat.getColor(
                    this@SettingActivity,
                    R.color.colorTitle
                ),
                null
            ) {
                WebActivity.launch(
                    this@SettingActivity,
                    "http://www.protocol-host.example/dist/cdn/protocol/html/trunover-agreement-policy.html"
                )
            }
        }
        tv_statement.append(privacyProtocol)
        // Without LinkMovementMethod the spans would render in colour but never receive taps.
        tv_statement.movementMethod = LinkMovementMethod.getInstance()

        // A missing account or missing searchMe value shows the switch as on. It is set before
        // initListener attaches the listener, so this initial state sends no update.
        search_me.setChecked(accountManager.currentAccount?.searchMe ?: true)
    }

    private fun initListener() {
        title_bar.setLeftClickListener(this)
        tv_my_qrcode.setOnClickListener(this)
        tv_look_inner.setOnClickListener(this)
        tv_clean.setOnClickListener(this)
        tv_suggest.setOnClickListener(this)

        btn_exit.setOnClickListener(this)

        search_me.setOnCheckedChangeListener(object : SlideButton.OnCheckedChangeListener {
            override fun onCheckedChanged(button: SlideButton, isChecked: Boolean) {
                // The switch has already moved; only a failed callback moves it back, and success
                // leaves it as is.
                showLoading()
                accountManager.updateSearchMe(isChecked) { success, message ->
                    dismissLoading()
                    if (!success) {
                        // Revert the switch without triggering another update
                        search_me.setOnCheckedChangeListener(null)
                        search_me.setChecked(!isChecked)
                        // Inside the anonymous object, this is the listener itself, so the same
                        // handler is restored.
                        search_me.setOnCheckedChangeListener(this)
                        toast(message ?: "操作失败")
                    }
                }
            }
        })

        tv_version_code.setOnLongClickListener {
            guideManager.reset()
            toast("引导被重置")
            // Returning true consumes the long press so no ordinary click follows it.
            true
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // The title bar's left button reports this id; it is registered through
            // setLeftClickListener.
            R.id.tb_left -> {
                finish()
            }
            R.id.tv_my_qrcode -> {
                // Does nothing when there is no account or the account has no phone.
                accountManager.currentAccount?.phone?.let {
                    MyQrcodeActivity.launch(
                        this@SettingActivity,
                        "TAG_TYPE_USER",
                        it
                    )
                }
            }
            R.id.tv_look_inner -> {
                WhoLookMyVisionActivity.launch(this@SettingActivity)
            }
            R.id.tv_clean -> {
                showLoading()
                // The three deletions run on the IO dispatcher, and the nested Main coroutine
                // hides the loader and toasts once they finish.
                GlobalScope.launch(Dispatchers.IO) {
                    tempDir.deleteRecursively()
                    cacheDir?.deleteRecursively()
                    externalCacheDir?.deleteRecursively()
                    GlobalScope.launch(Dispatchers.Main) {
                        dismissLoading()
                        toast("清理缓存成功")
                    }
                }
            }
            R.id.tv_suggest -> {
                SuggesFeedBackActivity.launch(this)
            }
            R.id.btn_exit -> {
                // Logout starts only from the confirm button; cancel just closes the dialog. A
                // failure toasts the returned message or a fallback text.
                CustomDialog(this)
                    .setTitle("提示")
                    .setMessage("确定退出登录吗？")
                    .setConfirmListener("确定") {
                        showLoading()
                        accountManager.logout { success, message ->
                            dismissLoading()
                            if (!success) toast(message ?: "退出账号失败")
                        }
                    }
                    .setCancelListener("取消")
                    .show()
            }
        }
    }
}
