/*
 * Keeps AccountFragment's arguments in a SavedStateHandle under the fragment's own keys, so they
 * survive recreation and process death.
 */
package com.velrito.turnover.ui.me

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import com.velrito.turnover.manager.account.accountManager

class AccountViewModel(val savedState: SavedStateHandle) : ViewModel() {
    private fun <T> put(key: String, value: T) {
        savedState.set(key, value)
    }
    private fun<T> get(key: String): T? {
        return savedState.get<T>(key)
    }

    /**
     * Compares by equality, so a missing user with no current account also counts as self.
     */
    fun isSelf() = user() == accountManager.currentAccount?.phone

    fun  user() = get<String>(AccountFragment.TAG_USER)
    fun isOtherWorld() = get<Boolean>(AccountFragment.TAG_IS_OTHER_WORLD)
    fun saveUser(user: String) {
        put(AccountFragment.TAG_USER, user)
    }
    fun saveIsOtherWorld(isOther: Boolean) {
        put(AccountFragment.TAG_IS_OTHER_WORLD, isOther)
    }
}
