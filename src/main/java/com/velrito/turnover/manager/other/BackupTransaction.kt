/*
 * Holds an optional list of BlockerModel entries, null unless one is given.
 */
package com.velrito.turnover.manager.other

import com.velrito.turnover.manager.other.model.BlockerModel

class BackupTransaction(var blackList: List<BlockerModel>? = null)
