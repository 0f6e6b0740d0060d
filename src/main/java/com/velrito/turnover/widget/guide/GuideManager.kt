/*
 * Shows one-time onboarding overlays built with NewbieGuide and keeps view counters for inline
 * hints, all stored in one MMKV store named after the current account. Most show methods first
 * read a boolean key from that store and return null if it is set. Otherwise they build
 * HighlightOptions that pair a draw listener with a click listener, wrap them in one or more
 * GuidePage objects inflated from a guide layout, and attach a guide-changed listener. That
 * listener writes the key when the overlay is removed, then the method shows the guide and returns
 * its Controller. The counter pairs are meant to be used in order: ask whether a hint is visible,
 * then record a visit. reset clears every key so all guides and hints show again.
 */
package com.velrito.turnover.widget.guide

import android.app.Activity
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.view.View
import android.widget.ImageView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.app.hubert.guide.NewbieGuide
import com.app.hubert.guide.core.Controller
import com.app.hubert.guide.listener.OnGuideChangedListener
import com.app.hubert.guide.listener.OnHighlightDrewListener
import com.app.hubert.guide.listener.OnLayoutInflatedListener
import com.app.hubert.guide.model.GuidePage
import com.app.hubert.guide.model.HighLight
import com.app.hubert.guide.model.HighlightOptions
import com.velrito.turnover.R
import com.velrito.turnover.common.extension.dip
import com.velrito.turnover.common.extension.screenHeight
import com.velrito.turnover.common.extension.screenWidth
import com.velrito.turnover.common.extension.sp
import com.velrito.turnover.manager.account.accountManager
import com.tencent.mmkv.MMKV

/**
 * Process-wide holder of guide state, reached through INSTANCE rather than by building new
 * instances, so every caller shares one MMKV store.
 */
class GuideManager {

    companion object {
        private const val LABEL_WALL = "wall"
        private const val LABEL_CLICK_MORE = "click_more"
        private const val LABEL_MOMENT = "moment"
        private const val LABEL_GUIDE_VISION = "vision"
        private const val LABEL_HOLE = "hole"
        private const val LABEL_LIGHT_SWITCH = "light_switch"

        private const val NAV_BAR_TIPS = "nav_bar_tips"
        private const val MOMENT_TURNOVER = "moment_turnover"
        private const val VISION_TURNOVER = "vision_turnover"

        private const val NAV_BAR_TIPS_COUNT = 5
        private const val MOMENT_TURNOVER_COUNT = 5
        private const val VISION_TURNOVER_COUNT = 5

        /**
         * Reads the instance from the nested Singleton object, which creates one GuideManager when
         * it is first accessed.
         */
        val INSTANCE: GuideManager = Singleton.value

    }

    private object Singleton {
        val value = GuideManager()
    }

    /**
     * The store name is fixed when the singleton is built. A later account switch keeps writing to
     * the first account's store, and with no account the template yields "guide_null".
     */
    internal val mmkv: MMKV = MMKV.mmkvWithID("guide_${accountManager.currentAccount?.phone}")

    /**
     * Backed directly by MMKV with a default of 0, so the value survives restarts and starts at 0
     * after reset. The other two counters follow the same pattern.
     */
    private var navBarTipsCount: Int
        get() = mmkv.decodeInt(NAV_BAR_TIPS, 0)
        set(value) {
            mmkv.encode(NAV_BAR_TIPS, value)
        }

    private var momentTurnoverCount: Int
        get() = mmkv.decodeInt(MOMENT_TURNOVER, 0)
        set(value) {
            mmkv.encode(MOMENT_TURNOVER, value)
        }

    private var visionTurnoverCount: Int
        get() = mmkv.decodeInt(VISION_TURNOVER, 0)
        set(value) {
            mmkv.encode(VISION_TURNOVER, value)
        }

