/*
 * Collects the second step of sign-up: a nickname and an avatar for each of two profiles, outer
 * and inner, for a phone number passed in by the previous screen. Avatars start as random defaults
 * chosen by gender. Each avatar view's tag holds the current URL or local path, and the picker
 * screen can replace it. Tapping next validates the input, uploads any local avatar files on a
 * background coroutine, builds an AccountInfo and registers it through accountManager. On success
 * it opens RegisterClassActivity, posts a finish event and closes itself.
 */
package com.velrito.turnover.ui.login

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.view.View

import com.velrito.thirdparty.umeng.umengAgent
import com.velrito.turnover.R
import com.velrito.turnover.common.DEFAULT_USER_AVATARS
import com.velrito.turnover.common.Event
import com.velrito.turnover.common.extension.statusBarHeight
import com.velrito.turnover.common.extension.hasFile
import com.velrito.turnover.common.extension.isMobile
import com.velrito.turnover.common.extension.isUrl
import com.velrito.turnover.common.extension.loadImageWithoutCache
import com.velrito.turnover.common.extension.padding
import com.velrito.turnover.common.extension.toast
import com.velrito.turnover.common.impl.SimpleTextWatcher
import com.velrito.turnover.common.util.DispatchQueue
import com.velrito.turnover.manager.account.accountManager
import com.velrito.turnover.manager.media.MediaUploader
import com.velrito.turnover.model.account.AccountInfo
import com.velrito.turnover.ui.basic.BaseActivity
import com.velrito.turnover.ui.me.UpdateUserAvatarActivity

import java.io.File
import java.util.concurrent.CountDownLatch

import kotlinx.android.synthetic.main.activity_register_profile.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.EventBus

class RegisterProfileActivity : BaseActivity(), View.OnClickListener {

    companion object {
        private const val EXTRA_REGISTER_PHONE = "extra_register_phone"
        private const val EXTRA_REGISTER_GENDER = "extra_register_outer_avatar"
        private const val EXTRA_REGISTER_BIRTHDAY = "extra_register_outer_name"
        private const val REQUEST_CODE_SELECT_AVATAR = 100
        private const val STATE_IS_INNER = "state_is_inner"
        private const val STATE_OUTER_AVATAR = "state_outer_avatar"
        private const val STATE_INNER_AVATAR = "state_inner_avatar"

        /**
         * Starts this screen with the sign-up data. A null birthday is passed through and later
         * copied into AccountInfo as is.
         */
        fun launch(context: Context, phone: String, gender: Int, birthday: String?) {
            val intent = Intent(context, RegisterProfileActivity::class.java)
            intent.putExtra(EXTRA_REGISTER_PHONE, phone)
            intent.putExtra(EXTRA_REGISTER_GENDER, gender)
            intent.putExtra(EXTRA_REGISTER_BIRTHDAY, birthday)
            context.startActivity(intent)
        }
    }

    /**
     * Filled in onCreate from the launch intent or from saved state. It must be non-null and pass
     * isMobile before register runs, because register and setupInfo use it with the non-null
     * assertion.
     */
    private var registerPhone: String? = null

    private var registerGender: Int? = null

    private var registerBirthday: String? = null

