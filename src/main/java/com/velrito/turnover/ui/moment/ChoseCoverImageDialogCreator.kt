/*
 * Builds the cover-image chooser dialog for a MomentFragment, or returns null when the fragment
 * has no context. Tapping add closes the dialog and opens GalleryActivity from the fragment, while
 * the bottom button passes the chosen path to updateMyCover.
 */
package com.velrito.turnover.ui.moment

import com.velrito.turnover.ui.dialog.ChoseCoverImageDialog
import com.velrito.turnover.ui.gallery.GalleryActivity

//选择图片dialog
internal class ChoseCoverImageDialogCreator(private val fragment: MomentFragment) : (() -> ChoseCoverImageDialog?) {
    override fun invoke(): ChoseCoverImageDialog? = fragment.context?.run {
        ChoseCoverImageDialog.Builder(this)
            .setTitle("更换表世界封面图")
            .setBottomButtonText("确定")
            .setOnClickAddListener {
                it.dismiss()
                GalleryActivity.launch(fragment, 300, 1, 0, true, false)
            }
            .setOnClickBottomButtonListener { dialog, _, path ->
                fragment.updateMyCover(path)
                dialog.dismiss()
            }.create()
    }

}
