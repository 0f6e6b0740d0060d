/*
 * Hosts the two address book pages in a ViewPager2 linked to a tab bar, with friends at position 0
 * and circles at position 1. The title bar's left action closes the activity.
 */
package com.velrito.turnover.ui.chat.addressbook

import android.os.Build
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.velrito.turnover.R
import com.velrito.turnover.common.extension.statusBarHeight
import com.velrito.turnover.common.extension.padding
import com.velrito.turnover.ui.basic.BaseActivity
import kotlinx.android.synthetic.main.activity_chat_address_book.*

class ChatAddressBookActivity : BaseActivity() {

    //    Adapter
    val adapter: ChatAddressBookAdapter by lazy {
        // Built on first access in onCreate, when the pager gets it.
        ChatAddressBookAdapter(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_address_book)

        // Only on API 23 and up does the activity go fullscreen and pad the title bar by the
        // status bar height, so the title does not sit under the status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fullscreen(true)
            title_bar.padding(top = statusBarHeight)
        }
//        Pager
        view_pager.adapter = adapter
        // Bound after the pager has its adapter, so the tabs can match its pages.
        tab_bar.setupWithViewPager2(view_pager)
//        ClickListener
        title_bar.setLeftClickListener { finish() }
    }

    class ChatAddressBookAdapter(activity: FragmentActivity) : FragmentStateAdapter(activity) {

        override fun createFragment(position: Int): Fragment {
            // Any position other than 0 gets the circles page.
            return when (position) {
                0 -> AddressBookFriendFragment.newInstance()
                else -> AddressBookGroupFragment.newInstance()
            }
        }

        override fun getItemCount(): Int {
            // Fixed at 2, so only positions 0 and 1 are ever requested.
            return 2
        }
    }
}
