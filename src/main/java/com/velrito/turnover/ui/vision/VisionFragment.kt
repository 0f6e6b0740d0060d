/*
 * Shows one user's vision items as a vertical ViewPager2 feed: either the full list
 * (ARGUMENT_TYPE_ALL) or a single fetched item (detail type). onCreate copies type and user into
 * vmVision.state; in full mode the user and self flag come instead from the AccountViewModel it
 * shares with the parent fragment. Items enter the adapter from the local database, then a network
 * refresh, then paging at the last page, and EventBus events while the view exists. Page changes
 * and adapter changes are pushed to the VisionBaseFragment child pages. Comment and avatar flows
 * go out as activity starts and come back through onActivityResult, with the pending vision kept
 * in tempCommentVision.
 */
package com.velrito.turnover.ui.vision

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.recyclerview.widget.RecyclerView
import androidx.savedstate.SavedStateRegistryOwner
import androidx.viewpager2.widget.ViewPager2
import com.app.hubert.guide.core.Controller
import com.velrito.turnover.R
import com.velrito.turnover.TurnoverApplication
import com.velrito.turnover.common.Event
import com.velrito.turnover.common.extension.ViewModelLazy
import com.velrito.turnover.common.extension.gone
import com.velrito.turnover.common.extension.hasFile
import com.velrito.turnover.common.extension.isUrl
import com.velrito.turnover.common.extension.padding
import com.velrito.turnover.common.extension.statusBarHeight
import com.velrito.turnover.common.extension.toast
import com.velrito.turnover.common.extension.viewModels
import com.velrito.turnover.common.extension.visible
import com.velrito.turnover.common.util.DispatchQueue
import com.velrito.turnover.manager.account.accountManager
import com.velrito.turnover.manager.account.updateAccount
import com.velrito.turnover.manager.account.visionManager
import com.velrito.turnover.manager.media.MediaUploader
import com.velrito.turnover.model.vision.VisionModel
import com.velrito.turnover.network.http.ApiResult
import com.velrito.turnover.ui.basic.BaseActivity
import com.velrito.turnover.ui.basic.BaseFragment
import com.velrito.turnover.ui.comment.CommentInputActivity
import com.velrito.turnover.ui.me.AccountFragment
import com.velrito.turnover.ui.me.AccountViewModel
import com.velrito.turnover.ui.me.FlipCardListener
import com.velrito.turnover.ui.me.PublishVisionActivity
import com.velrito.turnover.ui.me.UpdateUserAvatarActivity
import com.velrito.turnover.widget.guide.guideManager
import kotlinx.android.synthetic.main.fragment_vision.*
import kotlinx.android.synthetic.main.fragment_vision.view.*
import java.io.File
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Implements FlipCardListener so onFlipCardEnd is called when a card flip ends; the parent is read
 * as an AccountFragment for flip state.
 */
class VisionFragment : BaseFragment(), FlipCardListener {

    /**
     * Created in onCreate, so it must not be touched before onCreate runs.
     */
    lateinit var adapter: VisionAdapter
    /**
     * Stays non-null while the flip guide is showing; the guide's own callback sets it back to
     * null.
     */
    var guideController: Controller? = null
    /**
     * Keeps loadMore from firing again while a page request is still out; the request callbacks in
     * loadMore set it back to false.
     */
    private var isLoadingMore = false
    private var isSelf: Boolean = false
    /**
     * Scoped to the parent fragment's ViewModelStore, with the parent as SavedStateRegistryOwner,
     * so the parent uses the same instance; the !! throws if this fragment has no parent.
     */
    val viewModel: AccountViewModel by ViewModelLazy(
        AccountViewModel::class,
        { parentFragment?.viewModelStore!! },
        {
            SavedStateViewModelFactory(
                TurnoverApplication.appContext,
                parentFragment!! as SavedStateRegistryOwner
            )
        }
    )
    /**
     * Index of the page in view, set in onPageSelected; it picks the child page for hidden state
     * and for comment updates. It stays 0 in detail mode, which registers no page callback.
     */
    var selectPage = 0

