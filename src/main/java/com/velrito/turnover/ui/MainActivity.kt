/*
 * Hosts three bottom tabs as fragments that are added once, then only hidden and shown, and are
 * found by tag in the FragmentManager. Tab 0 holds MessagingFragment or InterestSessionFragment,
 * as chosen by firstFragmentTag; tab 1 is WallFragment and tab 2 AccountFragment. Every switch
 * goes through selectNavItem and showFragment, then onCurrentFragmentChange restyles the status
 * bar, divider and tab 0 label. Back presses go to the current fragment first, then fall back to
 * the wall tab, and exit on a second press within one second.
 */
package com.velrito.turnover.ui

import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import androidx.core.view.children
import androidx.fragment.app.Fragment
import com.app.hubert.guide.core.Controller
import com.velrito.thirdparty.umeng.umengAgent
import com.velrito.turnover.R
import com.velrito.turnover.common.extension.toast
import com.velrito.turnover.manager.account.accountManager
import com.velrito.turnover.ui.basic.BaseActivity
import com.velrito.turnover.ui.me.AccountFragment
import com.velrito.turnover.ui.messaging.InterestSessionFragment
import com.velrito.turnover.ui.messaging.MessagingFragment
import com.velrito.turnover.ui.messaging.hole.HoleFragment
import com.velrito.turnover.ui.wall.WallFragment
import com.velrito.turnover.widget.NavigationBar
import com.velrito.turnover.widget.guide.guideManager
import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : BaseActivity() {

    companion object {
        private const val KEY_FRAGMENT_TAG = "key_fragment_tag"
        private const val KEY_FIRST_FRAGMENT_TAG = "key_first_fragment_tag"
    }

    private var currentFragmentTag: String? = null
    // firstFragmentTag is what tab 0 shows; it stays null until that tab is first picked, then
    // defaults to MessagingFragment.
    private var firstFragmentTag: String? = null

    // Not saved in the Bundle, so after recreation it is null and showFragment cannot skip the
    // first switch.
    private var currentFragment: Fragment? = null

    // Uptime in ms of the last two back presses that reached doubleBackExit, oldest first; both
    // start at 0.
    private val mHits = arrayOf<Long?>(0, 0)

    private var showNavBarMessageGuide: Controller? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setStatusBarLight(true)
        // Restored tags let showFragment reuse fragments the FragmentManager re-added on
        // recreation instead of adding duplicates.
        currentFragmentTag = savedInstanceState?.getString(KEY_FRAGMENT_TAG)
        firstFragmentTag = savedInstanceState?.getString(KEY_FIRST_FRAGMENT_TAG)
        nav_bar.setSelectedListener { selectNavItem(it) }
        nav_bar.select(1)

        // Long-pressing tab 0's label swaps its content between the messaging and interest lists.
        // On any other tab it returns false, so the press isn't consumed.
        text_messaging.setOnLongClickListener {
            when (currentFragmentTag) {
                "MessagingFragment" -> {
                    //长按切换到树洞
                    firstFragmentTag = "InterestSessionFragment"
                    selectNavItem(0)
                    return@setOnLongClickListener true
                }
                "InterestSessionFragment" -> {
                    //长按切换回盯住
                    firstFragmentTag = "MessagingFragment"
                    selectNavItem(0)
                    return@setOnLongClickListener true
                }
            }
            return@setOnLongClickListener false
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(KEY_FRAGMENT_TAG, currentFragmentTag)
        outState.putString(KEY_FIRST_FRAGMENT_TAG, firstFragmentTag)
    }

    override fun onDestroy() {
        super.onDestroy()
        nav_bar.unregisterEventBus()
    }

    private fun setStatusBarLight(lightStatusBar: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fullscreen(lightStatusBar)
        }
    }

    private fun selectNavItem(index: Int) {
        when (index) {
            // The also stores the default, so later visits and saved state use the same tag.
            0 -> showFragment(firstFragmentTag ?: "MessagingFragment".also { firstFragmentTag = it })
            1 -> showFragment("WallFragment")
            2 -> showFragment("AccountFragment")
        }
    }

    // 切到主页面
    private fun showFragment(fragmentTag: String) {
        // Reselecting the shown tab does nothing. The null check stops this skip right after
        // recreation.
        if (currentFragmentTag == fragmentTag && currentFragment != null) {
            return
        }
        //先隐藏当前显示的Fragment
        val ft = supportFragmentManager.beginTransaction()
        // Hiding by tag also covers a fragment the FragmentManager restored.
        supportFragmentManager.findFragmentByTag(currentFragmentTag)?.apply {
            ft.hide(this)
        }
        var targetFragment = supportFragmentManager.findFragmentByTag(fragmentTag)
        // A new instance is created only the first time a tag is shown. Any tag not listed makes
        // the !! throw.
        if (targetFragment == null) {
            //FragmentManager无记录，创建新实例
            targetFragment = when (fragmentTag) {
                "HoleFragment" -> HoleFragment.newInstance()
                "WallFragment" -> WallFragment.newInstance()
                "MessagingFragment" -> MessagingFragment.newInstance()
                "InterestSessionFragment" -> InterestSessionFragment.newInstance()
                "AccountFragment" -> AccountFragment.newInstance(accountManager.currentAccount?.phone!!, false).apply {
                    // The account tab reports card flips back here so the nav bar can restyle.
                    onStartFlipCardListener = { onMeFragmentStartFlipCard(it) }
                }
                else -> null
            }!!
            ft.add(R.id.container, targetFragment, fragmentTag)
        } else {
            //FragmentManager有记录，显示实例
            ft.show(targetFragment)
        }
        // commit() is asynchronous, but the fields are set at once so onCurrentFragmentChange sees
        // the new tab.
        ft.commit()
        currentFragment = targetFragment
        currentFragmentTag = fragmentTag
        onCurrentFragmentChange()
    }

    // 首页切换回调
    private fun onCurrentFragmentChange() {
        // 出现首次提示
        if (guideManager.checkNavBarTipsVisible()) {
            if (currentFragment is MessagingFragment) nav_bar.showTipsThreeSecond()
            else nav_bar.dismissTips()
        }
        if (currentFragment is AccountFragment) {
            nav_bar.setDividerAlpha(1F)
            setStatusBarLight(false)
        } else {
            // The interest list on tab 0 gets a dark status bar and no divider, like the account
            // tab. Other tabs get a light bar and a full divider.
            if(currentFragmentTag == firstFragmentTag && firstFragmentTag=="InterestSessionFragment"){
                setStatusBarLight(false)
                nav_bar.setDividerAlpha(0F)
            }else{
                if (currentFragment is WallFragment) {
                    umengAgent.onEvent(this, "pic_num", "照片墙页的访问次数")
                }
                setStatusBarLight(true)
                nav_bar.setDividerAlpha(1F)
            }
            // Tab 0's label and icon follow firstFragmentTag on every non-account switch, so they
            // update right after a long-press swap.
            if(firstFragmentTag == "InterestSessionFragment"){
                text_messaging.text = "树洞"
                icon_messaging.setImageResource(R.drawable.svg_nav_interest)
                umengAgent.onEvent(this, "tree_num", "总访问次数")
            }else{
                text_messaging.text = "盯住"
                icon_messaging.setImageResource(R.drawable.svg_nav_messaging)
            }
        }
    }

    // afterFlipIsBack true means the card's back will show. On the account tab, the divider fades
    // over card_flip_time_full and item 2 turns dark for the back and bright for the front.
    private fun onMeFragmentStartFlipCard(afterFlipIsBack: Boolean) {
        if(currentFragment is AccountFragment){
            if(afterFlipIsBack){
                nav_bar.setDividerAlphaGradual(1F, 0F, resources.getInteger(R.integer.card_flip_time_full))
                nav_bar.setDarkColor(2)
            }else{
                nav_bar.setDividerAlphaGradual(0F, 1F, resources.getInteger(R.integer.card_flip_time_full))
                nav_bar.setBrightColor(2)
            }
        } else if (!afterFlipIsBack) {
            // 我 was left while its back showed: the card turns back once the new tab is current.
            nav_bar.setBrightColor(nav_bar.indexOfChild(nav_bar.children.first { it.isSelected }))
        }
    }

    override fun onBackPressed() {
        val isHome = currentFragmentTag == firstFragmentTag
        if (isHome) {
            if (firstFragmentTag == "InterestSessionFragment") {
                (currentFragment as? InterestSessionFragment)?.apply {
                    if (onBackPress()) return
                }
            }
            if (firstFragmentTag == "MessagingFragment") {
                (currentFragment as? MessagingFragment)?.apply {
                    if (onBackPress()) return
                }
            }
            //从首页按下返回键就跳到发现页
            nav_bar.select(1)
            // Leaving home records a hit too, so a second back press within one second on the wall
            // tab exits unless WallFragment consumes it.
            selectNavItem(1)
            doubleBackExit()
            return
        }

        if (currentFragmentTag == "WallFragment") {
            (currentFragment as? WallFragment)?.apply {
                if (onBackPress()) return
            }
            // 点第二次返回键，关闭App
            doubleBackExit()
            return
        }

        if (currentFragmentTag == "AccountFragment") {
            (currentFragment as? AccountFragment)?.apply {
                // If the account fragment doesn't consume the press, it returns to the wall tab
                // just as home does.
                if (onBackPress()) return
                // 从个人信息页按下返回键就跳到发现页
                this@MainActivity.nav_bar.select(1)
                selectNavItem(1)
                doubleBackExit()
            }
        }
    }

    // 确认双击退出
    private fun doubleBackExit() {
        // Shifts out the older press and stores this one. For example, presses at 5000 and 5600 ms
        // give 5000 >= 4600, which exits, while 5000 and 6200 only show a toast.
        System.arraycopy(mHits, 1, mHits, 0, mHits.size - 1)
        mHits[mHits.size - 1] = SystemClock.uptimeMillis()
        if (mHits[0]!! >= (SystemClock.uptimeMillis() - 1000)) {
            super.onBackPressed()
        } else {
            toast("再按一次退出应用")
        }
    }

    fun showClickMessageGuide() {
        val holeView = findViewById<View>(R.id.guide_placeholder)
        showNavBarMessageGuide = guideManager.showNavBarMessageGuide(this, holeView)
    }
}