    /**
     * Removes the six show-once flags and the three counters. Each guide then returns a Controller
     * again, and each hint counts from 0.
     */
    fun reset() {
        mmkv.remove(LABEL_WALL)
        mmkv.remove(LABEL_CLICK_MORE)
        mmkv.remove(LABEL_MOMENT)
        mmkv.remove(LABEL_GUIDE_VISION)
        mmkv.remove(LABEL_HOLE)
        mmkv.remove(LABEL_LIGHT_SWITCH)

        mmkv.remove(NAV_BAR_TIPS)
        mmkv.remove(MOMENT_TURNOVER)
        mmkv.remove(VISION_TURNOVER)
    }

    // 是否显示底部的翻转文字提示
    fun checkNavBarTipsVisible(): Boolean {
        // Stays true for stored counts 0 through 4 and turns false once five visits have been
        // recorded, for example after five calls to addNavBarTipsVisitCount.
        return navBarTipsCount < NAV_BAR_TIPS_COUNT
    }

    fun addNavBarTipsVisitCount() {
        // Each ++ reads the stored value through the getter and writes value plus one through the
        // setter. Nothing caps it, so the count keeps growing past the limit.
        navBarTipsCount ++
    }

    // 是否显示相册动态的滑动提示
    fun checkMomentTurnoverVisible(): Boolean {
        return momentTurnoverCount < MOMENT_TURNOVER_COUNT
    }

    fun addMomentTurnoverVisitCount() {
        momentTurnoverCount ++
    }

    // 是否显示人气的滑动提示
    fun checkVisionTurnoverVisible(): Boolean {
        return visionTurnoverCount < VISION_TURNOVER_COUNT
    }

    fun addVisionTurnoverCount() {
        visionTurnoverCount ++
    }



    /**
     * Reads the same flag that showWallItemGuide and showNavBarMessageGuide check. Only the
     * removal listener of the nav-bar message guide writes it in this class.
     */
    fun checkHasShowWallGuide(): Boolean {
        return mmkv.decodeBool(LABEL_WALL, false)
    }

    /**
     * Unlike the other show methods, this one has no stored-flag check and always shows. It
     * highlights the given rectangle as a rounded rectangle with a corner radius of 20.
     */
    fun showWallTagGuide(fragment: Fragment, highLightRectF: RectF, callback: (() -> Unit)? = null): Controller {
        val highlightOptions = with(HighlightOptions.Builder()) {
            setOnHighlightDrewListener(WallTagHighlightDrewListener(fragment))
            setOnClickListener(WallTagClickListener)
            build()
        }
        return with(NewbieGuide.with(fragment)) {
            setLabel("wall_tag")
            // alwaysShow(true) stops the library from making its own show-once decision by label,
            // so repeat display is governed only by the MMKV flags in this class.
            alwaysShow(true)
            addGuidePage(with(GuidePage.newInstance()) {
                addHighLightWithOptions(highLightRectF, HighLight.Shape.ROUND_RECTANGLE,
                    20, highlightOptions)
                setLayoutRes(R.layout.guide_bg)
                setOnLayoutInflatedListener(WallTagLayoutInflatedListener(this@GuideManager))
                // Taps outside the highlight do not dismiss the page, so the page ends only
                // through its click or inflated-layout listeners.
                setEverywhereCancelable(false)

            })
            setOnGuideChangedListener(WallTagGuideChangedListener(callback))
            show()
        }
    }

    /**
     * 引导大厅以及广场的钥匙
     */
    fun showWallItemGuide(fragment: Fragment, targetView: View, callback: (() -> Unit)? = null): Controller? {
        // Returns null once the shared wall flag is set. Callers must accept a missing Controller.
        if (mmkv.decodeBool(LABEL_WALL, false)) {
            return null
        }
        val context = fragment.requireContext()
        val highlightOptions = with(HighlightOptions.Builder()) {
            setOnHighlightDrewListener(WallItemHighlightDrewListener(fragment, context))
            setOnClickListener(WallItemClickListener)
            build()
        }
        return with(NewbieGuide.with(fragment)) {
            setLabel("wall_item")
            alwaysShow(true)
            addGuidePage(with(GuidePage.newInstance()) {
                addHighLightWithOptions(targetView, HighLight.Shape.RECTANGLE, highlightOptions)
                setLayoutRes(R.layout.guide_bg)
                setOnLayoutInflatedListener(WallItemLayoutInflatedListener(this@GuideManager))
                setEverywhereCancelable(false)
            })
            setOnGuideChangedListener(WallItemGuideChangedListener(callback))
            show()
        }
    }

