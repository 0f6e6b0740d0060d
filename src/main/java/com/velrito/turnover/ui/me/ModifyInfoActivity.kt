/*
 * Lets the signed-in user edit their display name, signature and avatar, then save them to their
 * account. initView caps the name at 15 characters and the signature at 20, and fills the fields
 * from the current account. It keeps the avatar source in the avatar view's tag, and a result from
 * the avatar picker replaces that tag. updateProfile reads the tag on a background queue and
 * uploads a local file first. It then writes all three fields into the account info, passes it to
 * updateAccount and closes the screen on success.
 */
package com.velrito.turnover.ui.me

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.widget.EditText
import com.velrito.turnover.R
import com.velrito.turnover.common.extension.hasFile
import com.velrito.turnover.common.extension.isUrl
import com.velrito.turnover.common.extension.loadImage
import com.velrito.turnover.common.extension.loadImageWithoutCache
import com.velrito.turnover.common.extension.toast
import com.velrito.turnover.common.impl.SimpleTextWatcher
import com.velrito.turnover.common.util.DispatchQueue
import com.velrito.turnover.manager.account.accountManager
import com.velrito.turnover.manager.account.updateAccount
import com.velrito.turnover.manager.media.MediaUploader
import com.velrito.turnover.model.account.AccountInfo
import com.velrito.turnover.ui.basic.BaseActivity
import com.velrito.turnover.widget.AvatarView
import com.velrito.turnover.widget.TitleBar
import com.velrito.turnover.widget.TurnoverButton
import java.io.File

class ModifyInfoActivity : BaseActivity() {
    companion object {
        private const val REQUEST_CODE_SELECT_AVATAR = 100
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_modify_info)
        initView()
        initListener()
    }

    private fun initView() {
        findViewById<EditText>(R.id.et_outer_name).let {
            // The input filter stops typing past 15 characters, and updateProfile checks the same
            // limit again on the trimmed text.
            it.filters = arrayOf(InputFilter.LengthFilter(15))
        }
        findViewById<EditText>(R.id.et_outer_sign).let {
            it.filters = arrayOf(InputFilter.LengthFilter(20))
        }
        // The length filters are set before this return, so they apply even with no signed-in
        // account; the fields then stay empty.
        val info: AccountInfo = accountManager.currentAccount?.info ?: return
        findViewById<AvatarView>(R.id.outer_avatar).let {
            it.loadImage(info.avatar)
            // The tag is where updateProfile later reads the avatar to save, not the account, so
            // any new choice must update it.
            it.tag = info.avatar
        }
        findViewById<EditText>(R.id.et_outer_name).let {
            it.setText(info.name)
        }
        findViewById<EditText>(R.id.et_outer_sign).let {
            it.setText(info.sign)
        }
    }

    private fun initListener() {
        findViewById<TitleBar>(R.id.title_bar).let {
            it.setLeftClickListener { finish() }
        }
        findViewById<AvatarView>(R.id.outer_avatar).let {
            it.setOnClickListener {
                val account = accountManager.currentAccount
                // An empty string is passed when there is no account or no avatar.
                val avatar = account?.info?.avatar ?: ""
                UpdateUserAvatarActivity.launch(
                    this,
                    avatar,
                    true,
                    REQUEST_CODE_SELECT_AVATAR
                )
            }
        }
        findViewById<EditText>(R.id.et_outer_name).let {
            it.addTextChangedListener(object : SimpleTextWatcher() {
                override fun afterTextChanged(s: Editable?) {
                    // Save is disabled while the name field is empty: clearing "Ann" disables it,
                    // and typing one character enables it again.
                    findViewById<TurnoverButton>(R.id.btn_save).isEnabled =
                        !findViewById<EditText>(R.id.et_outer_name).text.isNullOrEmpty() &&
                                !s.isNullOrEmpty()
                }
            })
        }
        findViewById<TurnoverButton>(R.id.btn_save).let {
            it.setOnClickListener {
                updateProfile()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (
            requestCode == REQUEST_CODE_SELECT_AVATAR &&
            resultCode == Activity.RESULT_OK &&
            data != null
        ) {
            // The picker returns its choice under "extra_current_avatar"; a missing or empty value
            // keeps the previous avatar and tag.
            val avatar = data.getStringExtra("extra_current_avatar")
            if (!avatar.isNullOrEmpty()) {
                findViewById<AvatarView>(R.id.outer_avatar).let {
                    // Loaded without cache so that a new image at an already cached path or URL
                    // shows its new content.
                    it.loadImageWithoutCache(avatar)
                    it.tag = avatar
                }
            }
        }
    }

    private fun updateProfile() {
        val info: AccountInfo = accountManager.currentAccount?.info ?: run {
            toast("当前账户无效")
            return
        }
        // The text is trimmed first, so "  Ann  " is saved as "Ann" and a name of only spaces
        // fails the empty check below.
        val name = findViewById<EditText>(R.id.et_outer_name).text?.trim()?.toString() ?: ""
        if (name.length > 15) {
            toast("用户名称不能超过15个字符")
            return
        }
        if (name.isEmpty()) {
            toast("用户名称不能为空")
            return
        }
        val sign = findViewById<EditText>(R.id.et_outer_sign).text?.trim()?.toString() ?: ""
        if (sign.length > 20) {
            toast("签名不能超过20个字符")
            return
        }
        // The loading state shown here is dismissed inside the updateAccount callback.
        showLoading()
        DispatchQueue.global.postRunnable {
            // The avatar view's tag holds either a remote URL or a local file path
            var avatar = findViewById<AvatarView>(R.id.outer_avatar).tag as String
            // Only a non-URL value that names an existing file is uploaded; a URL is saved as it
            // stands.
            if (!avatar.isUrl() && avatar.hasFile()) {
                MediaUploader.INSTANCE.uploadMedia(File(avatar), null) { model, errMsg ->
                    avatar = model?.downloadUrl ?: ""
                }
            }
            // These writes change the info object held by the current account before updateAccount
            // is called.
            info.name = name
            info.avatar = avatar
            info.sign = sign
            // On failure the message from updateAccount is shown, or a default message when it is
            // null.
            accountManager.updateAccount(info) { success, errMsg ->
                dismissLoading()
                if (success) {
                    toast("修改成功")
                    finish()
                } else {
                    toast(errMsg ?: "修改失败")
                }
            }
        }
    }
}
