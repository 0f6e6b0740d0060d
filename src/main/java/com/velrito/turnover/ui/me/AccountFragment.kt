/*
 * Shows one user's page as a two-sided card. The front container holds a MomentFragment, and the
 * back container holds a VisionFragment or a VisionNotYetFragment. Arguments are written into
 * AccountViewModel's saved state and read back from it, so a recreated fragment keeps the same
 * user and side. flipCard starts two animator sets on swapped targets. Only the left-in set's end
 * listener clears animatorRunning, toggles mIsShowBack, hides the outgoing side and notifies child
 * fragments that implement FlipCardListener.
 */
package com.velrito.turnover.ui.me

import android.animation.Animator
import android.animation.AnimatorInflater
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.lifecycle.SavedStateViewModelFactory
import com.app.hubert.guide.core.Controller
import com.velrito.turnover.R
import com.velrito.turnover.TurnoverApplication
import com.velrito.turnover.common.extension.viewModels
import com.velrito.turnover.manager.account.accountManager
import com.velrito.turnover.manager.account.friendManager
import com.velrito.turnover.ui.basic.BaseActivity
import com.velrito.turnover.ui.basic.BaseFragment
import com.velrito.turnover.ui.me.setting.SettingActivity
import com.velrito.turnover.ui.moment.MomentFragment
import com.velrito.turnover.ui.vision.VisionFragment
import com.velrito.turnover.ui.vision.VisionNotYetFragment
import com.velrito.turnover.ui.world.OtherOptionActivity
import com.velrito.turnover.widget.GestureConstraintLayout

/***********************************************************
 * 这是用户主页的fragment，用于展示其他用户和当前用户的主页，该页面可以
 * 进行卡片翻转
 *
 * showMoment代表显示moment卡片还是显示visionCard
 * isSelf-->是自己还是他人？
 **********************************************************/
class AccountFragment : BaseFragment(R.layout.fragment_me) {

    companion object {
        const val TAG = "AccountFragment"
        const val TAG_USER = "TAG_USER"
        const val TAG_SHOW_MOMENT = "TAG_SHOW_MOMENT"
        const val TAG_IS_OTHER_WORLD = "TAG_IS_OTHER_WORLD"
        /**
         * showMoment defaults to true; passing false makes the page open on the back side through
         * an immediate flip.
         */
        fun newInstance(user: String, otherWorld: Boolean, showMoment: Boolean = true): AccountFragment {
            val fragment = AccountFragment()
            val bundle = Bundle()
            bundle.putString(TAG_USER, user)
            bundle.putBoolean(TAG_IS_OTHER_WORLD, otherWorld)
            bundle.putBoolean(TAG_SHOW_MOMENT, showMoment)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * True while the back side is the settled face; it changes only when the left-in animation
     * ends, not when a flip starts.
     */
    var mIsShowBack = false
    private lateinit var mRightOutSet: AnimatorSet
    private lateinit var mLeftInSet: AnimatorSet
    /**
     * Blocks a second flip while one is animating, and calls made meanwhile are dropped rather
     * than queued.
     */
    private var animatorRunning = false
    private val viewModel by viewModels<AccountViewModel> {
        SavedStateViewModelFactory(TurnoverApplication.appContext, this)
    }

    var onStartFlipCardListener: ((isShowMoment: Boolean) -> Unit)? = null

    /**
     * Tracks onHiddenChanged so that a flip ending while the page is hidden leaves the status bar
     * alone.
     */
    private var isShow = true
    private var user: String = ""
    private var showMoment = true
    private var isSelf = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Bundle.getBoolean returns false for a missing key, so the two boolean blocks run
        // whenever arguments exist. Without arguments, the forced reads below depend on values
        // restored into the saved state.
        arguments?.getString(TAG_USER)?.run {
            viewModel.saveUser(this)
        }
        arguments?.getBoolean(TAG_IS_OTHER_WORLD)?.run {
            viewModel.saveIsOtherWorld(this)
        }
        arguments?.getBoolean(TAG_SHOW_MOMENT)?.run {
            viewModel.savedState.set(TAG_SHOW_MOMENT, this)
        }
        showMoment = viewModel.savedState.get<Boolean>(TAG_SHOW_MOMENT)!!
        user = viewModel.user()!!
        isSelf = viewModel.isSelf()
        setAnimators()
        setCameraDistance()
        requireView().findViewById<FrameLayout>(R.id.back_container).visibility = View.GONE
        requireView().findViewById<GestureConstraintLayout>(R.id.root).callback = {
            flipCard()
        }
        // Children are added only when the front container is empty, so restored child fragments
        // are not duplicated. The back gets VisionFragment on the user's own page, or when the
        // friend's visible list contains the current account's phone.
        if (childFragmentManager.findFragmentById(R.id.front_container) == null) childFragmentManager.beginTransaction().apply {
            add(R.id.front_container, MomentFragment.newInstance(user))
            if (isSelf || friendManager.getFriend(user).info.visible.contains(accountManager.currentAccount?.phone)) {
                add(R.id.back_container, VisionFragment.newInstance("argument_type_all", user))
            } else {
                add(R.id.back_container, VisionNotYetFragment.newInstance(user))
            }
        }.commit()
        // Opening on the back uses a normal animated flip rather than setting visibility directly.
        if (!showMoment) {
            flipCard()
        }
    }

    /**
     * Every hide or show turns the card back to its front, and the hidden state is forwarded to
     * child fragments by hand.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        isShow = !hidden
        if (!hidden) {
            updateStatusBarLight()
        }
        // 卡片归位
        resetCardPosition()
        childFragmentManager.fragments.forEach {
            it.onHiddenChanged(hidden)
        }
    }

    /**
     * The back side always uses fullscreen(false). The front follows MomentFragment's
     * isShowTitleBar, and nothing changes if the front child is not a MomentFragment.
     */
    private fun updateStatusBarLight() {
        if (mIsShowBack) {
            fullscreen(false)
        } else {
            (childFragmentManager.findFragmentById(R.id.front_container) as? MomentFragment)?.let {
                fullscreen(it.isShowTitleBar)
            }
        }
    }

    /**
     * Does nothing below API 23 and expects the host activity to be a BaseActivity.
     */
    fun fullscreen(lightStatusBar: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            (activity as BaseActivity).fullscreen(lightStatusBar)
        }
    }