    /**
     * 点击私信
     */
    fun showNavBarMessageGuide(context: Activity, targetView: View): Controller? {
        // Shares the wall flag with showWallItemGuide. When this guide is removed, both methods
        // return null from then on.
        if (mmkv.decodeBool(LABEL_WALL, false)) {
            return null
        }
        val highlightOptions = with(HighlightOptions.Builder()) {
            setOnHighlightDrewListener(NavBarMessageHighlightDrewListener(context))
            setOnClickListener(NavBarMessageClickListener)
            build()
        }
        return with(NewbieGuide.with(context)) {
            setLabel("click_message")
            alwaysShow(true)
            addGuidePage(with(GuidePage.newInstance()) {
                addHighLightWithOptions(targetView, HighLight.Shape.CIRCLE, highlightOptions)
                setLayoutRes(R.layout.guide_bg)
                setOnLayoutInflatedListener(NavBarMessageLayoutInflatedListener)
                setEverywhereCancelable(false)

            })
            setOnGuideChangedListener(object: OnGuideChangedListener {
                override fun onShowed(controller: Controller?) {}
                override fun onRemoved(controller: Controller?) {
                    // Written on removal rather than on display, so a guide torn down before
                    // removal fires will show again next time.
                    mmkv.encode(LABEL_WALL, true)
                }
            })
            show()
        }
    }

    /**
     * 消息界面：标题栏的右边
     */
    fun showMessageTitleRightGuide(fragment: Fragment, targetView: View): Controller? {
        // The same constant serves as both the library label and the MMKV key for this guide.
        if (mmkv.decodeBool(LABEL_CLICK_MORE, false)) {
            return null
        }
        val context = fragment.requireContext()
        val highlightOptions = with(HighlightOptions.Builder()) {
            setOnHighlightDrewListener(MessageTitleRightHighlightDrewListener(context))
            setOnClickListener(MessageTitleRightClickListener)
            build()
        }
        return with(NewbieGuide.with(fragment)) {
            setLabel(LABEL_CLICK_MORE)
            alwaysShow(true)
            addGuidePage(with(GuidePage.newInstance()) {
                addHighLightWithOptions(targetView, HighLight.Shape.CIRCLE, highlightOptions)
                setLayoutRes(R.layout.guide_bg)
                setOnLayoutInflatedListener(MessageTitleRightLayoutInflatedListener)
                setEverywhereCancelable(false)

            })
            setOnGuideChangedListener(object: OnGuideChangedListener {
                override fun onShowed(controller: Controller?) {}
                override fun onRemoved(controller: Controller?) {
                    mmkv.encode(LABEL_CLICK_MORE, true)
                }
            })
            show()
        }
    }

