/*
 * Saves a new avatar for the account. A local file path is first uploaded through MediaUploader.
 * The resulting path is then written to myInfo.avatar and sent with accountManager.updateAccount,
 * whose callback dismisses loading and toasts success or the error message.
 */
package com.velrito.turnover.ui.moment

import androidx.fragment.app.FragmentActivity
import com.velrito.turnover.common.extension.toast
import com.velrito.turnover.common.extension.hasFile
import com.velrito.turnover.common.extension.isUrl
import com.velrito.turnover.manager.account.accountManager
import com.velrito.turnover.manager.account.updateAccount
import com.velrito.turnover.manager.media.MediaUploader
import com.velrito.turnover.model.account.AccountInfo
import com.velrito.turnover.network.http.response.UploadResultModel
import com.velrito.turnover.ui.basic.BaseActivity

import java.io.File

internal class SaveMomentAvatarAction(
    private val myInfo: AccountInfo,
    private val activity: FragmentActivity,
    private val fragment: MomentFragment,
    private val avatarPath: String
) : Runnable {
    override fun run() {
        var uploadedPath = avatarPath
        // A path that is already a URL, or for which hasFile is false, is stored as given without
        // any upload.
        if (!uploadedPath.isUrl() && avatarPath.hasFile()) {
            // The callback writes the download URL into uploadedPath, or an empty string when there
            // is no result.
            MediaUploader.INSTANCE.uploadMedia(File(avatarPath), null) { newModel: UploadResultModel?, message ->
                uploadedPath = newModel?.downloadUrl ?: ""
            }
        }
        // myInfo is changed in place before the account update is sent.
        myInfo.avatar = uploadedPath
        accountManager.updateAccount(myInfo) { success, message ->
            (activity as? BaseActivity)?.dismissLoading()
            if (success) activity.toast("修改成功")
            else activity.toast(message ?: "修改失败")
        }
    }
}
