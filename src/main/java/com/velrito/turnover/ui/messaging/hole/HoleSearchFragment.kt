/*
 * Shows one tab of interest search results. It copies the interest list held by the hosting
 * HoleSearchActivity and shows it in a vertical RecyclerView. Tabs 1 and 2 sort the list by member
 * count, in the direction set by the activity's flag for that tab. Tapping a row opens the chat if
 * the user is a member, or the join screen if not. onLoad runs from onViewCreated, after the
 * adapter is attached.
 */
package com.velrito.turnover.ui.messaging.hole

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.reflect.TypeToken
import com.velrito.turnover.R
import com.velrito.turnover.common.extension.fromJson
import com.velrito.turnover.common.extension.toJson
import com.velrito.turnover.model.interest.InterestModel
import com.velrito.turnover.model.interest.allMembers
import com.velrito.turnover.model.interest.includeMe
import com.velrito.turnover.ui.basic.BaseFragment
import com.velrito.turnover.ui.interest.InterestChatActivity
import com.velrito.turnover.ui.interest.InterestJoinActivity

class HoleSearchFragment : BaseFragment(R.layout.fragment_hole_search) {

    companion object {
        private const val TAG_POSITION = "TAG_POSITION"

        fun newInstance(position: Int): HoleSearchFragment {
            val fragment = HoleSearchFragment()
            val bundle = Bundle()
            bundle.putInt(TAG_POSITION,position)
            fragment.arguments = bundle
            return fragment
        }
    }
    /**
     * Tab index: 1 and 2 are sorted by member count, and any other value keeps the activity's
     * order.
     */
    var position: Int = 0

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(TAG_POSITION,position)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Arguments win whenever they exist, so the saved state is read only when arguments is
        // null. A missing key reads as 0.
        position = arguments?.getInt(TAG_POSITION) ?: savedInstanceState?.getInt(TAG_POSITION) ?: 0
        requireView().findViewById<RecyclerView>(R.id.recyclerview).also {
            it.adapter = adapter
            it.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        }
        onLoad()
    }

    /**
     * Lazy, so one adapter per fragment is reattached to each new RecyclerView.
     */
    val adapter: HoleSearchAdapter by lazy {
        HoleSearchAdapter { interest ->
            activity?.also {
                if (interest.includeMe) {
                    InterestChatActivity.launch(it, interest.id)
                }else{
                    InterestJoinActivity.launch(it, interest)
                }
            }
        }
    }

    fun onLoad() {
        // If the host is not a HoleSearchActivity, the adapter keeps its current rows.
        val activity = activity as? HoleSearchActivity ?: return
        // Round-trip through JSON to work on a copy of the activity's list
        val list: List<InterestModel>? = activity.list?.toJson()?.fromJson(object : TypeToken<List<InterestModel>>() {})
        if (list == null) {
            adapter.clear()
        }else{
            if (position == 1) {
                // When the flag is true, member counts 3, 7, 5 show as 7, 5, 3; otherwise they
                // show as 3, 5, 7. Both sorts are stable, so ties keep their list order.
                if (activity.sort1IsBottom) {
                    adapter.reset(list.sortedByDescending { it.allMembers().size })
                }else{
                    adapter.reset(list.sortedBy { it.allMembers().size })
                }
            }else if (position == 2) {
                if (activity.sort2IsBottom) {
                    adapter.reset(list.sortedByDescending { it.allMembers().size })
                }else{
                    adapter.reset(list.sortedBy { it.allMembers().size })
                }
            }else {
                adapter.reset(list)
            }
        }
    }
}
