/*
 * Shows one user's moments in a list whose first item is that user's profile info, with
 * pull-to-refresh, paging at the bottom and a title bar that fades in as the header scrolls off.
 * The user, the self flag and other-world mode come from an AccountViewModel shared with the
 * parent AccountFragment, which also receives fullscreen, settings and card-flip requests. The
 * list is filled from the local database first, then refreshed and paged through momentManager.
 * Item clicks lead to dialogs, activities or manager calls, with comment, avatar and cover results
 * returning through onActivityResult. EventBus events, registered for the view's lifetime, keep
 * the list current.
 */
package com.velrito.turnover.ui.moment

import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.util.Pair
import androidx.core.view.ViewCompat
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.app.hubert.guide.core.Controller
import com.velrito.turnover.R
import com.velrito.turnover.TurnoverApplication
import com.velrito.turnover.common.Event
import com.velrito.turnover.common.extension.ViewModelLazy
import com.velrito.turnover.common.extension.checkAuth
import com.velrito.turnover.common.extension.gone
import com.velrito.turnover.common.extension.isVideo
import com.velrito.turnover.common.extension.padding
import com.velrito.turnover.common.extension.statusBarHeight
import com.velrito.turnover.common.extension.toast
import com.velrito.turnover.common.util.DispatchQueue
import com.velrito.turnover.common.util.L
import com.velrito.turnover.manager.account.accountManager
import com.velrito.turnover.manager.account.friendManager
import com.velrito.turnover.manager.account.momentManager
import com.velrito.turnover.manager.media.MediaModel
import com.velrito.turnover.model.isMyFriend
import com.velrito.turnover.model.moment.CommentModel
import com.velrito.turnover.model.moment.MomentModel
import com.velrito.turnover.ui.basic.BaseActivity
import com.velrito.turnover.ui.basic.BaseFragment
import com.velrito.turnover.ui.chat.ChatActivity
import com.velrito.turnover.ui.comment.CommentInputActivity
import com.velrito.turnover.ui.dialog.ChoseCoverImageDialog
import com.velrito.turnover.ui.dialog.CustomDialog
import com.velrito.turnover.ui.dialog.EditTextDialog
import com.velrito.turnover.ui.gallery.SharedPreviewActivity
import com.velrito.turnover.ui.map.MapTargetActivity
import com.velrito.turnover.ui.me.AccountFragment
import com.velrito.turnover.ui.me.AccountViewModel
import com.velrito.turnover.ui.me.MessageRemindActivity
import com.velrito.turnover.ui.me.ModifyInfoActivity
import com.velrito.turnover.ui.me.PublishMomentActivity
import com.velrito.turnover.ui.me.UpdateUserAvatarActivity
import com.velrito.turnover.ui.world.OtherWorldActivity
import com.velrito.turnover.widget.ImageGridLayout
import com.velrito.turnover.widget.TitleBar
import com.velrito.turnover.widget.swiperefresh.CustomSwipeRefreshLayout
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MomentFragment : BaseFragment() {

    companion object {

        const val TAG = "MomentFragment"

        private const val ARGUMENT_USER = "argument_user"

        private const val REQUEST_CODE_SELECT_AVATAR = 100
        private const val REQUEST_CODE_PHOTO = 300
        private const val REQUEST_CODE_COMMENT = 400

        /**
         * Stores the user in the arguments bundle, though onViewCreated reads the user from the
         * shared view model rather than from these arguments.
         */
        fun newInstance(user: String): MomentFragment {
            return MomentFragment().apply {
                arguments = Bundle().apply {
                    putString(ARGUMENT_USER, user)
                }
            }
        }
    }

    //  哪个用户的动态
    internal lateinit var user: String
    //  是否显示了 TitleBar
    var isShowTitleBar = false
    //  内容列表
    internal lateinit var adapter: MomentAdapter
    //  是否正在加载更多
    private var loadingMore = false
    var turnoverAnimator: ObjectAnimator? = null
    /**
     * Built on first use by ChoseCoverImageDialogCreator with this fragment, and shown only when
     * the signed-in user clicks their own cover outside other-world mode.
     */
    private val choseCoverImageDialog by lazy(ChoseCoverImageDialogCreator(this))
    /**
     * The moment and reply target are remembered by replyMomentComment while CommentInputActivity
     * is open and read back when REQUEST_CODE_COMMENT returns; a null comment model means a plain
     * comment on the moment.
     */
    internal var tempCommentModel: CommentModel? = null
    internal var tempCommentMoment: MomentModel? = null
    var guideController: Controller? = null

    //  是否是自己，进入是，恒定不变
    private var isSelf = false

    //  与父 Fragment 共用的 ViewModel
    private val viewModel by ViewModelLazy(AccountViewModel::class,
            { parentFragment?.viewModelStore!! },
            { SavedStateViewModelFactory(TurnoverApplication.appContext, parentFragment!!) })

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_moment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Registration here is paired with unregistering in onDestroyView, so events are handled
        // only while the view exists and the adapter has been set up.
        EventBus.getDefault().register(this)

        //  获取参数
        user = viewModel.user()!!
        // The view model lives in the parent fragment's store, so this fragment throws unless it
        // is hosted inside a parent fragment; user() and isOtherWorld() must also return non-null
        // values here.
        this.isSelf = viewModel.isSelf()
        val isOtherWorld = viewModel.isOtherWorld()!!

        //  初始化适配器
        adapter = MomentAdapter(
                this.isSelf,
                isOtherWorld,
                false,
                clickButton1 = ::clickButton1,
                clickButton2 = ::clickButton2,
                clickTurnover = ::clickTurnover,
                clickEdit = ::clickEdit,
                clickCover = {
                    if (isSelf && viewModel.isOtherWorld() == false)
                        choseCoverImageDialog?.show()
                },
                clickAvatar = ::clickAvatar,
                clickReply = ::clickReply,
                clickDelete = ::deleteMoment,
                clickLike = { replyMomentLike(it) },
                clickComment = { moment, comment -> replyMomentComment(moment, comment) },
                longClickComment = { moment, comment -> deleteMomentComment(moment, comment) },
                clickLocation = { showLocation(it) },
                clickUser = { targetUser ->
                    if (this.user != targetUser) {
                        // Tapping a user opens their world only when it is not the user this list
                        // already belongs to.
                        OtherWorldActivity.launch(requireContext(), targetUser)
                    }
                },
                clickMedia = { v, moment, type ->
                    previewImageOrVideo(v, moment, type)
                },
                clickItem = ::clickMomentItem
        )

        view.apply {
            //  为状态栏留出空间
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // On API 23 and above the title bar gets top padding equal to the status bar
                // height, so its content sits below the status bar.
                view.findViewById<TitleBar>(R.id.title_bar).padding(top = context.statusBarHeight)
            }

            (parentFragment as? AccountFragment)?.setButton1(findViewById(R.id.setting))
            (parentFragment as? AccountFragment)?.setButton2(findViewById(R.id.camera))

            findViewById<ImageView>(R.id.setting).setOnClickListener { clickButton1() }
            // When the signed-in user views their own other world, the camera button is hidden and
            // gets no listener; clickButton2 also returns early for that case.
            if (this@MomentFragment.isSelf && isOtherWorld) {
                findViewById<ImageView>(R.id.camera).gone()
            } else {
                findViewById<ImageView>(R.id.camera).setOnClickListener { clickButton2() }
            }
            findViewById<TextView>(R.id.placeholder).run {
                if (isOtherWorld) visibility = View.GONE
            }

            //  刷新
            findViewById<CustomSwipeRefreshLayout>(R.id.refresh_layout).run {
                // Pull-to-refresh uses the same refresh path as the first load, which rebuilds the
                // list once results arrive.
                setOnRefreshListener { loadRefresh() }
            }

            //  双击 TitleBar 回到顶部
            findViewById<TitleBar>(R.id.title_bar).run {
                setOnClickListener {
                    // mHits keeps the last two tap times: each tap shifts the older one left and
                    // stores now, and the list scrolls to the top when the older tap is within 500
                    // ms. Example: taps at 1000 and 1300 ms give [1000, 1300], and 1000 ≥ 1300 −
                    // 500 = 800, so it scrolls.
                    System.arraycopy(mHits, 1, mHits, 0, mHits.size - 1)
                    mHits[mHits.size - 1] = SystemClock.uptimeMillis()
                    if (mHits[0] >= (SystemClock.uptimeMillis() - 500)) {
                        view.findViewById<RecyclerView>(R.id.moment_list).smoothScrollToPosition(0)
                    }
                }
            }

            //  初始化列表
            findViewById<RecyclerView>(R.id.moment_list).run {
                layoutManager = LinearLayoutManager(view.context)
                adapter = this@MomentFragment.adapter
                itemAnimator = null
                addOnScrollListener(object : RecyclerView.OnScrollListener() {

                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                        val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return
                        // The fade is worked out only while the header at position 0 is on screen,
                        // so the bar keeps its last alpha once the header has scrolled away.
                        if (layoutManager.findFirstVisibleItemPosition() == 0) {
                            val view = layoutManager.findViewByPosition(0) ?: return
                            // headerInvisibleMax is how far the header's top has scrolled beyond
                            // the title bar height. Example: a 100 px bar with the header top at
                            // −150 gives 50, so alpha is 50 / 100 = 0.5; a top of −300 gives 200,
                            // and the ratio 2.0 is capped at 0.95.
                            val headerInvisibleMax = Math.abs(view.top) - requireView().findViewById<TitleBar>(R.id.title_bar).height //  TitleBar 完全不可见时的滚动值
                            // The flag and the parent's fullscreen state flip only when the flag
                            // disagrees with whether at least one pixel has scrolled past the bar.
                            if (this@MomentFragment.isShowTitleBar != (headerInvisibleMax >= 1)) {
                                onTitleBarChangeShow()
                            }
                            requireView().findViewById<TitleBar>(R.id.title_bar).alpha =
                                    when {
                                        headerInvisibleMax > 0 -> {
                                            requireView().findViewById<TitleBar>(R.id.title_bar).isClickable = true
                                            (headerInvisibleMax / requireView().findViewById<TitleBar>(R.id.title_bar).height.toFloat())
                                                    .run { if (this > 0.95f) 0.95f else this }
                                        }
                                        else -> {
                                            // At zero or below, the bar is transparent and not
                                            // clickable, so double-tap-to-top works only once the
                                            // bar has faded in; the flag is reset directly here as
                                            // well.
                                            this@MomentFragment.isShowTitleBar = false
                                            requireView().findViewById<TitleBar>(R.id.title_bar).isClickable = false
                                            0f
                                        }
                                    }
                        }
                    }

                    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                        super.onScrollStateChanged(recyclerView, newState)
                        // State 0 is RecyclerView.SCROLL_STATE_IDLE: when scrolling stops with the
                        // last item visible, the next page is requested, and loadMore ignores
                        // repeat calls while one is in flight.
                        if (newState == 0) {
                            val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return
                            if (layoutManager.findLastVisibleItemPosition() == this@MomentFragment.adapter.itemCount - 1) {
                                loadMore()
                            }
                        }
                    }
                })
            }
        }

        // The list is filled from the cache and a refresh is started before the guide is
        // considered.
        loadEnter()
        showGuide()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Writes the user under the same key that newInstance uses.
        outState.putString(ARGUMENT_USER, user)
    }


    override fun onResume() {
        super.onResume()
        showTurnover(true)
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        showTurnover(!hidden)
    }

    /**
     * Showing posts ShowTurnoverRunnable to the list's message queue instead of running it at
     * once; hiding cancels turnoverAnimator if one is set. Called from onResume and whenever the
     * hidden state changes.
     */
    internal fun showTurnover(show: Boolean) {
        if (show)
            requireView().findViewById<RecyclerView>(R.id.moment_list).post(ShowTurnoverRunnable(this))
        else
            turnoverAnimator?.cancel()
    }

    //  上次点击的时间
    private val mHits = arrayOf(0L, 0L)

    //  TitleBar 被改变是否可见
    private fun onTitleBarChangeShow() {
        // Called only when the flag disagrees with the scroll position, so each toggle brings it
        // back in step; the new value is passed straight to the parent's fullscreen.
        isShowTitleBar = !isShowTitleBar
        when {
            isShowTitleBar -> (parentFragment as? AccountFragment)?.fullscreen(true)
            else -> (parentFragment as? AccountFragment)?.fullscreen(false)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled results are dropped before the request code is looked at.
        if (resultCode == Activity.RESULT_CANCELED)
            return

        when (requestCode) {
            // An empty avatar path is ignored.
            REQUEST_CODE_SELECT_AVATAR -> data?.getStringExtra("extra_current_avatar")?.run {
                if (this.isNotEmpty()) saveMomentAvatar(this)
            }
            // Only the first selected path is used, and video paths are skipped, so the cover is
            // set only from an image.
            REQUEST_CODE_PHOTO -> data?.getStringArrayExtra("TAG_SELECT_MODEL")?.firstOrNull()?.run {
                if (!isVideo()) {
                    updateMyCover(this)
                }
            }
            // Needs non-empty text and the moment stored by replyMomentComment; tempCommentModel
            // goes along as the reply target, and the outcome is passed to MomentResultListener
            // together with the activity and the result intent.
            REQUEST_CODE_COMMENT -> this@MomentFragment.run {
                val activity = activity ?: return@run
                val data = data ?: return@run
                val content = data.getStringExtra("text_content")
                val moment = tempCommentMoment
                if (content.isNullOrEmpty() || moment == null) return@run
                (activity as? BaseActivity)?.showLoading()
                momentManager.sendComment(content, moment, tempCommentModel,
                        completion = MomentResultListener(activity, this, data))
            }
            else -> Unit
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
    }

    private fun loadEnter() {
        // The header item is added before the cached moments so it sits at position 0, which the
        // notifyItemChanged(0) calls and the insert at index 1 in onEventBus rely on. Up to 20
        // cached moments are read for the signed-in user or for this user.
        val cacheDataList = when {
            isSelf -> {
                momentManager.getMyMomentsFromDB(0L, true, 20)
            }
            else -> {
                momentManager.getMomentsFromDB(0L, true, 20, user)
            }
        }

        when {
            // For the signed-in user a current account must exist here, since a null account
            // throws.
            isSelf -> adapter.add(accountManager.currentAccount?.info!!)
            else -> adapter.add(friendManager.getFriend(user).info)
        }

        adapter.addAll(cacheDataList)

        loadRefresh()
    }

    private fun loadRefresh() {
        requireView().findViewById<CustomSwipeRefreshLayout>(R.id.refresh_layout).isRefreshing = true
        // The creation time of the last moment in the list, or 0 when there is none, is sent with
        // after = true.
        val oldestTime = (adapter.getItems().lastOrNull { it is MomentModel } as? MomentModel)?.createdTime ?: 0L
        // Among the first 21 items (the header plus 20), moments with an empty remoteId are kept
        // and merged with the fetched page, so they survive the list being rebuilt.
        val recentLocals = adapter.getItems().take(20 + 1).filterIsInstance<MomentModel>().filterTo(arrayListOf()) { it.remoteId.isEmpty() }
        when {
            isSelf -> momentManager.getMyMoments(time = oldestTime, after = true, count = 20) { i, moments ->
                moments?.run { recentLocals.addAll(this) }
                // The merged moments are ordered with MomentNewestFirstComparator before the list
                // is rebuilt.
                val sources = recentLocals.sortedWith(MomentNewestFirstComparator())

                (view ?: return@getMyMoments).findViewById<CustomSwipeRefreshLayout>(R.id.refresh_layout).isRefreshing = false
                // If the view is already gone, the callback stops before touching it. An empty
                // merge leaves the current list as it is; otherwise the list is cleared and
                // rebuilt as the header followed by the sorted moments.
                if (sources.isEmpty()) return@getMyMoments
                adapter.clear()
                adapter.add(accountManager.currentAccount!!.info)
                adapter.addAll(sources)
            }
            else -> momentManager.getMoments(time = oldestTime, after = true, count = 20, sender = user) { i, moments ->
                moments?.run { recentLocals.addAll(this) }
                val sources = recentLocals.sortedWith(MomentNewestFirstComparator())

                (view ?: return@getMoments).findViewById<CustomSwipeRefreshLayout>(R.id.refresh_layout)?.isRefreshing = false
                if (sources.isEmpty()) return@getMoments
                adapter.clear()
                adapter.add(friendManager.getFriend(user).info)
                adapter.addAll(sources)
            }
        }
    }

    private fun loadMore() {
        // loadingMore blocks overlapping requests until the callback clears it. The time of the
        // last moment goes out with after = false, and whatever comes back is appended; an empty
        // page leaves the list unchanged, and the next idle stop at the bottom asks again.
        if (loadingMore) return
        L.d(TAG, "开始加载更多")
        loadingMore = true
        val oldestTime = (adapter.getItems().lastOrNull { it is MomentModel } as? MomentModel)?.createdTime ?: 0L
        momentManager.getMoments(time = oldestTime, after = false, count = 20, sender = user) { i, moments ->
            if (!moments.isNullOrEmpty()) adapter.addAll(moments)
            loadingMore = false
            L.d(TAG, "加载更多完毕，加载了：${moments?.size}")
        }
    }

    private fun clickButton1() {
        val activity = activity ?: return
        // In the user's own world outside other-world mode, the first button opens settings
        // through the parent; in every other case it closes the host activity.
        if (isSelf && viewModel.isOtherWorld() == false) {
            (parentFragment as? AccountFragment)?.goSetting()
        } else {
            activity.finish()
        }
    }

    private fun clickButton2() {
        val activity = activity ?: return

        // Self in other-world mode does nothing. Otherwise, self publishes a moment after
        // checkAuth passes, and another user's list opens the parent's options.
        if (isSelf && viewModel.isOtherWorld() == true) return

        if (isSelf) {
            if (!activity.checkAuth()) return
            startActivity(Intent(activity, PublishMomentActivity::class.java))
        } else {
            (parentFragment as? AccountFragment)?.goOtherOptions()
        }
    }

    private fun clickTurnover() {
        (parentFragment as? AccountFragment)?.flipCard()
    }

    private fun clickEdit() {
        val activity = activity ?: return

        // For self this opens profile editing; for another user a dialog lets the remark for this
        // user be changed through accountManager.changeRemark.
        if (isSelf) {
            startActivity(Intent(activity, ModifyInfoActivity::class.java))
        } else {
            EditTextDialog(activity)
                    .setTitle("请修改备注")
                    .setHint("请输入备注")
                    .setConfirmListener("修改") { _, remark ->
                        accountManager.changeRemark(user, remark)
                    }.show()
        }
    }

    private fun clickAvatar() {
        // Self opens the avatar picker with the current avatar, or an empty string when there is
        // none, and the result returns under REQUEST_CODE_SELECT_AVATAR. Others open chat, and a
        // non-friend must pass checkAuth first and is launched with a different mode value.
        if (isSelf) {
            UpdateUserAvatarActivity.launch(this,
                    accountManager.currentAccount?.info?.avatar ?: "",
                    true, REQUEST_CODE_SELECT_AVATAR)
        } else {
            val currentUser = friendManager.getFriend(user)
            val activity = activity ?: return
            when {
                currentUser.isMyFriend -> ChatActivity.launch(activity, user, 0)
                else -> {
                    if (!activity.checkAuth()) return
                    ChatActivity.launch(activity, user, 3)
                }
            }
        }
    }

    //  保存头像到动态里
    private fun saveMomentAvatar(avatarPath: String) {
        // With no account a toast is shown; otherwise loading is shown and the save runs on
        // DispatchQueue.global through SaveMomentAvatarAction.
        val activity = activity ?: return
        val account = accountManager.currentAccount?.info
        if (account == null) {
            requireContext().toast("当前账户无效")
            return
        }
        (activity as? BaseActivity)?.showLoading()
        DispatchQueue.global.postRunnable(SaveMomentAvatarAction(account, activity, this, avatarPath))
    }

    private fun clickReply() {
        // Only opens message reminders on the signed-in user's own list.
        if (isSelf)
            MessageRemindActivity.launch(activity ?: return)
    }

    //  删除动态
    private fun deleteMoment(moment: MomentModel) {
        // Deletion happens only after the dialog is confirmed, and DeleteMomentAction does the
        // work.
        CustomDialog(activity ?: return)
                .setTitle("提示")
                .setMessage("确定要删除这条动态？")
                .setConfirmListener("删除", DeleteMomentAction(activity ?: return, moment))
                .setCancelListener("取消")
                .show()
    }

    //  动态点赞
    private fun replyMomentLike(moment: MomentModel) {
        val activity = activity ?: return
        if (!activity.checkAuth()) return

        (activity as? BaseActivity)?.showLoading()
        // like is the opposite of the current liked flag, so each tap toggles the like.
        val like = !moment.liked
        momentManager.likeMoment(moment, like, ReplyMomentLikeListener(activity, like))
    }

    //  回复/评论
    private fun replyMomentComment(moment: MomentModel, comment: CommentModel? = null) {
        if (activity?.checkAuth() == false) {
            return
        }

        // The hint names the author of the comment being replied to, using the display name from
        // friendManager, or uses a generic prompt for a new comment.
        val hint = comment?.run {
            val user = friendManager.getFriend(this.user)
            "回复${user.displayName}："
        } ?: "评论点什么..."

        // The moment and reply target stored here are read back in onActivityResult under
        // REQUEST_CODE_COMMENT, and a later call overwrites them.
        CommentInputActivity.launch(this, hint, REQUEST_CODE_COMMENT)
        tempCommentMoment = moment
        tempCommentModel = comment
    }

    //  删除评论
    private fun deleteMomentComment(moment: MomentModel, comment: CommentModel) {
        // Only the owner of this list can delete comments by long-press.
        if (!isSelf)
            return

        CustomDialog(activity ?: return)
                .setTitle("提示")
                .setMessage("是否删除这条评论？")
                .setConfirmListener("是", DeleteMomentCommentAction(activity ?: return, this, comment, moment))
                .setCancelListener("否")
                .show()
    }

    //  显示位置
    private fun showLocation(location: MediaModel) {
        MapTargetActivity.launch(activity ?: return, location)
    }

    //  预览视频/图片
    private fun previewImageOrVideo(view: View, moment: MomentModel, type: Int) {
        if (activity?.checkAuth() == false)
            return

        val contents = moment.contents
        // Images from the remote contents come first; when there are none, local media is used
        // instead, with file paths for mediaType 1 and cover paths for other types.
        val sources = when {
            contents.isNullOrEmpty() -> moment.locals?.map {
                if (moment.mediaType == 1) {
                    it.filePath
                } else {
                    it.coverPath
                }
            }
            else -> contents.map { it.image }
        }

        // With nothing to preview, no activity is launched.
        if (sources.isNullOrEmpty()) return

        when (moment.mediaType) {
            //  图片需要将所有图片预览
            1 -> {
                // For mediaType 1, every grid child up to sources.size gets the transition name
                // localId_index, and all of them are shared, so the preview can animate back to
                // any image. Example: localId "m" with three images gives m_0, m_1 and m_2. This
                // runs only when the tapped view sits directly in an ImageGridLayout.
                view.parent.let { it as? ImageGridLayout }?.run {
                    val preview = (0 until sources.size).map {
                        getChildAt(it).apply {
                            ViewCompat.setTransitionName(this, "${moment.localId}_$it")
                        }.run {
                            Pair(this, this.transitionName)
                        }
                    }.toTypedArray()
                    goPreview(moment.localId, type, moment.remoteId, *preview)
                }
            }
            else -> {
                // Other media types share only the tapped view, named localId_0.
                ViewCompat.setTransitionName(view, "${moment.localId}_0")
                val pair = Pair(view, view.transitionName)
                goPreview(moment.localId, type, moment.remoteId, pair)
            }
        }
    }

    private fun goPreview(itemId: String, item: Int, remoteId: String, vararg pair: Pair<View, String>) {
        // The adapter's type value is passed on as item, together with the "TAG_TYPE_MOMENT" tag
        // and every shared view pair.
        SharedPreviewActivity.launch(requireActivity(), itemId, item,
                remoteId, "TAG_TYPE_MOMENT",
                *pair
        )
    }

    /**
     * Used for REQUEST_CODE_PHOTO results. With no account it shows a toast; otherwise it shows
     * loading and hands the update to UpdateCoverRunnable on DispatchQueue.global.
     */
    internal fun updateMyCover(imagePath: String) {
        val account = accountManager.currentAccount?.info ?: run {
            activity?.toast("当前账户无效")
            return
        }
        (activity as BaseActivity).showLoading()
        DispatchQueue.global.postRunnable(UpdateCoverRunnable(this, imagePath, account))
    }

    //  点击动态
    private fun clickMomentItem(moment: MomentModel) {
        if (activity?.checkAuth() == false)
            return

        // Opens the moment's details by its remote id, together with this list's user.
        MomentDetailsActivity.launch(requireContext(), moment.remoteId, user)
    }

    private fun showGuide() {
        // The guide appears only on another user's list in other-world mode, and it is posted so
        // it runs after the current pass of the main thread.
        if (!isSelf && viewModel.isOtherWorld() == true) {
            requireView().findViewById<RecyclerView>(R.id.moment_list).post(ShowGuideRunnable(this))
        }
    }

    /**
     * Handled on the main thread, so adapter updates happen on the UI thread; events about other
     * users' moments are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {
        when (event.action) {
            "event_moment_added" -> {
                val moment = event.obj1 as? MomentModel ?: return
                if (moment.user != user)
                    return
                // A new moment goes in at index 1, right under the header, and the header is
                // redrawn.
                adapter.add(1, moment)
                adapter.notifyItemChanged(0)
            }
            "event_moment_deleted" -> {
                val moment = event.obj1 as? MomentModel ?: return
                if (moment.user != user)
                    return
                // The header is redrawn after the removal.
                adapter.remove(moment)
                adapter.notifyItemChanged(0)
            }
            "event_moment_info_changed" -> {
                val moment = event.obj1 as? MomentModel ?: return
                if (moment.user != user)
                    return
                val index = adapter.indexOf(moment)
                // A changed moment that is not in the list is ignored rather than inserted.
                if (index < 0) return
                adapter.set(index, moment)
            }
            "event_reply_incoming" -> {
                // Incoming replies and account info changes only redraw the header item.
                adapter.notifyItemChanged(0)
            }
            "event_current_account_info_changed" -> {
                adapter.notifyItemChanged(0)
            }
        }
    }

}
