/*
 * Screen for a user's vision that is not available yet. It shows that user's avatar and name. It
 * offers a turnover button that flips the card in a parent AccountFragment and a visit button that
 * opens a chat with the user. The user comes from the arguments, or from saved state when the
 * arguments lack it.
 */
package com.velrito.turnover.ui.vision

import android.os.Bundle
import android.view.View
import android.widget.TextView

import com.velrito.turnover.R
import com.velrito.turnover.common.extension.checkAuth
import com.velrito.turnover.common.extension.statusBarHeight
import com.velrito.turnover.common.extension.padding
import com.velrito.turnover.manager.account.friendManager
import com.velrito.turnover.ui.basic.BaseFragment
import com.velrito.turnover.ui.chat.ChatActivity
import com.velrito.turnover.ui.me.AccountFragment
import com.velrito.turnover.widget.AvatarView
import com.velrito.turnover.widget.TitleBar
import com.velrito.turnover.widget.TurnoverLayout
import com.velrito.turnover.widget.TurnoverTextView

class VisionNotYetFragment : BaseFragment(R.layout.fragment_vision_not_yet) {

    /**
     * Empty until onViewCreated reads it, and it stays empty when neither source has TAG_USER.
     */
    var user: String = ""

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TitleBar>(R.id.title_bar)
            .padding(top = requireContext().statusBarHeight)

        // Arguments take priority over savedInstanceState. An empty string is passed on to the
        // avatar binding and the chat launch when neither holds a value.
        user = arguments?.getString(TAG_USER) ?: savedInstanceState?.getString(TAG_USER) ?: ""

        initView()
        initData()
    }

    private fun initView() {
        requireView().findViewById<TitleBar>(R.id.title_bar).setLeftClickListener {
            // Closes the whole host activity, not just this fragment.
            activity?.finish()
        }
        requireView().findViewById<TurnoverTextView>(R.id.turnover).setOnClickListener {
            val fragment = parentFragment
            // The turnover tap does nothing unless this fragment is nested in an AccountFragment.
            if (fragment is AccountFragment) {
                fragment.flipCard()
            }
        }

        requireView().findViewById<TurnoverLayout>(R.id.layout_visit).setOnClickListener {
            activity?.let {
                // No chat opens when checkAuth returns false.
                if (it.checkAuth()) {
                    // 0 opens the chat as a friend, 3 as a stranger
                    val relation = if (friendManager.isMyFriend(user)) 0 else 3
                    ChatActivity.launch(requireContext(), user, relation)
                    // Finishes the host activity after starting the chat, so going back does not
                    // return to this screen.
                    activity?.finish()
                }
            }
        }
    }

    private fun initData() {
        requireView().findViewById<AvatarView>(R.id.avatar).apply {
            // The TextView is passed along so the avatar binding can fill in the user's name as
            // well.
            bind(user, requireView().findViewById<TextView>(R.id.tv_name))
        }
    }

    companion object {
        private const val TAG_USER = "TAG_USER"
        /**
         * The user is saved only in the arguments under TAG_USER, which onViewCreated reads first.
         */
        fun newInstance(user: String): VisionNotYetFragment {
            return VisionNotYetFragment().apply {
                arguments = Bundle().apply {
                    putString(TAG_USER, user)
                }
            }
        }
    }
}
