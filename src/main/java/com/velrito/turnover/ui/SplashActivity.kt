/*
 * Shows a launch screen that asks once for consent to the policy text, remembered in MMKV, then
 * requests storage and phone-state permissions and finally opens the login, class registration or
 * main screen. Control runs from onCreate to the consent dialog, then checkPermissions, then
 * launch. Refusing consent or cancelling the permission prompt finishes the activity.
 */
package com.velrito.turnover.ui

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import androidx.core.content.ContextCompat
import com.velrito.turnover.R
import com.velrito.turnover.manager.account.accountManager
import com.velrito.turnover.ui.basic.BaseActivity
import com.velrito.turnover.ui.dialog.CustomDialog
import com.velrito.turnover.ui.login.LoginActivity
import com.velrito.turnover.ui.login.RegisterClassActivity
import com.velrito.turnover.ui.webview.WebActivity
import com.tencent.mmkv.MMKV

class SplashActivity : BaseActivity() {
    /**
     * Default MMKV store, created on first use; it holds the PolicyShown flag across restarts.
     */
    private val mmkv by lazy { MMKV.defaultMMKV() }
    /**
     * Lazy, so it is built on first use in onCreate, when the activity context needed by
     * ContextCompat.getColor is attached.
     */
    private val policy by lazy {
        SpannableString(
            "尊敬的用户，感谢您对翻面的信任！我们依据最新的监管要求更新了翻面的《用户协议》及《隐私政策》，特向您说明如下：\n" +
                "1、为向您提供翻面相关基本功能，我们会收集、使用必要的信息；\n" +
                "2、基于您的授权，相关功能会使用到联系人、位置等等信息，您有权拒绝或取消授权；\n" +
                "3、我们会采取业界先进的安全措施保护您的信息安全；\n" +
                "4、未经您同意，我们不会从第三方处获取、共享或向其提供您的信息；\n" +
                "5、您可以查询、更正、删除您的个人信息。"
        ).apply {
            // Span ranges are start-inclusive and end-exclusive, so offsets 33 to 38 turn blue,
            // and the next span makes the same range clickable.
            setSpan(ForegroundColorSpan(ContextCompat.getColor(this@SplashActivity, R.color.blue)), 33, 39, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    WebActivity.launch(
                        this@SplashActivity,
                        "http://www.app.example/dist/cdn/protocol/html/turnover-user-policy.html"
                    )
                }

                // The empty override drops ClickableSpan's default link color and underline, so
                // only the blue ForegroundColorSpan styles this text.
                override fun updateDrawState(ds: TextPaint) {}
            }, 33, 39, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            setSpan(ForegroundColorSpan(ContextCompat.getColor(this@SplashActivity, R.color.blue)), 40, 46, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    WebActivity.launch(
                        this@SplashActivity,
                        "http://www.app.example/dist/cdn/protocol/html/trunover-agreement-policy.html"
                    )
                }

                override fun updateDrawState(ds: TextPaint) {}
            }, 40, 46, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 以 FLAG_ACTIVITY_BROUGHT_TO_FRONT 启动时直接关闭
        if (intent.flags and Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT != 0) {
            finish()
            return
        }

        // decodeBool returns false for a key that was never written, so a first launch shows the
        // consent dialog.
        if (mmkv.decodeBool("PolicyShown")) {
            checkPermissions()
        } else {
            CustomDialog(this, false)
                .setTitle("提示")
                .setMessage(policy)
                .setConfirmListener("同意") {
                    // Stored before permissions are requested, so consent is not asked again even
                    // if permissions are later denied.
                    mmkv.encode("PolicyShown", true)
                    checkPermissions()
                }
                .setCancelListener("拒绝") {
                    finish()
                }
                .show()
        }
    }

    /**
     * Back presses are ignored, so the user must answer the dialogs to leave this screen.
     */
    override fun onBackPressed() {}

    private fun checkPermissions(): Unit = requestPermissions(arrayOf(
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_PHONE_STATE
    )) {
        // On a false result the dialog's confirm button calls checkPermissions again, repeating
        // until permissions are granted or the user cancels.
        if (it)
            launch()
        else
            CustomDialog(this)
                .setTitle("提示")
                .setMessage("翻面需要获取存储和电话权限，便于程序的正常使用。")
                .setConfirmListener("确定") { checkPermissions() }
                .setCancelListener("取消") { finish() }
                .show()
    }

    /**
     * Goes to login with no account, to class registration with an account but no class, and to
     * main otherwise; finish removes the splash from the back stack.
     */
    private fun launch() {
        startActivity(
            if (accountManager.hasAccount)
                if (!accountManager.hasClass)
                    Intent(this, RegisterClassActivity::class.java)
                else
                    Intent(this, MainActivity::class.java)
            else
                Intent(this, LoginActivity::class.java)
        )
        finish()
    }
}
