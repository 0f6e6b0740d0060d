/*
 * A singleton Boolean callback whose invoke does nothing with the value it receives.
 */
package com.velrito.turnover.manager.circle

internal object RequestApplyCallback : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {}
}
