/*
 * Carries a member-removal outcome and error message to the callback's completion when run.
 */
package com.velrito.turnover.manager.circle

internal class DeleteMembersPost(
    val callback: DeleteMembersCallback,
    val success: Boolean,
    val error: String?
) : Runnable {

    override fun run() {
        callback.completion(success, error)
    }
}