    /**
     * Scoped to this fragment; its state holds type and user so onCreate can read them after
     * recreation.
     */
    private val vmVision: VisionFragmentViewModel by viewModels {
        SavedStateViewModelFactory(TurnoverApplication.appContext, this)
    }
    /**
     * Filled from vmVision.state in onCreate; the default is replaced there.
     */
    var type: String = ARGUMENT_TYPE_ALL
    private lateinit var user: String
    /**
     * The vision being commented on: set by clickComment and cleared after sendComment answers.
     */
    var tempCommentVision: VisionModel? = null
    /**
     * Created on first use in showTurnover and reused after that.
     */
    private var turnoverAnimator: ObjectAnimator? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments are copied into vmVision.state, so the next two lines read a single source. A
        // key missing from both makes the !! below throw.
        arguments?.let {
            vmVision.state[ARGUMENT_TYPE] = it.getString(ARGUMENT_TYPE)
            vmVision.state[ARGUMENT_USER] = it.getString(ARGUMENT_USER)
        }
        type = vmVision.state.get<String>(ARGUMENT_TYPE)!!
        user = vmVision.state.get<String>(ARGUMENT_USER)!!
        // Full mode replaces the argument user with the account view model's user and sets isSelf;
        // detail mode keeps the argument and leaves isSelf false.
        if (type == ARGUMENT_TYPE_ALL) {
            user = viewModel.user()!!
            isSelf = viewModel.isSelf()
        }
        adapter = VisionAdapter(childFragmentManager, lifecycle)
        // Every insert, remove or change is sent to onChanged, which tells every
        // VisionBaseFragment child to reload its model, whatever the affected range.
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() = childFragmentManager.fragments.forEach {
                (it as? VisionBaseFragment)?.onModelChanged()
            }

            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) =
                onChanged()

            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) =
                onChanged()

            override fun onItemRangeChanged(positionStart: Int, itemCount: Int) =
                onChanged()
        })

    }

    /**
     * Passes the new hidden state only to the child page at selectPage.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        onFragmentHiddenChanged(hidden)
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? = inflater.inflate(R.layout.fragment_vision, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // From API 23 the title bar's top is padded by the status bar height.
        if (Build.VERSION.SDK_INT >= 23) {
            val statusBarHeight: Int =
                view.context.statusBarHeight
            title_bar.padding(top = statusBarHeight)
        }
        refresh_layout.setOnRefreshListener { loadRefresh() }
        // Registered here and unregistered in onDestroyView, so events only reach this fragment
        // while its view exists.
        EventBus.getDefault().register(this)
        initView()
        // Must run after initView, which attaches the adapter and page callbacks.
        loadEnter()
        turnover.setOnClickListener { flipWorld() }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result other than RESULT_CANCELED is handled, custom result codes included.
        if (resultCode != Activity.RESULT_CANCELED) {
            when (requestCode) {
                // A null or empty avatar path is ignored; any other path goes to saveVisionAvatar.
                REQUEST_CODE_SELECT_AVATAR -> {
                    data?.getStringExtra("extra_current_avatar")
                        .takeIf {
                            !it.isNullOrEmpty()
                        }?.let {
                            saveVisionAvatar(it)
                        }
                }
                // Returns early if there is no activity, no data or empty text; tempCommentVision
                // then stays set until the next clickComment replaces it.
                REQUEST_CODE_COMMENT -> {
                    val activity = activity ?: return
                    if (data == null) return
                    val text =
                        data.getStringExtra("text_content")
                    if (text.isNullOrEmpty()) {
                        return
                    }
                    tempCommentVision?.let {
                        (activity as? BaseActivity)?.showLoading()
                        visionManager.sendComment(
                            text,
                            it,
                            null,
                        ) { successful, vision, msg ->
                            (activity as? BaseActivity)?.dismissLoading()
                            // A failure shows the server message or a fallback. Either way the
                            // current page is refreshed and the pending vision is cleared.
                            if (!successful) {
                                activity.toast(msg ?: "评论失败")
                            }
                            // Only the child at selectPage gets tempCommentVision's comments; they
                            // are read before the next line sets it to null.
                            childFragmentManager.fragments.forEach {
                                (it as? VisionBaseFragment)?.takeIf { fragment ->
                                    fragment.position == selectPage
                                }?.updateComments(tempCommentVision?.comments)
                            }
                            tempCommentVision = null
                        }
                    }

                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
    }

    private fun initView() {
        // Pages scroll vertically, with one page kept alive on each side of the current one.
        vision_list.orientation = ViewPager2.ORIENTATION_VERTICAL
        vision_list.adapter = adapter
        vision_list.offscreenPageLimit = 1
        // In full mode the setting and camera buttons are handed to the parent AccountFragment and
        // wired here.
        if (type == ARGUMENT_TYPE_ALL) {
            (parentFragment as? AccountFragment)?.setButton1(setting)
            (parentFragment as? AccountFragment)?.setButton2(camera)
            // isOtherWorld is compared with true and false, so a null result hides neither button.
            if (isSelf && viewModel.isOtherWorld() == true) {
                camera.gone()
            }
            if (isSelf && viewModel.isOtherWorld() == false) {
                setting.gone()
            }
            // The parent's settings open only for the user's own account outside the other world;
            // in every other case the hosting activity is finished.
            setting.setOnClickListener {
                if (isSelf && viewModel.isOtherWorld() == false) {
                    (parentFragment as? AccountFragment)?.goSetting()
                } else {
                    activity?.finish()
                }

            }
            // The user's own account publishes a new vision; other users get the parent's other
            // options.
            camera.setOnClickListener {
                if (isSelf) {
                    startPublishVision()
                } else {
                    (parentFragment as? AccountFragment)?.goOtherOptions()
                }
            }
            vision_list.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                // The selected child page resumes and every other VisionBaseFragment child pauses.
                override fun onPageSelected(position: Int) {
                    selectPage = position
                    childFragmentManager.fragments.forEach {
                        if (it is VisionBaseFragment) {
                            if (it.position == position) {
                                it.doOnResume()
                            } else {
                                it.doOnPause(true)
                            }
                        }
                    }

                }

                override fun onPageScrollStateChanged(state: Int) {
                    // Paging starts when scrolling stops on the last page. For example, with 20
                    // items and selectPage 19, loadMore runs. An empty adapter gives itemCount - 1
                    // = -1, which selectPage never equals.
                    if (state == ViewPager2.SCROLL_STATE_IDLE && selectPage == adapter.itemCount - 1 && !isLoadingMore) {
                        loadMore()
                        isLoadingMore = true
                    }
                }
            })
        } else {
            // Detail mode hides the title bar and empty view and turns off pull-to-refresh.
            title_bar.gone()
            refresh_layout.isEnabled = false
            empty.gone()
        }
    }

    /**
     * Full mode shows up to 20 cached items from the database at once, then refreshes from the
     * network. Detail mode fetches one vision behind a loading dialog; on failure it shows a toast
     * and finishes the activity.
     */
    private fun loadEnter() {
        if (type == ARGUMENT_TYPE_ALL) {
            val list = if (isSelf) {
                visionManager.getMyVisionsFromDB(0L, true, 20)
            } else {
                visionManager.getVisionsFromDB(0L, true, 20, user)
            }
            adapter.addAll(list)
            checkEmpty()
            loadRefresh()
        } else {
            (activity as? BaseActivity)?.showLoading()
            visionManager.getVision(user) { result,vision ->
                (activity as? BaseActivity)?.dismissLoading()
                if (result == ApiResult.SUCCESSFUL) {
                    // A successful result with a null vision adds nothing, so the pager stays
                    // empty.
                    vision?.let {
                        adapter.add(it)
                    }
                } else {
                    requireContext().toast("请求失败")
                    activity?.finish()
                }
            }
        }
    }

    /**
     * Shows either the pager or the empty view, depending on whether the adapter has any items.
     */
    private fun checkEmpty() {
        if (adapter.itemCount == 0) {
            vision_list.gone()
            empty.visible()
        } else {
            vision_list.visible()
            empty.gone()
        }
    }

    /**
     * Starts the refresh spinner, then replaces the list with network results merged with local
     * items that have no remote id.
     */
    private fun loadRefresh() {
        refresh_layout.isRefreshing = true
        // The last item's createdTime, or 0 when the list is empty, is passed with the flag true
        // and a page size of 20.
        val maxTime = adapter.getItems().lastOrNull()?.createdTime
        // Keep visions that have no remote id yet so the refresh does not drop them
        val visions: MutableList<VisionModel> =
            adapter.getItems().take(20).filter { it.remoteId.isEmpty() }.toMutableList()
        if (isSelf) {
            visionManager.getMyVisions(maxTime ?: 0L, true, 20) { result, list ->
                list?.let {
                    visions.addAll(it)
                }
                val data = visions.sortedByDescending { it.createdTime }
                // The safe call and the view check cover a callback that arrives after the view is
                // destroyed.
                refresh_layout?.isRefreshing = false
                // The result code is not read; if the merged list is empty, the adapter keeps its
                // old items.
                if (data.isNotEmpty()) {
                    adapter.reset(data)
                    if (view != null) checkEmpty()
                }
            }
        } else {
            visionManager.getVisions(maxTime ?: 0L, true, 20, user) { result, list ->
                list?.let {
                    visions.addAll(it)
                }
                val data = visions.sortedByDescending { it.createdTime }
                refresh_layout?.isRefreshing = false
                if (data.isNotEmpty()) {
                    adapter.reset(data)
                    if (view != null) checkEmpty()
                }
            }
        }
    }

    /**
     * Requests 20 more items from the last item's createdTime with the flag false and appends any
     * it gets. isLoadingMore is cleared in the callback whatever the outcome.
     */
    private fun loadMore() {
        val maxTime = adapter.getItems().lastOrNull()?.createdTime

        if (isSelf) {
            visionManager.getMyVisions(maxTime ?: 0L, false, 20) { result, list ->
                isLoadingMore = false
                if (!list.isNullOrEmpty()) {
                    adapter.addAll(list)
                    checkEmpty()
                }
            }
        } else {
            visionManager.getVisions(maxTime ?: 0L, false, 20, user) { result, list ->
                isLoadingMore = false
                if (!list.isNullOrEmpty()) {
                    adapter.addAll(list)
                    checkEmpty()
                }
            }
        }
    }

    /**
     * Marks the current child page hidden before asking the parent to flip the card.
     */
    private fun flipWorld() {
        onFragmentHiddenChanged(true)
        (parentFragment as? AccountFragment)?.flipCard()
    }

    /**
     * Only the user's own account opens the avatar picker, starting from the current innerAvatar
     * or an empty path; the result returns under REQUEST_CODE_SELECT_AVATAR.
     */
    fun clickAvatar(vision: VisionModel) {
        if (isSelf) {
            val account = accountManager.currentAccount
            val path = account?.info?.innerAvatar ?: ""
            UpdateUserAvatarActivity.launch(
                this,
                path,
                true,
                REQUEST_CODE_SELECT_AVATAR
            )
        }
    }

    /**
     * Runs on the global DispatchQueue. A path that is not a URL but names a file is uploaded, and
     * the upload callback sets avatarUrl to the download URL, or to empty when there is no upload
     * model. The value is then stored as innerAvatar and the account is updated.
     */
    private fun saveVisionAvatar(avatarPath: String) {
        val activity = activity
        if (activity != null) {
            var avatarUrl: String = avatarPath
            val accountInfo = accountManager.currentAccount?.info
            // Without account info it shows a toast and returns before any loading dialog appears.
            if (accountInfo == null) {
                requireContext().toast("当前账户无效")
                return
            }
            (activity as? BaseActivity)?.showLoading()
            DispatchQueue.global.postRunnable(Runnable {
                if (!avatarUrl.isUrl() && avatarUrl.hasFile()) {
                    MediaUploader.INSTANCE.uploadMedia(File(avatarUrl), null) { uploadModel, uploadError ->
                        avatarUrl = uploadModel?.downloadUrl.orEmpty()
                    }
                }
                accountInfo.innerAvatar = avatarUrl
                // The callback closes the loading dialog and shows a toast through the activity
                // captured at the start.
                accountManager.updateAccount(accountInfo) { success, msg ->
                    (activity as? BaseActivity)?.dismissLoading()
                    if (success) {
                        activity.toast("修改成功")
                    } else {
                        activity.toast(msg ?: "修改失败")
                    }

                }
            })
        }
    }

    /**
     * Opens comment input with a hint and stores the vision so onActivityResult can send the
     * comment under REQUEST_CODE_COMMENT.
     */
    fun clickComment(vision: VisionModel) {
        CommentInputActivity.launch(this, "评论点什么...", REQUEST_CODE_COMMENT)
        tempCommentVision = vision
    }

    private fun startPublishVision() {
        activity?.let {
            startActivity(Intent((it), PublishVisionActivity::class.java))
        }
    }

    private fun onFragmentHiddenChanged(hidden: Boolean) {
        childFragmentManager.fragments.forEach {
            if (it is VisionBaseFragment) {
                if (it.position == selectPage) {
                    it.onHiddenChanged(hidden)
                }
            }
        }
    }

    /**
     * True when the parent AccountFragment shows its back side; false when there is no such
     * parent.
     */
    fun isResume() = (parentFragment as? AccountFragment)?.mIsShowBack ?: false
    /**
     * When the flip ends, the current page is hidden if the card is not on its back. If the parent
     * shows the back and a guide appears, the fade is cancelled and the hint stays fully visible;
     * when the guide closes, showTurnover(true) starts the fade again.
     */
    override fun onFlipCardEnd(isBack: Boolean) {
        onFragmentHiddenChanged(!isBack)
        showTurnover(isBack)
        if ((parentFragment as? AccountFragment)?.mIsShowBack == true) {
            guideController = guideManager.showVisionFlipGuide(this, turnover) {
                guideController = null
                showTurnover(true)
            }
            if (guideController != null) {
                turnoverAnimator?.cancel()
                turnover.alpha = 1f
                turnover.visibility = View.VISIBLE
            }
        }

    }

    /**
     * The hint appears only if guideManager allows it. It fades from alpha 1 to 0 over 500 ms
     * after a 3000 ms delay, so it is gone 3.5 s after start. Only a fade that runs to the end
     * hides it and raises the guide's count.
     */
    private fun showTurnover(show: Boolean) {
        if (show) {
            if (!guideManager.checkVisionTurnoverVisible()) {
                turnover.visibility = View.GONE
                return
            }
            turnover.alpha = 1f
            turnover.visibility = View.VISIBLE
            if (turnoverAnimator == null) {
                turnoverAnimator = ObjectAnimator.ofFloat(turnover, "alpha", 1f, 0f).apply {
                    addListener(object : AnimatorListenerAdapter() {
                        private var canceled = false

                        // A cancelled animator still calls onAnimationEnd, so this flag makes that
                        // call skip hiding and counting.
                        override fun onAnimationCancel(animation: Animator) {
                            canceled = true
                        }

                        override fun onAnimationEnd(animation: Animator) {
                            if (canceled) {
                                canceled = false
                                return
                            }
                            turnover.visibility = View.GONE
                            guideManager.addVisionTurnoverCount()
                        }
                    })
                    duration = 500
                    startDelay = 3000
                }
            }
            // Cancelling first restarts the fade from its delay; a cancel that interrupts a
            // running fade is caught by the canceled flag and does not count.
            turnoverAnimator?.cancel()
            turnoverAnimator?.start()
        } else {
            turnoverAnimator?.cancel()
        }


    }

    /**
     * Events arrive on the main thread; only visions whose user matches this fragment's user are
     * applied.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {
        when (event.action) {
            "event_vision_added" -> (event.obj1 as? VisionModel)?.let { vision ->
                if (vision.user == user) {
                    // A new vision goes to the top; 200 ms later the pager jumps to page 0 without
                    // animation, if the view still exists.
                    adapter.add(0, vision)
                    view?.vision_list?.postDelayed({
                        view?.vision_list?.setCurrentItem(0, false)
                    }, 200)
                }
            }
            "event_vision_deleted" -> (event.obj1 as? VisionModel)?.let { vision ->
                if (vision.user == user) {
                    adapter.remove(vision)
                    checkEmpty()
                }
            }
            "event_vision_info_changed" -> (event.obj1 as? VisionModel)?.let { vision ->
                if (vision.user == user) {
                    // indexOf depends on VisionModel equality; a vision not in the adapter is
                    // ignored.
                    val index = adapter.indexOf(vision)
                    if (index >= 0) {
                        adapter.set(index, vision)
                        checkEmpty()
                    }
                }
            }
        }
    }

    companion object {
        const val TAG = "VisionFragment"
        private const val ARGUMENT_USER = "argument_user"
        const val ARGUMENT_TYPE_DETAIL = "argument_type_detail"
        const val ARGUMENT_TYPE_ALL = "argument_type_all"
        const val ARGUMENT_TYPE = "argument_type"
        /**
         * These request codes tell the results apart in onActivityResult.
         */
        private const val REQUEST_CODE_SELECT_AVATAR = 100
        private const val REQUEST_CODE_COMMENT = 400

        /**
         * Both arguments are required: onCreate reads them with !!.
         */
        fun newInstance(type: String, user: String): VisionFragment {

            return VisionFragment().apply {
                arguments = Bundle().apply {
                    putString(ARGUMENT_USER, user)
                    putString(ARGUMENT_TYPE, type)
                }
            }
        }
    }
}
