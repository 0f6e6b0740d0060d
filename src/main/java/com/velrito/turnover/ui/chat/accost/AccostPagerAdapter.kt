/*
 * Turns the accost types added by AccostActivity into pages, creating for each position an
 * AccostFragment of the type stored there.
 */
package com.velrito.turnover.ui.chat.accost

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import com.velrito.turnover.ui.basic.BaseFragmentAdapter

class AccostPagerAdapter(fragmentManager: FragmentManager, lifecycle: Lifecycle) : BaseFragmentAdapter<Int>(fragmentManager, lifecycle) {

    override fun createFragment(position: Int): Fragment {
        return AccostFragment.newInstance(getItem(position))
    }
}
