/*
 * Runs a sign-in screen that takes a phone number and a verification code. Text watchers on the
 * two inputs enable the send and login buttons only while the needed fields hold text. After a
 * code is sent, a 60-second countdown keeps the send button disabled. Both network calls show a
 * loading indicator and post their results to the main queue before any view is touched. The login
 * flag picks what follows: registration with the stored phone, the main or class-registration
 * screen, or a toast.
 */
package com.velrito.turnover.ui.login

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.view.View

import androidx.core.content.ContextCompat

import com.velrito.thirdparty.umeng.umengAgent
import com.velrito.turnover.R
import com.velrito.turnover.common.extension.isMobile
import com.velrito.turnover.common.extension.margin
import com.velrito.turnover.common.extension.setClickSpan
import com.velrito.turnover.common.extension.statusBarHeight
import com.velrito.turnover.common.extension.toast
import com.velrito.turnover.common.impl.SimpleTextWatcher
import com.velrito.turnover.common.util.DispatchQueue
import com.velrito.turnover.manager.account.accountManager
import com.velrito.turnover.network.http.ApiHelper
import com.velrito.turnover.network.http.ApiResult
import com.velrito.turnover.network.http.sendLoginCode
import com.velrito.turnover.ui.MainActivity
import com.velrito.turnover.ui.basic.BaseActivity
import com.velrito.turnover.ui.webview.WebActivity

import kotlinx.android.synthetic.main.activity_login.*

class LoginActivity : BaseActivity() {

