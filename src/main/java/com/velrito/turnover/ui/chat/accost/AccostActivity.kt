/*
 * Shows stranger sessions in three swipeable tabs, each page an AccostFragment made by
 * AccostPagerAdapter from the type list added in onCreate. Tab clicks set the pager's current
 * item. The pager callback slides the indicator while scrolling and restyles the tabs once a page
 * is selected. The title bar's right button opens a lazily built popup whose clear item reports to
 * onClick, which deletes every stranger session.
 */
package com.velrito.turnover.ui.chat.accost

import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.viewpager2.widget.ViewPager2
import com.velrito.turnover.R
import com.velrito.turnover.common.extension.statusBarHeight
import com.velrito.turnover.common.extension.padding
import com.velrito.turnover.common.extension.toast
import com.velrito.turnover.manager.account.sessionManager
import com.velrito.turnover.ui.basic.BaseActivity
import com.velrito.turnover.widget.TitleBar
import com.velrito.turnover.widget.TurnoverTextView

class AccostActivity : BaseActivity(), View.OnClickListener {

    /**
     * Built on first use. Measuring with UNSPECIFIED gives the view its natural size before the
     * popup shows it, and the clear item's clicks go to this activity's onClick.
     */
    private val popupView by lazy {
        View.inflate(this, R.layout.popup_layout_accost, null).apply {
            measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
            findViewById<TextView>(R.id.top_menu_clear).setOnClickListener(this@AccostActivity)
        }
    }

    /**
     * Focusable and outside-touchable with a background set, so a tap outside the popup closes it.
     * WRAP_CONTENT sizes it to the measured view.
     */
    private val popupWindow by lazy {
        PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            setBackgroundDrawable(ColorDrawable())
            isFocusable = true
            isOutsideTouchable = true
        }
    }

    private lateinit var pagerAdapter: AccostPagerAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_accost)

        // From Marshmallow on, the title bar is padded down by the status bar height after
        // fullscreen(true).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fullscreen(true)
            findViewById<TitleBar>(R.id.title_bar).padding(top = statusBarHeight)
        }

        findViewById<TitleBar>(R.id.title_bar).setLeftClickListener(this)
        findViewById<TitleBar>(R.id.title_bar).setRightClickListener(this)

        findViewById<TextView>(R.id.all).setOnClickListener(this)
        findViewById<TextView>(R.id.from_me).setOnClickListener(this)
        findViewById<TextView>(R.id.to_me).setOnClickListener(this)

        pagerAdapter = AccostPagerAdapter(supportFragmentManager, lifecycle)
        findViewById<ViewPager2>(R.id.view_pager).orientation = ViewPager2.ORIENTATION_HORIZONTAL
        findViewById<ViewPager2>(R.id.view_pager).adapter = pagerAdapter
        // With three pages, a limit of 2 keeps every page created whichever one is shown.
        findViewById<ViewPager2>(R.id.view_pager).offscreenPageLimit = 2
        findViewById<ViewPager2>(R.id.view_pager).registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                val indicator = findViewById<TurnoverTextView>(R.id.indicator)
                // Measured in widths of the all tab. For example, width 120 px at position 1 with
                // offset 0.5 gives 180 px.
                indicator.translationX = position * findViewById<TextView>(R.id.all).width + positionOffset * findViewById<TextView>(R.id.all).width
            }

            override fun onPageSelected(position: Int) {
                selectPosition(position)
            }
        })

        // Page order: all (2), from me (0), to me (1)
        pagerAdapter.addAll(listOf(2, 0, 1))
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // Tab order matches page order, so all, from_me and to_me map to items 0, 1 and 2.
            R.id.all -> findViewById<ViewPager2>(R.id.view_pager).currentItem = 0
            R.id.from_me -> findViewById<ViewPager2>(R.id.view_pager).currentItem = 1
            R.id.to_me -> findViewById<ViewPager2>(R.id.view_pager).currentItem = 2
            R.id.tb_right -> popupWindow.showAsDropDown(findViewById<TitleBar>(R.id.title_bar), 0, 0, Gravity.END)
            R.id.top_menu_clear -> {
                // One delete is issued per stranger session with an empty callback, and the toast
                // and dismiss follow at once without waiting for them.
                sessionManager.sorter.strangerSessions.forEach { session ->
                    sessionManager.deleteSession(session) {
                    }
                }
                toast("列表已清空")
                popupWindow.dismiss()
            }
            R.id.tb_left -> finish()
        }
    }

    /**
     * Enlarges the selected tab to 18sp in blue and returns the other two to 16sp in the subtitle
     * color. For example, position 2 highlights only to_me.
     */
    private fun selectPosition(position: Int) {
        findViewById<TextView>(R.id.all).textSize = if (position == 0) 18F else 16F
        findViewById<TextView>(R.id.all).setTextColor(ContextCompat.getColor(this, if (position == 0) R.color.blue else R.color.colorSubtitle))
        findViewById<TextView>(R.id.from_me).textSize = if (position == 1) 18F else 16F
        findViewById<TextView>(R.id.from_me).setTextColor(ContextCompat.getColor(this, if (position == 1) R.color.blue else R.color.colorSubtitle))
        findViewById<TextView>(R.id.to_me).textSize = if (position == 2) 18F else 16F
        findViewById<TextView>(R.id.to_me).setTextColor(ContextCompat.getColor(this, if (position == 2) R.color.blue else R.color.colorSubtitle))
    }
}
