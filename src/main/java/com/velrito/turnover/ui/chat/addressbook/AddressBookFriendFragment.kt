/*
 * Shows the account's friends as a list sorted by the first letter of each display name, with a
 * letter side bar for jumping through it. onViewCreated copies and sorts the friends, hands them
 * to the adapter and then passes the same sorted list to setupSlide. The bar's letters therefore
 * follow the list order. When a letter is picked, the bar scans the adapter for a matching friend
 * and scrolls the shared layoutManager to it.
 */
package com.velrito.turnover.ui.chat.addressbook

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.velrito.turnover.R
import com.velrito.turnover.common.extension.firstLetter
import com.velrito.turnover.manager.account.friendManager
import com.velrito.turnover.model.FriendModel
import com.velrito.turnover.ui.basic.BaseFragment
import com.velrito.turnover.ui.chat.addressbook.adapter.AddressBookFriendAdapter
import com.velrito.turnover.widget.decoration.LetterDecoration
import kotlinx.android.synthetic.main.fragment_address_book_friend.view.*

class AddressBookFriendFragment : BaseFragment(R.layout.fragment_address_book_friend) {

    private val adapter = AddressBookFriendAdapter()
    // Lazy because requireContext fails before the fragment is attached; this one instance is both
    // set on the recycler and used later for scrolling.
    private val layoutManager: LinearLayoutManager by lazy {
        LinearLayoutManager(requireContext())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
//        Recycler
        requireView().recyclerview.adapter = adapter
        requireView().recyclerview.layoutManager = layoutManager
        requireView().recyclerview.addItemDecoration(LetterDecoration())
        // Sorting works on this copy, so friendManager.allFriends keeps its own order.
        val friends = ArrayList(friendManager.allFriends)
        // The empty view is only ever shown here, never hidden; the list and bar are still set up
        // with no items.
        if (friends.isEmpty()) {
            requireView().empty.visibility = View.VISIBLE
        }
//        Sort
        if (friends.size > 1) {
            // sortBy is stable, so friends sharing a letter keep their relative order from
            // allFriends.
            friends.sortBy { it.displayName.firstLetter() }
        }
        adapter.addAll(friends)
//        Slide Bar
        setupSlide(friends)
    }

    private fun setupSlide(contacts: List<FriendModel>) {
        // Letters are kept in first-seen order, so the sorted input A, A, B, C gives the bar A, B,
        // C.
        val letters = ArrayList<Char>()
        for (contact in contacts) {
            val letter = contact.displayName.firstLetter()
            if (!letters.contains(letter)) {
                letters.add(letter)
            }
        }
        requireView().slide_bar.visibility = View.VISIBLE
        requireView().slide_bar.setLetters(letters)
        requireView().slide_bar.setSliding { letter ->
            val count = adapter.itemCount
            // Stays 0 when no friend matches, so an unmatched letter scrolls to the top.
            var nearby = 0
            for (i in 0 until count) {
                val item = adapter.getItem(i) as FriendModel
                if (letter == item.displayName.firstLetter()) {
                    nearby = i
                    break
                }
            }
            // Offset 0 puts the first matching friend at the top edge of the list.
            layoutManager.scrollToPositionWithOffset(nearby, 0)
        }
    }

    companion object {
        fun newInstance(): AddressBookFriendFragment {
            return AddressBookFriendFragment()
        }
    }
}