    // The running countdown, if any, kept so that a restart or onDestroy can cancel it.
    private var timer: CountDownTimer? = null
    // True while the countdown runs, so typing in the phone field cannot re-enable the send button
    // before it ends.
    private var timerRunning: Boolean = false
    // Phone passed to registration when login returns flag 0; it is the server's value, or the
    // typed phone when the server returns none.
    private var registerPhone: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        // Fullscreen is used only from API 23; the title is pushed down by the status bar height
        // so it is not drawn under the bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fullscreen(false)
            // 如果是全屏，需要移动title
            label_title.margin(top = statusBarHeight)
        }
        initView()
        initListener()

        umengAgent.onEvent(this,"pv_login","打开次数")
    }

    // Floating labels start hidden, and the statement line becomes consent text with two tappable
    // spans that open web pages.
    private fun initView() {
        tv_moblie_label.visibility = View.GONE
        tv_code_label.visibility = View.GONE
        // statement
        statement.run {
            append("继续即同意翻面")
            // 用户协议
            append(
                SpannableString("《用户协议》").apply {
                    setClickSpan(ContextCompat.getColor(this@LoginActivity, R.color.colorTitle), null) {
                        WebActivity.launch(this@LoginActivity, "http://www.app-site.example/dist/cdn/protocol/html/turnover-user-policy.html")
                    }
                }
            )
            append("及")
            // 隐私政策
            append(
                SpannableString("《隐私政策》").apply {
                    setClickSpan(ContextCompat.getColor(this@LoginActivity, R.color.colorTitle), null) {
                        WebActivity.launch(this@LoginActivity, "http://www.app-site.example/dist/cdn/protocol/html/trunover-agreement-policy.html")
                    }
                }
            )
            // Without LinkMovementMethod the click spans would not receive taps.
            movementMethod = LinkMovementMethod.getInstance()
        }
    }

    private fun initListener() {
        et_mobile.onFocusChangeListener = View.OnFocusChangeListener { _, focus ->
            if (focus) {
                tv_moblie_label.visibility = View.VISIBLE
            } else {
                // When focus is lost, the label stays only if the field has text, so an empty
                // field shows just its hint.
                tv_moblie_label.visibility = if (et_mobile.text.isNullOrEmpty()) View.GONE else View.VISIBLE
            }
        }
        et_mobile.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                // For example, while the countdown runs, a filled phone field still leaves the
                // send button disabled.
                btn_send.isEnabled = if (timerRunning) {
                    false
                } else {
                    s.isNullOrEmpty().not()
                }
                // Login needs both fields non-empty; the code field's watcher below checks the
                // same pair, so typing in either field updates the button.
                btn_login.isEnabled = if (s.isNullOrEmpty()) {
                    false
                } else {
                    et_code.text.isNullOrEmpty().not()
                }
            }
        })
        et_code.onFocusChangeListener = View.OnFocusChangeListener { _, focus ->
            if (focus) {
                tv_code_label.visibility = View.VISIBLE
            } else {
                tv_code_label.visibility = if (et_code.text.isNullOrEmpty()) View.GONE else View.VISIBLE
            }
        }
        et_code.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                btn_login.isEnabled = if (et_mobile.text.isNullOrEmpty()) {
                    false
                } else {
                    s.isNullOrEmpty().not()
                }
            }
        })
        btn_send.setOnClickListener {
            // The countdown starts only after the server reports the code was sent.
            sendCode { success, error ->
                if (success) {
                    startCountdown()
                } else {
                    toast(error ?: "获取验证码失败")
                }
            }
        }
        btn_login.setOnClickListener {
            // Flag 0 means registration is needed, 1 means logged in, and any other value is a
            // failure shown with its message.
            login { flag, error ->
                when (flag) {
                    0 -> { // 注册
                        // If registerPhone is null, nothing happens and the screen stays open.
                        registerPhone?.run {
                            RegisterInfoActivity.launch(this@LoginActivity, this)
                            finish()
                        }
                    }
                    1 -> { // 登录
                        // A logged-in account without a class goes to class registration instead
                        // of the main screen.
                        val hasClass = accountManager.hasClass
                        val intent = if (hasClass) {
                            Intent(this@LoginActivity, MainActivity::class.java)
                        } else {
                            Intent(this@LoginActivity, RegisterClassActivity::class.java)
                        }
                        startActivity(intent)
                        finish()
                    }
                    else -> {
                        toast(error ?: "登录失败")
                    }
                }
                // The event is sent after every outcome, including local validation failures,
                // because those also call the completion.
                umengAgent.onEvent(this,"pv_login","登录次数")
            }

        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the timer so its ticks stop updating the button after the screen is destroyed.
        stopCountdown()
    }

    private fun sendCode(completion: (success: Boolean, error: String?) -> Unit) {
        val phone = et_mobile.text?.trim()?.toString()
        // A phone that fails isMobile is reported at once, with no network call.
        if (phone != null && phone.isMobile().not()) {
            completion.invoke(false, "号码格式有误")
            return
        }
        showLoading()
        ApiHelper.INSTANCE.sendLoginCode(phone!!) { code, message ->
            dismissLoading()
            // The completion updates views and may start a CountDownTimer, so it is posted to the
            // main queue.
            DispatchQueue.main.post {
                completion.invoke(code == ApiResult.SUCCESSFUL, message)
            }
        }
    }

    private fun login(completion: (result: Int, error: String?) -> Unit) {
        val phone = et_mobile.text?.trim()?.toString()
        // The same phone check as sendCode, returning -1 so the click handler takes its failure
        // branch.
        if (phone != null && phone.isMobile().not()) {
            completion.invoke(-1, "无效的手机号")
            return
        }
        val code = et_code.text?.trim()?.toString()
        if (code.isNullOrEmpty()) {
            completion.invoke(-1, "无效的验证码")
            return
        }
        showLoading()
        accountManager.login(phone, code) { flag, registerPhone, error ->
            // flag = 0 表示需要注册
            // flag = 1 表示登录成功
            // flag = -1 表示登录失败
            dismissLoading()
            DispatchQueue.main.post {
                // Any error, even an empty one, overrides the flag with -1; an empty message falls
                // back to the default text.
                if (error != null) {
                    completion(-1, if (error.isEmpty()) "登录失败" else error)
                } else {
                    // Stored before the completion runs so the flag-0 branch can read it.
                    this@LoginActivity.registerPhone = registerPhone ?: phone
                    completion.invoke(flag, null)
                }
            }
        }
    }

    // Stopping first means a repeated send never leaves two timers running.
    private fun startCountdown() {
        stopCountdown()
        btn_send.isEnabled = false
        val timer = object : CountDownTimer(60000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Integer division truncates, so 59,400 ms remaining shows "59s".
                val second = millisUntilFinished / 1000
                btn_send?.run { text = "${second}s" }
            }

            // Re-enables sending with a resend label, whatever the phone field holds.
            override fun onFinish() {
                btn_send.isEnabled = true
                btn_send.text = "重发"
                timerRunning = false
            }
        }
        this.timer = timer
        timer.start()
        this.timerRunning = true
    }

    // Also works when no timer exists, because the null check skips cancel.
    private fun stopCountdown() {
        this.timer?.cancel()
        this.timer = null
        this.timerRunning = false
    }
}
