/*
 * Supplies ViewPager2 pages for a list of VisionModel items, building either a video or an image
 * fragment for each position. getItemViewType classifies each item by its media type.
 * createFragment uses that result to pick VisionVideoFragment or VisionImageFragment, passing the
 * item and its position. When a page view leaves the window, any VisionVideoView found in it is
 * detached.
 */
package com.velrito.turnover.ui.vision

import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentViewHolder
import com.velrito.turnover.R
import com.velrito.turnover.model.vision.VisionModel
import com.velrito.turnover.ui.basic.BaseFragmentAdapter
import com.velrito.turnover.widget.vision.VisionVideoView

class VisionAdapter(fragmentManager: FragmentManager, lifecycle: Lifecycle) :
    BaseFragmentAdapter<VisionModel>(fragmentManager, lifecycle) {
    /**
     * These are local view-type codes, and every item that isn't a video falls to typeImage.
     */
    private val typeVideo = 1
    private val typeImage = 2

    override fun createFragment(position: Int): VisionBaseFragment {
        return if (getItemViewType(position) == typeVideo) {
            VisionVideoFragment.newInstance(getItem(position), position)
        } else {
            VisionImageFragment.newInstance(getItem(position), position)
        }
    }

    // Media type 3 marks a video item
    override fun getItemViewType(position: Int): Int {
        return if (getItem(position).mediaType == 3
        ) typeVideo else typeImage
    }

    override fun onViewDetachedFromWindow(holder: FragmentViewHolder) {
        super.onViewDetachedFromWindow(holder)
        holder.itemView.findViewById<VisionVideoView>(R.id.layout_video)?.detach()
    }

    override fun onBindViewHolder(
        holder: FragmentViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        super.onBindViewHolder(holder, position, payloads)
    }
}
