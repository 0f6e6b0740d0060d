/*
 * Base class for one page of a vision pager hosted inside a VisionFragment, sharing the parent's
 * VisionFragmentViewModel through the parent's view-model store. onViewCreated reads the vision
 * model and page position from the arguments, wires the barrage view's comment clicks, and calls
 * onDataChanged, which subclasses extend to bind their own views. The barrage plays only while
 * this page is the parent's selected page and both fragments are resumed, and stops on pause, on
 * hide or after a comment is deleted. Subclasses customise behaviour through onDataChanged,
 * updateComment, doOnResume and doOnPause.
 */
package com.velrito.turnover.ui.vision

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.LayoutRes
import androidx.lifecycle.SavedStateViewModelFactory

import com.velrito.turnover.R
import com.velrito.turnover.TurnoverApplication
import com.velrito.turnover.common.extension.ViewModelLazy
import com.velrito.turnover.common.extension.copyToClipboard
import com.velrito.turnover.common.extension.fromJson
import com.velrito.turnover.common.extension.gone
import com.velrito.turnover.common.extension.toMomentTime
import com.velrito.turnover.common.extension.toast
import com.velrito.turnover.common.extension.visible
import com.velrito.turnover.manager.account.accountManager
import com.velrito.turnover.manager.account.visionManager
import com.velrito.turnover.model.moment.CommentModel
import com.velrito.turnover.model.vision.VisionModel
import com.velrito.turnover.ui.basic.BaseActivity
import com.velrito.turnover.ui.basic.BaseFragment
import com.velrito.turnover.ui.dialog.SimplePickerDialog
import com.velrito.turnover.widget.AvatarView
import com.velrito.turnover.widget.danmu.QBarrageView

import org.greenrobot.eventbus.EventBus

open class VisionBaseFragment(@LayoutRes layoutId: Int) : BaseFragment(layoutId) {

    /**
     * Scoped to the parent fragment's store, so every page and the parent get the same instance;
     * parentFragment!! throws if this is read while the fragment is not nested.
     */
    val viewModel: VisionFragmentViewModel by ViewModelLazy(
        VisionFragmentViewModel::class,
        { parentFragment!!.viewModelStore },
        { SavedStateViewModelFactory(TurnoverApplication.appContext, parentFragment!!) }
    )

