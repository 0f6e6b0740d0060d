/*
 * Opens OtherWorldActivity for this friend, passing only its id.
 */
package com.velrito.turnover.common.extension

import android.content.Context
import com.velrito.turnover.model.FriendModel
import com.velrito.turnover.ui.world.OtherWorldActivity

fun FriendModel.launch(context: Context) {
    OtherWorldActivity.launch(context, id)
}
