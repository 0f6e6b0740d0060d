/*
 * Lists the account's circles sorted by the first letter of each name, with a letter side bar that
 * jumps to the first circle under a letter. onViewCreated copies circleManager.getAllCircles into
 * a new list, sorts it, fills the adapter and builds the bar from that same list. It extends plain
 * Fragment rather than BaseFragment. A slide scans the adapter's items in order and scrolls the
 * lazily built layoutManager.
 */
package com.velrito.turnover.ui.chat.addressbook

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.velrito.turnover.R
import com.velrito.turnover.common.extension.firstLetter
import com.velrito.turnover.manager.account.circleManager
import com.velrito.turnover.model.CircleModel
import com.velrito.turnover.ui.chat.addressbook.adapter.AddressBookGroupAdapter
import com.velrito.turnover.widget.decoration.LetterDecoration
import kotlinx.android.synthetic.main.fragment_address_book_group.view.*

class AddressBookGroupFragment : Fragment(R.layout.fragment_address_book_group) {

    private val adapter = AddressBookGroupAdapter()
    // Created on first use, once requireContext is valid.
    private val layoutManager: LinearLayoutManager by lazy {
        LinearLayoutManager(requireContext())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
//        Recycler
        requireView().recyclerview.adapter = adapter
        requireView().recyclerview.layoutManager = layoutManager
        requireView().recyclerview.addItemDecoration(LetterDecoration())
        val circles = ArrayList(circleManager.getAllCircles())
        // Only shows the empty view; nothing here hides it again.
        if (circles.isEmpty()) {
            requireView().empty.visibility = View.VISIBLE
        }
//        Sort
        if (circles.size > 1) {
            // Stable sort: circles with equal letters keep their order from getAllCircles.
            circles.sortBy { it.name.firstLetter() }
        }
        adapter.addAll(circles)
//        Slide Bar
        setupSlide(circles)
    }

    // Walks the sorted circles, adding each new letter once, so the bar lists letters in list
    // order.
    private fun setupSlide(contacts: List<CircleModel>) {
        val letters = ArrayList<Char>()
        for (contact in contacts) {
            val letter = contact.name.firstLetter()
            if (!letters.contains(letter)) {
                letters.add(letter)
            }
        }
        // The bar is made visible even with no circles, leaving it with no letters.
        requireView().slide_bar.visibility = View.VISIBLE
        requireView().slide_bar.setLetters(letters)
        requireView().slide_bar.setSliding { letter ->
            val count = adapter.itemCount
            // Falls back to position 0 when no circle's letter matches.
            var nearby = 0
            for (i in 0 until count) {
                // The cast expects the adapter to hold only CircleModel items.
                val item = adapter.getItem(i) as CircleModel
                if (letter == item.name.firstLetter()) {
                    nearby = i
                    break
                }
            }
            layoutManager.scrollToPositionWithOffset(nearby, 0)
        }
    }

    companion object {
        fun newInstance(): AddressBookGroupFragment {
            return AddressBookGroupFragment()
        }
    }
}
