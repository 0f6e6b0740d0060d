/*
 * Runs when a circle lookup finishes. It hides the loading indicator, then opens that circle's
 * chat if the current user belongs to it, or the circle application screen otherwise.
 */
package com.velrito.turnover.ui.chat

import com.velrito.turnover.model.CircleModel
import com.velrito.turnover.model.includeMe
import com.velrito.turnover.ui.circle.CircleApplyActivity

class ChatActivityHandleMessageClickLambda(val circleId: String, val activity: ChatActivity) : Function1<CircleModel?, Unit> {
  override fun invoke(model: CircleModel?) {
    activity.dismissLoading()
    // A null model is handled like non-membership, so the application screen opens with the
    // circleId passed in instead of model.id.
    if (model == null || !model.includeMe)
      CircleApplyActivity.launch(activity, circleId)
    else
      ChatActivity.launch(activity, model.id, 1)
  }
}