    /**
     * 卡片翻面
     */
    fun flipCard() {
        // Both directions reuse the same two sets: right-out turns the visible side away and
        // left-in brings the other side in. The incoming side is made visible first, and the
        // listener gets true when the card is turning to the back.
        if (animatorRunning) return
        animatorRunning = true
        if (!mIsShowBack) { //翻到欣赏
            requireView().findViewById<FrameLayout>(R.id.back_container).visibility = View.VISIBLE
            mRightOutSet.setTarget(requireView().findViewById<FrameLayout>(R.id.front_container))
            mLeftInSet.setTarget(requireView().findViewById<FrameLayout>(R.id.back_container))
            mRightOutSet.start()
            mLeftInSet.start()
            onStartFlipCardListener?.invoke(true)
        } else {    //翻到动态
            requireView().findViewById<FrameLayout>(R.id.front_container).visibility = View.VISIBLE
            mRightOutSet.setTarget(requireView().findViewById<FrameLayout>(R.id.back_container))
            mLeftInSet.setTarget(requireView().findViewById<FrameLayout>(R.id.front_container))
            mRightOutSet.start()
            mLeftInSet.start()
            onStartFlipCardListener?.invoke(false)
        }
    }

    /**
     * 重置卡片位置
     */
    private fun resetCardPosition() {
        if (mIsShowBack) {
            flipCard()
        }
    }

    //设置动画
    private fun setAnimators() {
        // Only the left-in set has an end listener, so its end marks the flip as finished. The
        // null-safe view lookups cover an animation that ends after the view is destroyed.
        mRightOutSet = AnimatorInflater.loadAnimator(context, R.animator.card_flip_right_out) as AnimatorSet
        mLeftInSet = AnimatorInflater.loadAnimator(context, R.animator.card_flip_left_in) as AnimatorSet
        mLeftInSet.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                animatorRunning = false
                if (!mIsShowBack) {
                    mIsShowBack = true
                    view?.findViewById<FrameLayout>(R.id.front_container)?.visibility = View.GONE
                } else {
                    mIsShowBack = false
                    view?.findViewById<FrameLayout>(R.id.back_container)?.visibility = View.GONE
                }
                if (view != null) onFlipCardEnd(mIsShowBack)
            }
        })
    }

    //设置镜头距离（镜头距离手机屏幕的距离）
    private fun setCameraDistance() {
        // Distance is 16000 times the screen density; at density 3.0, both containers get 48000. A
        // larger camera distance flattens the perspective of the rotation.
        val scale = resources.displayMetrics.density
        val distance = 16000 * scale
        requireView().findViewById<FrameLayout>(R.id.front_container).cameraDistance = distance
        requireView().findViewById<FrameLayout>(R.id.back_container).cameraDistance = distance
    }

    /**
     * The status bar is updated only while this page is visible. Every child implementing
     * FlipCardListener is then told which side is showing.
     */
    private fun onFlipCardEnd(isBack: Boolean) {
        if (isShow) {
            updateStatusBarLight()
        }
        childFragmentManager.fragments.forEach {
            if (it is FlipCardListener) {
                it.onFlipCardEnd(isBack)
            }
        }
    }

    // 要去其他选项界面
    fun goOtherOptions() {
        OtherOptionActivity.launch(requireContext(), user)
    }

    fun goSetting() {
        SettingActivity.launch(requireContext())
    }

    // 设置第一个按钮的ui，当自己或在欣赏才显示设置图标
    // 当在别人的个人中心需要返回按钮
    fun setButton1(btn1: ImageView) {
        // Shows the settings icon only when isSelf is true and isOtherWorld() is exactly false. A
        // missing flag (null) gives the back icon, as does another user's page.
        btn1.setImageResource(if (isSelf && viewModel.isOtherWorld() == false) R.drawable.svg_title_setting else R.drawable.svg_title_back)
    }

    // 当自己欣赏内容才有编辑按钮，其他情况显示更多
    fun setButton2(btn2: ImageView) {
        btn2.setImageResource(if (isSelf) R.drawable.svg_title_publish else R.drawable.svg_title_more)
    }

    // 如果在欣赏，判断当前欣赏页是否编辑态，是的话返回正常状态
    // 如果在动态，则直接返回上一页
    fun onBackPress(): Boolean {
        // Returns true when the back press is consumed. On the back side it is always consumed: if
        // the VisionFragment's guide is showing, nothing else happens, otherwise the card flips to
        // the front. On the front it returns false so the caller handles the press.
        if (mIsShowBack) {
            (childFragmentManager.findFragmentById(R.id.back_container) as? VisionFragment)?.let {
                val guideController: Controller? = it.guideController
                if (guideController != null && guideController.isShowing) {
                    return true
                }
            }
            flipCard()
            return true
        }
        return false
    }
}