    /**
     * 在大厅和广场界面，点击引导翻转
     */
    fun showOtherMomentFlipGuide(fragment: Fragment, targetView: View, targetView2: View, callback: (() -> Unit)?): Controller? {
        // Builds a two-page guide. The first page highlights targetView and the second highlights
        // targetView2, each page with its own draw and click listeners.
        if (mmkv.decodeBool(LABEL_MOMENT, false)) {
            return null
        }
        val context = fragment.requireContext()
        val highlightOptions1 = with(HighlightOptions.Builder()) {
            setOnHighlightDrewListener(MomentFlipHighlightDrewListener(context))
            setOnClickListener(MomentFlipClickListener)
            build()
        }
        val highlightOptions2 = with(HighlightOptions.Builder()) {
            setOnHighlightDrewListener(MomentFlipSecondHighlightDrewListener(context))
            setOnClickListener(MomentFlipSecondClickListener)
            build()
        }
        return with(NewbieGuide.with(fragment)) {
            setLabel("flip_vision")
            alwaysShow(true)
            addGuidePage(with(GuidePage.newInstance()) {
                // The two numbers are the corner radius (10) and a padding of 0 around targetView.
                addHighLightWithOptions(targetView, HighLight.Shape.ROUND_RECTANGLE,
                    10, 0, highlightOptions1)
                setLayoutRes(R.layout.guide_bg)
                setOnLayoutInflatedListener(MomentFlipLayoutInflatedListener)
                setEverywhereCancelable(false)

            })
            addGuidePage(with(GuidePage.newInstance()) {
                addHighLightWithOptions(targetView2, HighLight.Shape.CIRCLE, highlightOptions2)
                setLayoutRes(R.layout.guide_bg)
                setOnLayoutInflatedListener(MomentFlipSecondLayoutInflatedListener)
                setEverywhereCancelable(false)

            })
            setOnGuideChangedListener(object : OnGuideChangedListener {
                override fun onShowed(controller: Controller) {}
                // The flag is stored before the callback runs, so a callback that calls this
                // method again gets null.
                override fun onRemoved(controller: Controller) {
                    mmkv.encode(LABEL_MOMENT, true)
                    callback?.invoke()
                }
            })
            show()
        }
    }

    /**
     * 人气界面，点击引导翻转
     */
    fun showVisionFlipGuide(fragment: Fragment, targetView: View, callback: (() -> Unit)?): Controller? {
        // Builds a three-page guide. The first page highlights targetView, the second covers the
        // whole screen, and the third is a swipe page.
        if (mmkv.decodeBool(LABEL_GUIDE_VISION, false)) {
            return null
        }
        val context = fragment.requireContext()
        val highlightOptions1 = with(HighlightOptions.Builder()) {
            setOnHighlightDrewListener(VisionFlipHighlightDrewListener(context))
            setOnClickListener(VisionFlipClickListener)
            build()
        }
        val highlightOptions2 = with(HighlightOptions.Builder()) {
            setOnHighlightDrewListener(VisionFlipSecondHighlightDrewListener(context))
            setOnClickListener(VisionFlipSecondClickListener)
            build()
        }
        return with(NewbieGuide.with(fragment)) {
            setLabel("flip_moment")
            alwaysShow(true)
            addGuidePage(with(GuidePage.newInstance()) {
                addHighLightWithOptions(targetView, HighLight.Shape.ROUND_RECTANGLE,
                    10, 0, highlightOptions1)
                setLayoutRes(R.layout.guide_bg)
                setOnLayoutInflatedListener(VisionFlipLayoutInflatedListener)
                setEverywhereCancelable(false)

            })
            addGuidePage(with(GuidePage.newInstance()) {
                val targetRectF = RectF(0f, 0f, screenWidth.toFloat(), screenHeight.toFloat())
                // Shape.NO cuts no hole, so the second page is only the overlay plus whatever the
                // draw listener paints, placed relative to the full-screen rectangle.
                addHighLightWithOptions(targetRectF, HighLight.Shape.NO, highlightOptions2)
                setLayoutRes(R.layout.guide_bg)
                setOnLayoutInflatedListener(VisionFlipSecondLayoutInflatedListener)
                setEverywhereCancelable(false)

            })
            addGuidePage(with(GuidePage.newInstance()) {
                val targetRectF = RectF(0f, 0f, screenHeight.toFloat(), screenWidth.toFloat())
                addHighLight(targetRectF, HighLight.Shape.NO)
                setLayoutRes(R.layout.guide_swipe)
                // Unlike the earlier pages, any tap on this last page dismisses it, which ends the
                // guide and fires the removal listener.
                setEverywhereCancelable(true)
            })
            setOnGuideChangedListener(object : OnGuideChangedListener {
                override fun onShowed(controller: Controller) {}
                override fun onRemoved(controller: Controller) {
                    // Stores the flag and then calls back, once for the whole three-page guide.
                    mmkv.encode(LABEL_GUIDE_VISION, true)
                    callback?.invoke()
                }
            })
            show()
        }
    }

