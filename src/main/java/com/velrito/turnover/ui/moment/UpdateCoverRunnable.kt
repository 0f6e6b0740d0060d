/*
 * Sets the account's cover image and saves the account, then hides the activity's loading
 * indicator when the save reports back.
 */
package com.velrito.turnover.ui.moment

import com.velrito.turnover.common.extension.hasFile
import com.velrito.turnover.common.extension.isUrl
import com.velrito.turnover.common.extension.toast
import com.velrito.turnover.manager.account.accountManager
import com.velrito.turnover.manager.account.updateAccount
import com.velrito.turnover.manager.media.MediaUploader
import com.velrito.turnover.model.account.AccountInfo
import com.velrito.turnover.ui.basic.BaseActivity
import java.io.File

internal class UpdateCoverRunnable(
    val fragment: MomentFragment,
    val imagePath: String,
    val myInfo: AccountInfo
) : Runnable {

    override fun run() {
        var bg = imagePath
        // Local images are uploaded first so the cover points at the remote copy
        if (!imagePath.isUrl() && imagePath.hasFile()) {
            MediaUploader.INSTANCE.uploadMedia(File(imagePath), null) { result, _ ->
                bg = result?.downloadUrl ?: ""
            }
        }
        // bg still holds the original path unless the upload callback has already replaced it,
        // with the download URL or with an empty string when the result is null.
        myInfo.cover = bg
        accountManager.updateAccount(myInfo) { success, msg ->
            (fragment.activity as BaseActivity).dismissLoading()
            if (!success) {
                // Falls back to a fixed message when the account manager gives no text.
                fragment.requireContext().toast(msg ?: "修改失败")
            }
        }
    }
}
