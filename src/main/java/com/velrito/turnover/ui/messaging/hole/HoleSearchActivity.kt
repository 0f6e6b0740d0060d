/*
 * A search screen with three pages in a ViewPager2 tied to a tab bar, and a search box whose
 * successful results are stored in the public list before every HoleSearchFragment is asked to
 * reload. Tabs 1 and 2 show an arrow that marks the sort direction. Tapping the tab that is
 * already selected flips its direction, swaps its arrow and reloads the fragments. While the user
 * pages, the arrows are tinted between blue and gray according to the scroll offset, and they are
 * resized to the current tab height.
 */
package com.velrito.turnover.ui.messaging.hole

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2

import com.velrito.turnover.R
import com.velrito.turnover.common.extension.checkAuth
import com.velrito.turnover.common.extension.statusBarHeight
import com.velrito.turnover.common.extension.hideKeyboard
import com.velrito.turnover.common.extension.margin
import com.velrito.turnover.common.extension.runMain
import com.velrito.turnover.common.extension.showKeyboard
import com.velrito.turnover.common.extension.tint
import com.velrito.turnover.common.extension.toast
import com.velrito.turnover.model.interest.InterestModel
import com.velrito.turnover.network.http.ApiHelper
import com.velrito.turnover.network.http.searchInterest
import com.velrito.turnover.ui.basic.BaseActivity
import com.velrito.turnover.ui.basic.BaseFragmentAdapter
import com.velrito.turnover.widget.TurnoverTabBar

import kotlinx.android.synthetic.main.activity_hole_search.*

class HoleSearchActivity : BaseActivity() {

    companion object {
        fun launch(context: Context) {
            context.startActivity(Intent(context, HoleSearchActivity::class.java))
        }
    }

    // Created lazily. The items 0, 1 and 2 added in onCreate become the page index passed to
    // HoleSearchFragment.newInstance.
    private val fragmentAdapter by lazy {
        object : BaseFragmentAdapter<Int>(supportFragmentManager, lifecycle) {
            override fun createFragment(position: Int): Fragment {
                return HoleSearchFragment.newInstance(position)
            }
        }
    }

    // Children at indices 1 and 2 of the tab bar are cast to TextView. They are lazy, so the
    // lookup only runs after setContentView.
    val view1 by lazy { findViewById<TurnoverTabBar>(R.id.tab_bar).views[1] as TextView }
    val view2 by lazy { findViewById<TurnoverTabBar>(R.id.tab_bar).views[2] as TextView }
    // Each tab holds its own arrow field. The tint and setBounds calls below act on these per-tab
    // objects.
    val drawableBottom1
        by lazy { ContextCompat.getDrawable(this@HoleSearchActivity, R.drawable.svg_long_arrow_bottom) }
    val drawableBottom2
        by lazy { ContextCompat.getDrawable(this@HoleSearchActivity, R.drawable.svg_long_arrow_bottom) }
    val drawableTop1
        by lazy { ContextCompat.getDrawable(this@HoleSearchActivity, R.drawable.svg_long_arrow_up) }
    val drawableTop2
        by lazy { ContextCompat.getDrawable(this@HoleSearchActivity, R.drawable.svg_long_arrow_up) }

    // True means the downward arrow is shown for that tab. The value flips when its tab is tapped
    // while already selected.
    var sort1IsBottom = true
    var sort2IsBottom = true

    private val colorBlue by lazy { ContextCompat.getColor(this, R.color.blue) }
    private val colorGray by lazy { ContextCompat.getColor(this, R.color.colorGray) }

