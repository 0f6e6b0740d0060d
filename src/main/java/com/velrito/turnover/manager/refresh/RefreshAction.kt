/*
 * Names three change actions: insert, update and delete.
 */
package com.velrito.turnover.manager.refresh

enum class RefreshAction {
    INSERT,
    UPDATE,
    DELETE
}