    /**
     * Records which avatar view opened the picker, so onActivityResult knows which view to update.
     * It is saved in the instance state because the activity may be recreated while the picker is
     * showing.
     */
    private var isInner = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register_profile)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fullscreen(true)
            title_bar.padding(top = statusBarHeight)
        }

        // The sign-up fields are read before initView because randomSetAvatar picks its pool from
        // registerGender. A missing gender defaults to 1.
        if (savedInstanceState != null) {
            registerPhone = savedInstanceState.getString(EXTRA_REGISTER_PHONE)
            registerGender = savedInstanceState.getInt(EXTRA_REGISTER_GENDER, 1)
            registerBirthday = savedInstanceState.getString(EXTRA_REGISTER_BIRTHDAY)
        } else {
            registerPhone = intent.getStringExtra(EXTRA_REGISTER_PHONE)
            registerGender = intent.getIntExtra(EXTRA_REGISTER_GENDER, 1)
            registerBirthday = intent.getStringExtra(EXTRA_REGISTER_BIRTHDAY)
        }

        initView()
        initListener()

        // Restored avatars are applied after initView, so they replace the random defaults that
        // initView has just set.
        if (savedInstanceState != null) {
            isInner = savedInstanceState.getBoolean(STATE_IS_INNER, false)
            savedInstanceState.getString(STATE_OUTER_AVATAR)?.let {
                outer_avatar.loadImageWithoutCache(it)
                outer_avatar.tag = it
            }
            savedInstanceState.getString(STATE_INNER_AVATAR)?.let {
                inner_avatar.loadImageWithoutCache(it)
                inner_avatar.tag = it
            }
        }

        umengAgent.onEvent(this, "pv_login", "跳转到表世界资料页")
    }

    /**
     * 初始化布局
     */
    private fun initView() {
        randomSetAvatar()

        // Limits each nickname to 15 characters as the user types, which matches the limit that
        // check reports.
        et_outer_name.filters = arrayOf(InputFilter.LengthFilter(15))
        et_inner_name.filters = arrayOf(InputFilter.LengthFilter(15))
    }

    /**
     * 初始化监听器
     */
    private fun initListener() {
        title_bar.setLeftClickListener {
            finish()
        }

        et_outer_name.addTextChangedListener(object: SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                checkNextStep()
            }
        })

        et_inner_name.addTextChangedListener(object: SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                checkNextStep()
            }
        })

        outer_avatar.setOnClickListener(this)

        inner_avatar.setOnClickListener(this)

        btn_next.setOnClickListener(this)
    }

    /**
     * Saves the sign-up fields, the picker target and both avatar tags, which onCreate reads back.
     * The gender is written only when it is non-null.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(EXTRA_REGISTER_PHONE, registerPhone)
        registerGender?.let { outState.putInt(EXTRA_REGISTER_GENDER, it) }
        outState.putString(EXTRA_REGISTER_BIRTHDAY, registerBirthday)
        outState.putBoolean(STATE_IS_INNER, isInner)
        outState.putString(STATE_OUTER_AVATAR, outer_avatar.tag as? String)
        outState.putString(STATE_INNER_AVATAR, inner_avatar.tag as? String)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The result code is not checked. Any returned intent with a non-empty avatar string
        // replaces the avatar of the view that isInner names.
        if (requestCode == REQUEST_CODE_SELECT_AVATAR && data != null) {
            val avatarUrl = data.getStringExtra("extra_current_avatar")
            if (!avatarUrl.isNullOrEmpty()) {
                if (isInner) {
                    inner_avatar.loadImageWithoutCache(avatarUrl)
                    inner_avatar.tag = avatarUrl
                } else {
                    outer_avatar.loadImageWithoutCache(avatarUrl)
                    outer_avatar.tag = avatarUrl
                }
            }
            // A tag change does not fire the text watchers, so the next button state is recomputed
            // here.
            checkNextStep()
        }
    }

    override fun onClick(v: View?) {
        when(v?.id) {
            R.id.outer_avatar -> {
                isInner = false
                // The current tag is passed to the picker, or an empty string when the tag is
                // unset or not a String.
                UpdateUserAvatarActivity.launch(this, outer_avatar.tag as? String ?: "", true, REQUEST_CODE_SELECT_AVATAR)
            }

            R.id.inner_avatar -> {
                isInner = true
                UpdateUserAvatarActivity.launch(this, inner_avatar.tag as? String ?: "", true, REQUEST_CODE_SELECT_AVATAR)
            }

            R.id.btn_next -> {
                val phone = registerPhone
                // The phone is checked first because register and setupInfo assert it is non-null.
                if (phone.isNullOrEmpty() || !phone.isMobile()) {
                    toast("无效的手机号")
                    return
                }
                // An avatar tag can be null when the gender was neither 1 nor 2, because
                // randomSetAvatar then sets no default.
                if (outer_avatar.tag == null || inner_avatar.tag == null) {
                    toast("请选择头像")
                    return
                }

                val errMsg = check()
                if (errMsg != null) {
                    toast(errMsg)
                    return
                }

                showLoading()
                // The callback is posted to the main thread by register, so the views and toasts
                // can be used here. It is skipped if the activity is finishing or destroyed, and
                // in that case the loading indicator is not dismissed.
                register { success, errMsg ->
                    dismissLoading()
                    if (success) {
                        // 注册成功，进入下一步
                        startActivity(Intent(this, RegisterClassActivity::class.java))
                        EventBus.getDefault().post(Event("event_finish_register_profile"))
                        finish()

                        umengAgent.onEvent(this, "pv_in_info", "填写表里世界资料")
                    } else {
                        toast(errMsg ?: "账号注册失败")
                    }
                }
            }
        }
    }

    /**
     * 随机设置表里世界头像
     */
    private fun randomSetAvatar() {
        // Gender 1 draws from default avatar indices 0 to 3, and gender 2 from 4 to 7. Any other
        // value leaves the pool empty, so no default is set and both tags stay null.
        val pool = mutableListOf<Int>()
        when(registerGender) {
            1 -> pool.addAll(listOf(0, 1, 2, 3))
            2 -> pool.addAll(listOf(4, 5, 6, 7))
        }

        var outerAvatarUrl = ""
        var innerAvatarUrl = ""
        // The two shuffled indices are distinct. The first goes to the outer avatar and the second
        // to the inner one. For example, a shuffle of [2, 0, 3, 1] gives the outer avatar index 2
        // and the inner avatar index 0.
        pool.shuffled().take(2).forEach {
            if (outerAvatarUrl.isEmpty()) {
                outerAvatarUrl = DEFAULT_USER_AVATARS[it]
            } else {
                innerAvatarUrl = DEFAULT_USER_AVATARS[it]
            }
        }

        if (outerAvatarUrl.isNotEmpty()) {
            outer_avatar.loadImageWithoutCache(outerAvatarUrl)
            outer_avatar.tag = outerAvatarUrl
        }
        if (innerAvatarUrl.isNotEmpty()) {
            inner_avatar.loadImageWithoutCache(innerAvatarUrl)
            inner_avatar.tag = innerAvatarUrl
        }
    }

    /**
     * 检查是否填写完成
     */
    private fun checkNextStep() {
        // The button is enabled only when both avatar tags are set and both trimmed names are
        // non-empty. Names made only of spaces count as empty.
        val outerName = et_outer_name.text?.trim()?.toString()
        val innerName = et_inner_name.text?.trim()?.toString()
        btn_next.isEnabled = outer_avatar.tag != null && !outerName.isNullOrEmpty() && inner_avatar.tag != null && !innerName.isNullOrEmpty()
    }

    /**
     * 检查信息是否填写正确
     */
    private fun check(): String? {
        // Returns the first error message found, in a fixed order: the outer name, the inner name,
        // then the outer and inner avatars. It returns null when every check passes.
        val outerName = et_outer_name.text.trim().toString()
        if (outerName.isEmpty()) {
            return "表世界昵称不能为空"
        }
        if (et_outer_name.text.trim().toString().length > 15) {
            return "表世界昵称不能超过15个字符"
        }

        val innerName = et_inner_name.text.trim().toString()
        if (innerName.isEmpty()) {
            return "里世界昵称不能为空"
        }
        if (et_inner_name.text.trim().toString().length > 15) {
            return "里世界昵称不能超过15个字符"
        }

        // The tag must be a String, because uploadAvatar casts it with as? and would treat any
        // other type as missing.
        if (outer_avatar.tag !is String) {
            return "表世界头像不能为空"
        }

        if (inner_avatar.tag !is String) {
            return "里世界头像不能为空"
        }

        return null
    }

    /**
     * Chains the upload and the account registration. Both outcomes reach completion on the main
     * thread through DispatchQueue.main.
     */
    private fun register(completion: (Boolean, String?) -> Unit) {
        uploadAvatar { outerAvatar, innerAvatar, errMsg ->
            if (isDestroyed || isFinishing) return@uploadAvatar

            if (outerAvatar != null && innerAvatar != null) {
                // 头像就绪，开始注册
                val info = setupInfo(outerAvatar, innerAvatar)
                // The non-null assertion holds because onClick has already rejected a null or
                // empty phone.
                accountManager.register(registerPhone!!, info) { success, errMsg ->
                    DispatchQueue.main.post {
                        completion.invoke(success, errMsg)
                    }
                }
            } else {
                // 上传失败
                DispatchQueue.main.post {
                    completion.invoke(false, "头像上传失败，请稍后再试")
                }
            }
        }
    }

    private fun uploadAvatar(completion: (String?, String?, String?) -> Unit) {
        // Runs on the IO dispatcher and reads the tags from there. A tag is either a URL, which is
        // kept as is, or a local path. The two uploads run one after the other.
        GlobalScope.launch(Dispatchers.IO) {
            var outerAvatar = outer_avatar.tag as? String
            var innerAvatar = inner_avatar.tag as? String

            // 本地图片先上传，等待上传结果后再继续
            outerAvatar?.let {
                // Only a non-URL string that names an existing file is uploaded. Any other non-URL
                // string is passed on unchanged.
                if (!it.isUrl() && it.hasFile()) {
                    val latch = CountDownLatch(1)
                    MediaUploader.INSTANCE.uploadMedia(File(it), null) { model, errMsg ->
                        outerAvatar = model?.downloadUrl
                        latch.countDown()
                    }
                    // Blocks this IO thread until the upload callback counts down. The callback
                    // sets the avatar to the returned download URL, or to null when no model comes
                    // back. An exception while waiting is ignored and the current value is kept.
                    try {
                        latch.await()
                    } catch (e: Exception) {
                    }
                }
            }

            innerAvatar?.let {
                if (!it.isUrl() && it.hasFile()) {
                    val latch = CountDownLatch(1)
                    MediaUploader.INSTANCE.uploadMedia(File(it), null) { model, errMsg ->
                        innerAvatar = model?.downloadUrl
                        latch.countDown()
                    }
                    try {
                        latch.await()
                    } catch (e: Exception) {
                    }
                }
            }

            // A null avatar at this point, from a missing tag or a failed upload, makes register
            // report an avatar upload failure instead of registering.
            val errMsg = if (outerAvatar == null || innerAvatar == null) "上传失败" else null
            completion.invoke(outerAvatar, innerAvatar, errMsg)
        }
    }

    /**
     * Both nicknames are trimmed again here, so the stored names match what check validated. The
     * gender assertion holds because onCreate always assigns an Int.
     */
    private fun setupInfo(outerAvatar: String, innerAvatar: String): AccountInfo {
        val info = AccountInfo()
        info.id = registerPhone!!
        info.birthday = registerBirthday
        info.gender = registerGender!!
        info.name = et_outer_name.text.trim().toString()
        info.innerName = et_inner_name.text.trim().toString()
        info.avatar = outerAvatar
        info.innerAvatar = innerAvatar
        return info
    }

}
