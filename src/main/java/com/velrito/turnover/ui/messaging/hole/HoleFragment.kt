/*
 * Shows recommended interests as a tag cloud and links out to chat, join, create and search
 * screens. Once the view exists, it wires the button clicks, then fetches recommended interests
 * asynchronously; the callback attaches the lazily built adapter to the TagCloudView and fills it
 * with the result. Tapping a tag opens the chat for interests that include the current user and
 * the join screen for all others. The back button hides this fragment through its parent
 * InterestSessionFragment.
 */
package com.velrito.turnover.ui.messaging.hole

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.velrito.turnover.R
import com.velrito.turnover.common.extension.checkAuth
import com.velrito.turnover.common.extension.statusBarHeight
import com.velrito.turnover.common.extension.margin
import com.velrito.turnover.common.extension.repeatClickLock
import com.velrito.turnover.manager.account.interestManager
import com.velrito.turnover.manager.interest.getRecommendInterest
import com.velrito.turnover.model.interest.includeMe
import com.velrito.turnover.ui.basic.BaseFragment
import com.velrito.turnover.ui.interest.InterestChatActivity
import com.velrito.turnover.ui.interest.InterestJoinActivity
import com.velrito.turnover.ui.messaging.InterestSessionFragment
import com.velrito.turnover.widget.TurnoverTextView
import com.velrito.turnover.widget.tagcloud.TagCloudView

class HoleFragment : BaseFragment() {

    companion object {

        const val TAG = "HoleFragment"

        fun newInstance() = HoleFragment()

    }

    /**
     * Built on first use, normally inside the fetch callback. If the fragment has no activity when
     * a tag is tapped, the tap is ignored.
     */
    val adapter by lazy {
        HoleTagsAdapter { interest ->
            activity?.let {
                // Members go straight to the chat and need only the id. Non-members get the join
                // screen, which receives the whole model.
                if (interest.includeMe) {
                    InterestChatActivity.launch(it, interest.id)
                } else {
                    InterestJoinActivity.launch(it, interest)
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_hole, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Adds the status bar height to the back button's top margin.
        requireView().findViewById<ImageView>(R.id.iv_back)
            .margin(top = requireContext().statusBarHeight)

        initView()
        // The result can arrive after the view is destroyed. In that case `view` is null and the
        // callback returns without touching any views. The second callback argument is ignored,
        // and a null list leaves the adapter attached but not reset.
        interestManager.getRecommendInterest { list, _ ->
            val root = view ?: return@getRecommendInterest
            root.findViewById<TagCloudView>(R.id.tagCloud).adapter = adapter
            list?.let { adapter.reset(it) }
        }
    }

    private fun initView() {
        requireView().findViewById<ImageView>(R.id.iv_back)
            .setOnClickListener {
                it.repeatClickLock()
                ((parentFragment as? InterestSessionFragment)
                    ?: return@setOnClickListener).hideHoleFragment(this)
            }

        requireView().findViewById<ImageView>(R.id.iv_add).setOnClickListener {
            // If checkAuth returns false, the create screen is not opened.
            if (!it.context.checkAuth()) return@setOnClickListener
            requireContext().let { context ->
                CreateHoleActivity.launch(context, "tag_create_hole")
            }
        }

        requireView().findViewById<TurnoverTextView>(R.id.tv_search)
            .setOnClickListener {
                HoleSearchActivity.launch(requireContext())
            }
    }

}
