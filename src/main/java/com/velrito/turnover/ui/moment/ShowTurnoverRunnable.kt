/*
 * Shows the turnover view on the first list row and then fades it out, or hides it at once when
 * the guide manager reports it should no longer appear. One animator is created lazily and kept on
 * the fragment, so repeated runs restart it instead of stacking new ones. ShowGuideRunnable
 * cancels this same animator.
 */
package com.velrito.turnover.ui.moment

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.velrito.turnover.R
import com.velrito.turnover.widget.guide.guideManager

internal class ShowTurnoverRunnable(val fragment: MomentFragment) : Runnable {

    override fun run() {
        if (fragment.adapter.itemCount > 0) {
            // Requires the fragment's view to exist, because the !! throws otherwise.
            val recyclerView: RecyclerView = fragment.view!!.findViewById(R.id.moment_list)
            val itemView = recyclerView.getChildAt(0)
            itemView?.let {
                val turnover = it.findViewById<View>(R.id.turnover)
                turnover?.let { view ->
                    if (!guideManager.checkMomentTurnoverVisible()) {
                        view.visibility = View.GONE
                    } else {
                        view.alpha = 1F
                        view.visibility = View.VISIBLE
                        if (fragment.turnoverAnimator == null) {
                            fragment.turnoverAnimator = ObjectAnimator.ofFloat(view, "alpha", 1F, 0F)
                            fragment.turnoverAnimator?.addListener(object : AnimatorListenerAdapter() {
                                // Set on cancel because Android also calls onAnimationEnd after a
                                // cancel. The flag tells the end handler to skip hiding and
                                // counting, then clears itself so the next natural end still
                                // counts.
                                private var canceled = false

                                override fun onAnimationCancel(animation: Animator) {
                                    canceled = true
                                }

                                override fun onAnimationEnd(animation: Animator) {
                                    if (canceled) {
                                        canceled = false
                                        return
                                    }
                                    view.visibility = View.GONE
                                    guideManager.addMomentTurnoverVisitCount()
                                }
                            })
                            fragment.turnoverAnimator?.duration = 500
                            // The view stays opaque for 3000 ms, then fades over 500 ms, so it is
                            // gone about 3.5 s after start.
                            fragment.turnoverAnimator?.startDelay = 3000
                        }
                        // Cancelling before start makes a repeated run restart the fade from full
                        // alpha.
                        fragment.turnoverAnimator?.cancel()
                        fragment.turnoverAnimator?.start()
                    }
                }
            }
        }
    }
}