    // Null until a search succeeds. Each later success replaces it.
    var list: List<InterestModel>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hole_search)
        // Only on API 23 and up, the back button is pushed down by the status bar height after
        // fullscreen(false).
        if (Build.VERSION.SDK_INT >= 23) {
            fullscreen(false)
            iv_back.margin(top = statusBarHeight)
        }
        iv_add.setOnClickListener { v ->
            if (!v.context.checkAuth()) return@setOnClickListener
            CreateHoleActivity.launch(this@HoleSearchActivity, "tag_create_hole")
        }
        iv_back.setOnClickListener { finish() }
        fragmentAdapter.addAll(listOf(0, 1, 2))
        view_pager.adapter = fragmentAdapter
        tab_bar.setupWithViewPager2(view_pager)
        view_pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
                select(position, positionOffset)
                if (sort1IsBottom)
                    setDrawableSize(view1, drawableBottom1)
                else
                    setDrawableSize(view1, drawableTop1)
                if (sort2IsBottom)
                    setDrawableSize(view2, drawableBottom2)
                else
                    setDrawableSize(view2, drawableTop2)
            }

            override fun onPageSelected(position: Int) {
                // Recorded so the tab click handler can tell a repeat tap on the current page.
                this@HoleSearchActivity.position = position
            }
        })
        // Called with 0, which matches neither branch in setDrawable, so the arrows are only sized
        // and attached with their default tint.
        setDrawable(0)

        et_search.isFocusable = true
        et_search.isFocusableInTouchMode = true
        et_search.requestFocus()
        et_search.showKeyboard()
        // Returning true consumes the search action. Any other action returns false and is left to
        // the default handling.
        et_search.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // Blank input skips the request but still hides the keyboard.
                if (!(v.text == null || v.text.isEmpty())) {
                    searchInterest(v.text.toString())
                }
                et_search.hideKeyboard()
                true
            } else {
                false
            }
        }
        // Only a tap on the page already shown does anything here. On tab 1 or 2 it toggles that
        // tab's direction, redraws its arrow and notifies the fragments.
        tab_bar.viewClick = { pos ->
            if (pos == position) {
                if (pos == 1) {
                    sort1IsBottom = !sort1IsBottom
                    setDrawable(1)
                    notifySelectPage()
                } else if (pos == 2) {
                    sort2IsBottom = !sort2IsBottom
                    setDrawable(2)
                    notifySelectPage()
                }
            }
        }
    }

    private fun searchInterest(key: String) {
        // The result is handled inside runMain. On failure it shows the server message, or a fixed
        // fallback message when that message is null.
        ApiHelper.INSTANCE.searchInterest(key) { success, list, msg ->
            runMain {
                if (success) {
                    this@HoleSearchActivity.list = list
                    notifySelectPage()
                } else {
                    toast(msg ?: "操作失败")
                }
            }
        }
    }

    // Linear blend of two colors, progress 1 gives colorStart and 0 gives colorEnd
    private fun calculate(colorStart: Int, colorEnd: Int, progress: Float): Int {
        // Each channel is blended separately, and toInt truncates. For red 0 and 200 at progress
        // 0.25: 0*0.25 + 200*0.75 = 150.
        val r = Color.red(colorStart) * progress + Color.red(colorEnd) * (1 - progress)
        val g = Color.green(colorStart) * progress + Color.green(colorEnd) * (1 - progress)
        val b = Color.blue(colorStart) * progress + Color.blue(colorEnd) * (1 - progress)
        return Color.rgb(r.toInt(), g.toInt(), b.toInt())
    }

    // On page 0, tab 1's arrow goes from gray at offset 0 toward blue as page 1 nears. On page 1,
    // tab 1 fades from blue to gray while tab 2 goes from gray to blue, and offset 0.5 gives the
    // midpoint. Page 2 reaches neither branch.
    private fun select(position: Int, positionOffset: Float) {
        if (position == 0) {
            if (sort1IsBottom) {
                drawableBottom1?.tint(calculate(colorBlue, colorGray, positionOffset))
            } else {
                drawableTop1?.tint(calculate(colorBlue, colorGray, positionOffset))
            }
        } else if (position == 1) {
            if (sort1IsBottom)
                drawableBottom1?.tint(calculate(colorGray, colorBlue, positionOffset))
            else
                drawableTop1?.tint(calculate(colorGray, colorBlue, positionOffset))

            if (sort2IsBottom)
                drawableBottom2?.tint(calculate(colorBlue, colorGray, positionOffset))
            else
                drawableTop2?.tint(calculate(colorBlue, colorGray, positionOffset))
        }
    }

    private fun setDrawableSize(view: View, drawable: Drawable?) {
        drawable?.apply {
            // This scales the arrow to two thirds of the view height. For a height of 90 and an
            // intrinsic height of 24, scale = 90/24/3*2 = 2.5, so the bounds are 60 tall. A view
            // not yet laid out (height 0) gives empty bounds.
            val scale = view.height.toFloat() / intrinsicHeight / 3 * 2
            setBounds(0, 0, (intrinsicWidth * scale).toInt(), (intrinsicHeight * scale).toInt())
        }
    }

    private fun setDrawable(pos: Int) {
        // Posting defers the work to the tab bar's message queue, so the view heights read by
        // setDrawableSize are taken then rather than at the moment of the call.
        tab_bar.post {
            val drawable1 = if (sort1IsBottom) drawableBottom1 else drawableTop1
            val drawable2 = if (sort2IsBottom) drawableBottom2 else drawableTop2
            // Position 1 makes tab 1 blue and tab 2 gray, and position 2 does the reverse. Any
            // other value keeps the current tints.
            if (pos == 1) {
                drawable1?.tint(colorBlue)
                drawable2?.tint(colorGray)
            } else if (pos == 2) {
                drawable1?.tint(colorGray)
                drawable2?.tint(colorBlue)
            }
            // Bounds must be set before setCompoundDrawables, which draws with the drawable's
            // existing bounds.
            setDrawableSize(view1, drawable1)
            setDrawableSize(view2, drawable2)
            view1.setCompoundDrawables(null, null, drawable1, null)
            view2.setCompoundDrawables(null, null, drawable2, null)
        }
    }

    // The index of the selected page, starting at 0 and updated in onPageSelected.
    var position = 0

    // Every HoleSearchFragment currently held by the fragment manager reloads, not only the
    // visible one.
    fun notifySelectPage() {
        supportFragmentManager.fragments.forEach {
            if (it is HoleSearchFragment) {
                it.onLoad()
            }
        }
    }

}
