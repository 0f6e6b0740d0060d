/*
 * Shows one image vision as a child of a VisionFragment. onDataChanged resolves an image path from
 * the model's remote contents or local files, loads it sized to the ImageView once layout has run,
 * and binds the avatar, text, location and comments. The comment and avatar buttons pass the model
 * up to the parent only when the parent is a VisionFragment, and tapping the image opens the
 * preview. updateComment drops a comment and refreshes the list and barrage.
 */
package com.velrito.turnover.ui.vision

import android.os.Bundle
import android.view.View
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout

import com.velrito.turnover.R
import com.velrito.turnover.common.Event
import com.velrito.turnover.common.extension.dip
import com.velrito.turnover.common.extension.loadImageForSize
import com.velrito.turnover.common.extension.padding
import com.velrito.turnover.common.extension.repeatClickLock
import com.velrito.turnover.common.extension.screenHeight
import com.velrito.turnover.common.extension.screenWidth
import com.velrito.turnover.common.extension.toJson
import com.velrito.turnover.manager.account.accountManager
import com.velrito.turnover.model.moment.CommentModel
import com.velrito.turnover.model.vision.VisionModel
import com.velrito.turnover.widget.AvatarView

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class VisionImageFragment : VisionBaseFragment(R.layout.fragment_vision_image) {

    /**
     * The last resolved image path, or null when neither contents nor locals gave an entry.
     */
    var path: String? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initView()
    }

    override fun onDataChanged() {
        super.onDataChanged()
        val model = model ?: return
        // True for both a null and an empty list, so contents = [] falls through to the first
        // local file.
        val empty = model.contents.isNullOrEmpty()
        // Remote images use the "_1x" variant unless they are GIFs; otherwise fall back to the local file
        val file = when (empty) {
            false -> model.contents?.firstOrNull()?.let {
                // Case-insensitive, so an ext of "GIF" also loads the unsuffixed image.
                when (it.ext.equals("gif", true)) {
                    true -> it.image
                    else -> "${it.image}_1x"
                }
            }
            else -> model.locals?.firstOrNull()?.filePath
        }
        path = file

        if (file != null) {
            // Falls back to the screen size for each dimension when the ImageView cannot be found.
            val postAction = {
                requireView().findViewById<ImageView>(R.id.iv_image)?.apply {
                    loadImageForSize(
                        file,
                        requireView().findViewById<ImageView>(R.id.iv_image)?.width
                            ?: screenWidth,
                        requireView().findViewById<ImageView>(R.id.iv_image)?.height
                            ?: screenHeight
                    )
                }
            }
            // Posting defers the load until after the pending layout pass, so the view reports its
            // laid-out width and height instead of zero.
            requireView().findViewById<ImageView>(R.id.iv_image)?.post { postAction() }
        }


        model.user.bindAvatar()
        model.text.setDescriptor()
        model.location?.note.setLocation()

        model.comments?.let {
            it.setComment()
        }

        // False when there is no current account, since the phone is then null.
        val isMine = model.user == accountManager.currentAccount?.phone
        // isOtherWorld() must be exactly false, so a null result leaves the padding off. The
        // padding is also applied only outside detail mode and only on the user's own visions.
        if (!isDetail && isMine && isOtherWorld() == false) {
            requireView().findViewById<ConstraintLayout>(R.id.layout_bottom)
                .padding(bottom = requireContext().dip(64))
        }

        // Listeners are set again on every data change, so each one captures the latest model.
        requireView().findViewById<ImageView>(R.id.iv_comment)?.setOnClickListener {
            it.repeatClickLock()
            val fragment = parentFragment
            if (fragment is VisionFragment) {
                fragment.clickComment(model)
            }
        }
        requireView().findViewById<AvatarView>(R.id.avatar).setOnClickListener {
            it.repeatClickLock()
            val fragment = parentFragment
            if (fragment is VisionFragment) {
                fragment.clickAvatar(model)
            }
        }
    }

    private fun initView() {
        requireView().findViewById<ImageView>(R.id.iv_image)?.setOnClickListener {
            it.repeatClickLock()
            launchPreview()
        }
    }

    /**
     * Removes the given comment from the model's list, rebinds the remaining comments and restarts
     * the barrage. Nothing changes when the model or its comments are null.
     */
    override fun updateComment(item: CommentModel) {
        super.updateComment(item)
        val model = model
        model?.comments?.remove(item)
        model?.comments?.let {
            it.setComment()
        }
        startBarrage()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {
        when (event.action) {
            "event_vision_deleted" -> Unit
        }
    }

    companion object {
        /**
         * Stores the model as JSON under TAG_MODEL and the position under TAG_POSITION in the
         * arguments.
         */
        fun newInstance(model: VisionModel, position: Int): VisionImageFragment {
            return VisionImageFragment().apply {
                arguments = Bundle().apply {
                    putString("TAG_MODEL", model.toJson())
                    putInt("TAG_POSITION", position)
                }
            }
        }
    }
}