    /**
     * 广场界面，大厅入口引导
     */
    fun showHoleGuide(fragment: Fragment, targetView: View): Controller? {
        // Draws a glow ring around targetView's circle, then a rounded callout box to its right
        // with two lines of text, joined to the ring by a line.
        if (mmkv.decodeBool(LABEL_HOLE, false)) {
            return null
        }
        val context = fragment.requireContext()
        val highlightOptions1 = with(HighlightOptions.Builder()) {
            setOnHighlightDrewListener(object : OnHighlightDrewListener {
                override fun onHighlightDrew(canvas: Canvas, rectF: RectF) {
                    // A new Paint is made on each draw. Its properties are changed step by step,
                    // so the order of the statements below controls which style each shape gets.
                    with(Paint()) {
                        isAntiAlias = true
                        color = ContextCompat.getColor(context, R.color.blue)
                        strokeWidth = 4f
                        style = Paint.Style.STROKE
                        // The inner ring is a 4-pixel stroke of radius 18dp, with a solid blur of
                        // 40 that spreads outward from it.
                        maskFilter = BlurMaskFilter(40f, BlurMaskFilter.Blur.SOLID)
                        val x = rectF.left + rectF.width()/2
                        val y = rectF.top + rectF.height()/2
                        // r是内圈半径，Blur.SOLID是向外产生
                        canvas.drawCircle(x, y, context.dip(18f), this) //内圈

                        // An OUTER blur paints only the halo outside the 24dp filled circle, so it
                        // adds glow without covering the highlighted view.
                        maskFilter = BlurMaskFilter(50f, BlurMaskFilter.Blur.OUTER)
                        style = Paint.Style.FILL
                        canvas.drawCircle(x, y, context.dip(24f), this) //外圈

                        // The mask filter is cleared so that the box, line and text draw sharp.
                        maskFilter = null

                        // 文子的绘制范围
                        val bounds = Rect()
                        val text = "这里可以进入树洞广场,"
                        textSize = context.sp(16).toFloat()
                        // The first line is measured at 16sp. Its width sets the box width, and
                        // its height is used for both baselines.
                        getTextBounds(text, 0, text.length, bounds)

                        val boundsTwo = Rect()
                        val textTwo = "热点推荐高人气树洞"
                        getTextBounds(textTwo, 0, textTwo.length, boundsTwo)

                        // 文子的绘制范围
                        val textRect = RectF(rectF.right + context.dip(80),
                            y+context.dip(10),
                            rectF.right + bounds.width() + context.dip(100),
                            y+context.dip(70))

                        // The box spans rectF.right + 80dp to rectF.right + text width + 100dp,
                        // giving 10dp of padding on each side of the first line. It runs from y +
                        // 10dp to y + 70dp, so it is 60dp tall. It is filled with the translucent
                        // color here.
                        color = ContextCompat.getColor(context, R.color.translucent88)
                        style = Paint.Style.FILL
                        canvas.drawRoundRect(textRect, context.dip(10).toFloat(), context.dip(10).toFloat(), this) //实心矩形

                        // Outlines the same rounded box in blue with a 4-pixel stroke, using the
                        // same 10dp corner radius as the fill.
                        color = ContextCompat.getColor(context, R.color.blue)
                        strokeWidth = 4f
                        style = Paint.Style.STROKE
                        canvas.drawRoundRect(textRect, context.dip(10).toFloat(), context.dip(10).toFloat(), this) //空心矩形

                        // drawLine still uses the 4-pixel strokeWidth under FILL, while the dot
                        // and the text come out solid.
                        style = Paint.Style.FILL

                        // 画一条线
                        val arrX = x + context.dip(18)
                        // The line starts 18dp right of centre, which is on the inner ring's edge,
                        // and a 4dp dot marks that start.
                        val arrY = y
                        val lineStartX = arrX
                        val lineStartY = arrY
                        canvas.drawCircle(lineStartX, lineStartY, context.dip(4f), this)

                        // The line ends at the box's left edge, halfway down the box, at y + 40dp.
                        val lineEndX = textRect.left
                        val lineEndY = textRect.top + textRect.height()/2
                        canvas.drawLine(lineStartX, lineStartY, lineEndX , lineEndY, this)

                        // The first baseline sits 20dp below the box top plus half the first
                        // line's height, indented 10dp.
                        canvas.drawText(text, textRect.left + context.dip(10),
                            textRect.top + context.dip(20) + bounds.height()/2, this)
                        // The second baseline is 10dp lower than the first, plus half the second
                        // line's height.
                        canvas.drawText(textTwo, textRect.left + context.dip(10),
                            textRect.top + context.dip(30) + bounds.height()/2+boundsTwo.height()/2, this)
                    }
                }
            })
            setOnClickListener(HoleClickListener)
            build()
        }
        return with(NewbieGuide.with(fragment)) {
            setLabel("click_plaza")
            alwaysShow(true)
            addGuidePage(with(GuidePage.newInstance()) {
                addHighLightWithOptions(targetView, HighLight.Shape.CIRCLE, highlightOptions1)
                setLayoutRes(R.layout.guide_bg)
                setOnLayoutInflatedListener(object : OnLayoutInflatedListener {
                    override fun onLayoutInflated(view: View, controller: Controller) {
                        // The jumpOver image in the inflated layout removes the guide, which fires
                        // the removal listener below and stores the hole flag.
                        view.findViewById<ImageView>(R.id.jumpOver).setOnClickListener(object :
                            View.OnClickListener {
                            override fun onClick(view: View) {
                                controller.remove()
                            }
                        })
                    }
                })
                setEverywhereCancelable(false)
            })
            setOnGuideChangedListener(object : OnGuideChangedListener {
                override fun onShowed(controller: Controller) {}
                override fun onRemoved(controller: Controller) {
                    mmkv.encode(LABEL_HOLE, true)
                }
            })
            show()
        }
    }

