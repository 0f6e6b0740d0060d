package com.velrito.turnover.manager.other

/**
 * Per-account unread center, built and released by AccountManager beside the other managers.
 */
class UnreadCenter(val phone: String) {
    fun deinit() {}
}
