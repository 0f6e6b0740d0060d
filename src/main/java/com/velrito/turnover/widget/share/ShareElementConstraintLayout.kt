/*
 * Animates shared-element child views between a from and a to geometry by driving one progress
 * value. Callers set the element list, then call startEnter or startExit with views whose
 * transitionName matches an element key. Each animator frame goes through dealProgress, which
 * stores the progress, reports it and re-lays out every element; enter runs progress from 0 to 1
 * and exit from 1 to 0.
 */
package com.velrito.turnover.widget.share

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.velrito.turnover.ui.gallery.TurnoverSharedElement

/**
 * 共享元素的ConstraintLayout
 */
class ShareElementConstraintLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Shared by both animators and read by layoutView; 0 means the from geometry and 1 the to
     * geometry.
     */
    private var progress = 0f //当前动画的进度
    private val sharedElement = arrayListOf<TurnoverSharedElement>()
    /**
     * Guards startEnter so the enter animation plays once; it is public, so setting it back to
     * false allows another enter.
     */
    var hasEnter = false //是否启动过进入动画
    private val enterAnimator = ObjectAnimator.ofFloat(0f, 1f).apply {
        addUpdateListener {
            dealProgress(it.animatedValue as Float)
        }
        addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animator: Animator) {}

            override fun onAnimationEnd(animator: Animator) {
                enterCompleteCallback?.invoke()
            }

            override fun onAnimationCancel(animator: Animator) {}

            override fun onAnimationStart(animator: Animator) {}

        })
    }
    private var enterCompleteCallback: (() -> Unit)? = null
    private val exitAnimator = ObjectAnimator.ofFloat(1f, 0f).apply {
        addUpdateListener {
            dealProgress(it.animatedValue as Float)
        }
        addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animator: Animator) {}

            override fun onAnimationEnd(animator: Animator) {
                exitCompleteCallback?.invoke()
            }

            override fun onAnimationCancel(animator: Animator) {}

            override fun onAnimationStart(animator: Animator) {}

        })
    }
    private var exitCompleteCallback: (() -> Unit)? = null
    var progressCallback: ((Float) -> Unit)? = null //播放动画时的进度更新

    /**
     * 从SharedElement位置往当前位置进行动画
     * @param view 要进行动画的视图，这些视图的transitionName须与SharedElement的key对应
     * @param complete 动画完成的回调
     */
    fun startEnter(vararg view: View, complete: (() -> Unit)? = null): Boolean {
        if (hasEnter) return false
        hasEnter = true
        setToView(*view)
        enterCompleteCallback = complete
        enterAnimator.start()
        return true
    }

    /**
     * 从当前位置往SharedElement位置进行动画
     * @param view 要进行动画的视图，这些视图的transitionName须与SharedElement的key对应
     * @param exitComplete 动画完成的回调
     */
    fun startExit(vararg view: View, exitComplete: () -> Unit) {
        // Unlike startEnter there is no once-only guard, so each call rebinds the views, replaces
        // the callback and restarts the exit animation.
        setToView(*view)
        exitCompleteCallback = exitComplete
        exitAnimator.start()
    }

    /**
     * 设置要进行动画的视图，以便获取视图当前的位置
     */
    private fun setToView(vararg view: View) {
        // Views whose transitionName matches no key are ignored; with duplicate keys only the
        // first matching element receives the view.
        view.forEach { v ->
            sharedElement.firstOrNull { it.key == v.transitionName }?.setToView(v)
        }
    }

    /**
     * 设置此ShareElementLayout中的所有要进行动画的View
     */
    fun setSharedElement(list: ArrayList<TurnoverSharedElement>) {
        sharedElement.clear()
        sharedElement.addAll(list)
    }

    /**
     * 刷新动画的当前进度，重新布局所有动画View
     */
    private fun dealProgress(p: Float) {
        progress = p
        progressCallback?.invoke(p)
        layoutView()
    }

    /**
     * 按进度对视图进行布局
     */
    private fun layoutView() {
        sharedElement.forEach {
            it.view?.run {
                layoutParams.apply {
                    // Linear interpolation truncated to Int, e.g. fromWidth 100 and toWidth 300 at
                    // progress 0.5 give 100 + 200 * 0.5 = 200.
                    width = (it.fromWidth + (it.toWidth - it.fromWidth) * progress).toInt()
                    height = (it.fromHeight + (it.toHeight - it.fromHeight) * progress).toInt()
                }
                // The offset shrinks to zero as progress reaches 1, e.g. fromLeft 50 and toLeft 10
                // at progress 0.25 give 40 * 0.75 = 30 pixels.
                translationX = (it.fromLeft - it.toLeft) * (1 - progress)
                translationY = (it.fromTop - it.toTop) * (1 - progress)
                requestLayout()
            }
        }
    }

}