    /**
     * Deserialized from the TAG_MODEL argument; onModelChanged replaces it with the adapter's
     * current copy.
     */
    var model: VisionModel? = null
    /**
     * Index of this page in the parent's adapter, compared with selectPage to decide whether the
     * barrage plays.
     */
    var position: Int = 0
    /**
     * True when the parent was created with "argument_type_detail", as VisionDetailActivity does;
     * launchPreview uses it to choose how the preview starts.
     */
    var isDetail = false


    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the register call in onCreate, so the subscription lasts from onCreate to
        // onDestroy.
        EventBus.getDefault().unregister(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBus.getDefault().register(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Stays null if the argument is missing, in which case onDataChanged binds nothing.
        model = arguments?.getString(TAG_MODEL)?.fromJson(VisionModel::class.java)
        position = arguments?.getInt(TAG_POSITION) ?: 0
        isDetail = viewModel.state.get<String>("argument_type") == "argument_type_detail"
        // The lambda's model is the clicked comment and shadows the field; this.model is the
        // vision it belongs to.
        view.findViewById<QBarrageView>(R.id.danmuku).setClickListener { model, holder ->
            // Only the comment's author gets the delete option
            val desc = if (model.user == accountManager.currentAccount?.phone) "删除" else null
            val dialog = SimplePickerDialog(requireContext(), desc, "复制").apply { show() }
            // Callback index 0 is delete, 1 is copy, and -1 resumes the paused barrage item.
            dialog.callback = {
                when (it) {
                    0 -> {
                        (activity as? BaseActivity)?.showLoading()
                        // A loading indicator stays up until the manager's callback reports
                        // success or failure.
                        visionManager.deleteComment(model, this.model!!) { success, message ->
                            (activity as? BaseActivity)?.dismissLoading()
                            if (!success) {
                                activity?.toast(message ?: "删除失败")
                            } else {
                                dialog.dismiss()
                                // The base implementation only stops the barrage; subclasses
                                // override it to refresh.
                                this.updateComment(model)
                            }
                        }
                    }
                    1 -> {
                        if (model.content.copyToClipboard()) {
                            requireContext().toast("复制到粘贴板成功")
                        }
                    }
                    -1 -> holder.barrage.resume()
                }
            }
        }
        // Runs after the arguments are read, so the first bind sees the model and position.
        onDataChanged()
    }

    /**
     * Only while the parent is resumed; finds the adapter item with the same localId and takes its
     * object and index, calling onDataChanged for each match.
     */
    fun onModelChanged() {
        (parentFragment as? VisionFragment)?.also { fragment ->
            if (fragment.isResume()) {
                fragment.adapter?.also { adapter ->
                    adapter.getItems().forEachIndexed { index, visionModel ->
                        if (visionModel.localId == this.model?.localId) {
                            this.model = visionModel
                            this.position = index
                            onDataChanged()
                        }
                    }
                }
            }
        }
    }

    /**
     * Null when the parent is not a VisionFragment.
     */
    fun isOtherWorld() = (parentFragment as? VisionFragment)?.viewModel?.isOtherWorld()

    /**
     * The base binds only the creation time; overrides should call super.
     */
    protected open fun onDataChanged() {
        model?.also { model ->
            view!!.findViewById<TextView>(R.id.tv_time).text = model.createdTime.toMomentTime()
        }
    }

    /**
     * The receiver string goes to AvatarView.bind together with the name TextView.
     */
    protected fun String.bindAvatar() {
        view!!.findViewById<AvatarView>(R.id.avatar).bind(this, view!!.findViewById<TextView>(R.id.tv_name), true)
    }

    protected fun String.setDescriptor() {
        view!!.findViewById<TextView>(R.id.tv_descriptor)?.text = this
    }

    /**
     * A null location hides the hidden-location icon and a non-null one shows it; that icon must
     * exist in the layout.
     */
    protected fun String?.setLocation() {
        view!!.findViewById<TextView>(R.id.tv_location)?.text = this
        if (this == null) {
            view!!.findViewById<ImageView>(R.id.iv_hidden_location).gone()
        } else
            view!!.findViewById<ImageView>(R.id.iv_hidden_location).visible()
    }

    protected fun List<CommentModel>.setComment() {
        // An empty string when no account is signed in.
        val phone = accountManager.currentAccount?.phone ?: ""
        // The vision's owner sees every comment.
        if (model?.user == phone) {
            view!!.findViewById<QBarrageView>(R.id.danmuku).setComments(this)
        } else {
            // Others only see their own comments and the owner's
            val list = arrayListOf<CommentModel>()
            // Example: owner A viewed by B, with comments from A, B and C, shows only those of A
            // and B.
            forEach {
                if (it.user == phone || it.user == model?.user)
                    list += it
            }
            view!!.findViewById<QBarrageView>(R.id.danmuku)?.setComments(list)
        }

    }


    protected fun launchPreview() {
        model?.also {
            // In detail mode the preview is started from this fragment with 0, the same value as
            // TAG_REQUEST_CODE_VISION_PREVIEW, so its result arrives in onActivityResult.
            if (isDetail)
                VisionPreviewActivity.launch(this, it, 0)
            else
                VisionPreviewActivity.launch(activity!!, it)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == TAG_REQUEST_CODE_VISION_PREVIEW) {
            if (resultCode == Activity.RESULT_OK) {
                // A successful preview result closes the host activity.
                activity?.finish()
            }
        }
    }

    protected open fun updateComment(item: CommentModel) {
        view!!.findViewById<QBarrageView>(R.id.danmuku).stop()
    }

    fun startBarrage() {
        // The barrage is marked shown before it starts.
        view!!.findViewById<QBarrageView>(R.id.danmuku)?.setBarrageShown(true)
        view!!.findViewById<QBarrageView>(R.id.danmuku)?.start()
    }

    fun endBarrage() {
        view!!.findViewById<QBarrageView>(R.id.danmuku)?.stop()
    }

    override fun onResume() {
        super.onResume()
        (parentFragment as? VisionFragment)?.also { fragment ->
            if (isResumed)
                if (fragment.isResume())
                    if (fragment.adapter!!.itemCount > 0)
                        if (position == fragment.selectPage) {
                            doOnResume()
                        }
        }
    }

    open fun doOnResume() {
        startBarrage()
    }

    override fun onPause() {
        super.onPause()
        // onPause passes true and onHiddenChanged passes false; the base ignores the flag.
        doOnPause(true)
    }

    open fun doOnPause(destroy: Boolean) {
        endBarrage()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) {
            doOnPause(false)
        } else {
            (parentFragment as? VisionFragment)?.also { fragment ->
                if (fragment.isResumed)
                    if (fragment.isResume())
                        if (fragment.adapter!!.itemCount > 0)
                            if (position == fragment.selectPage) {
                                doOnResume()
                            }
            }
        }
    }

    fun updateComments(items: ArrayList<CommentModel>?) {
        // A null list leaves both the model and the barrage unchanged.
        if (items != null) {
            model?.comments = items
            items.setComment()
        }
    }

    companion object {
        const val TAG_REQUEST_CODE_VISION_PREVIEW = 0
        const val TAG_MODEL = "TAG_MODEL"
        const val TAG_POSITION = "TAG_POSITION"
    }

}
