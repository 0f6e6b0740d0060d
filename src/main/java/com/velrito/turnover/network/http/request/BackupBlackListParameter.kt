/*
 * Request body for backing up the block list and the notification-hiding setting.
 */
package com.velrito.turnover.network.http.request

import com.velrito.turnover.manager.other.model.BlockerModel

data class BackupBlackListParameter(
    /// 拉黑列表
    var blackList: List<BlockerModel>? = null,
    /// 通知内容是否隐藏
    var isNotifyContentHidden: Boolean? = null,
)
