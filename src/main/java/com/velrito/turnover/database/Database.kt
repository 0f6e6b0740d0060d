/*
 * Process-wide holder of the lazily created CommonDatabase and of the current account's
 * AccountDatabase.
 */
package com.velrito.turnover.database

class Database private constructor() {
    var account:AccountDatabase? = null

    val common by lazy {
        CommonDatabase()
    }

    /**
     * Deinitializes the previous account store before opening the one for id.
     */
    fun initAccountStore(id:String) {
        account?.deinit()
        account = AccountDatabase(id)
    }

    companion object {
        val INSTANCE = Singleton.value
    }

    private object Singleton {
        val value = Database()
    }
}
