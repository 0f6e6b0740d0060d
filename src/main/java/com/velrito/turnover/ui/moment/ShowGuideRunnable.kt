/*
 * Shows the flip guide on the first moment row once that row has had time to lay out. It waits off
 * the main thread, then posts back to the main queue, where all view lookups and the guide call
 * happen. The returned guide controller is stored on the fragment. When a controller comes back,
 * the fragment's turnover fade animator is stopped so the anchor view stays visible under the
 * guide.
 */
package com.velrito.turnover.ui.moment

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.velrito.turnover.R
import com.velrito.turnover.common.util.DispatchQueue
import com.velrito.turnover.widget.guide.guideManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class ShowGuideRunnable(val fragment: MomentFragment) : Runnable {

    override fun run() {
        GlobalScope.launch(Dispatchers.IO) {
            // Give the list time to lay out its first item before anchoring the guide to it
            delay(200L)
            DispatchQueue.main.post {
                if (fragment.adapter.itemCount > 0) {
                    // Stops here if the fragment has no view by the time the posted block runs.
                    val recyclerView: RecyclerView = fragment.view?.findViewById(R.id.moment_list) ?: return@post
                    val itemView = recyclerView.getChildAt(0)
                    itemView?.let {
                        val turnover = it.findViewById<View>(R.id.turnover)
                        val avatar = it.findViewById<View>(R.id.turnover_text)
                        if (it.isShown && turnover != null && turnover.isShown) {
                            if (avatar.isShown) {
                                fragment.guideController = guideManager.showOtherMomentFlipGuide(
                                    fragment,
                                    turnover,
                                    avatar,
                                    MomentFlipGuideCallback(fragment)
                                )
                                if (fragment.guideController != null) {
                                    // Cancelling lets the fade listener in ShowTurnoverRunnable
                                    // skip hiding the view and counting a visit, and the next
                                    // lines undo any partial fade.
                                    fragment.turnoverAnimator?.cancel()
                                    turnover.alpha = 1F
                                    turnover.visibility = View.VISIBLE
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