    /**
     * 广场的黑暗模式引导
     */
    fun showLightSwitchGuide(context: Activity): Controller? {
        if (mmkv.decodeBool(LABEL_LIGHT_SWITCH, false)) {
            return null
        }
        // Targets a fixed 100dp square at the top-right corner, spanning 22dp to 122dp from the
        // top, instead of a view. The CIRCLE highlight is then derived from that square.
        val targetView1 = RectF(screenWidth - context.dip(100).toFloat(),
            context.dip(22).toFloat(),
            screenWidth.toFloat(),
            context.dip(122).toFloat()
        )
        val highlightOptions1 = with(HighlightOptions.Builder()) {
            setOnHighlightDrewListener(LightSwitchHighlightDrewListener(context))
            setOnClickListener(LightSwitchClickListener)
            build()
        }
        return with(NewbieGuide.with(context)) {
            setLabel(LABEL_LIGHT_SWITCH)
            alwaysShow(true)
            addGuidePage(with(GuidePage.newInstance()) {
                addHighLightWithOptions(targetView1, HighLight.Shape.CIRCLE, highlightOptions1)
                setLayoutRes(R.layout.guide_bg)
                setOnLayoutInflatedListener(LightSwitchLayoutInflatedListener)
                setEverywhereCancelable(false)
            })
            setOnGuideChangedListener(object : OnGuideChangedListener {
                override fun onShowed(controller: Controller) {}
                override fun onRemoved(controller: Controller) {
                    // The light-switch flag is written only when the overlay is removed, matching
                    // the other guides.
                    mmkv.encode(LABEL_LIGHT_SWITCH, true)
                }
            })
            show()
        }
    }

}
