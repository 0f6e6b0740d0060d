/*
 * Listens on the default EventBus for server packages and turns each RemoteModel into an optional
 * notice message plus follow-up silent tasks. Registration happens on construction, so deinit must
 * be called to stop delivery and release the instance from the bus. Handling runs on the thread
 * that posts the event.
 */
package com.velrito.turnover.manager.remoter

import com.velrito.turnover.common.Event
import com.velrito.turnover.manager.account.sessionManager
import com.velrito.turnover.manager.account.messageManager
import com.velrito.turnover.manager.account.silentTasker
import com.velrito.turnover.manager.chat.ChatType
import com.velrito.turnover.manager.chat.MessageFactory
import com.velrito.turnover.manager.silenttask.SilentTaskFactory

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class Remoter(val id: String) {

    init {
        EventBus.getDefault().register(this)
    }

    fun deinit() {
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onEventBus(event: Event) {
        // Only this action is handled, and obj1 is cast with as?, so a null or non-list payload is
        // skipped.
        if (event.action == "WSPackageIntent/SERVER") {
            val remotes = event.obj1 as? List<RemoteModel>
            remotes?.forEach { remote ->
                handle(remote)
            }

        }
    }

    private fun handle(remote: RemoteModel) {
        // Display on Message Table if needed.
        // Prepare the corresponding silent task.

        if (remote.display && remote.pushContent != null) {
            // Notices use a session created with this key and the NOTICE chat type, and the same
            // key is set as sender below.
            val session = sessionManager.createSession("<\$notice\$>", ChatType.NOTICE)
            val msg = MessageFactory.create(remote.pushContent!!, session)
            msg.sendTime = remote.createdTime
            msg.sessionType = session.type
            msg.describe1 = remote.pushTitle
            // The action code is stored as text, so APPROVED becomes "1".
            msg.describe2 = remote.action.toString()
            msg.url = remote.url

            msg.source = 1
            msg.sender = "<\$notice\$>"
            messageManager.receive(listOf(msg))
        }

        // Tasks are queued whether or not a notice was shown. APPROVED adds a circle task for
        // target and an account task, and UNKNOWN or any other code adds nothing.
        when (remote.action) {
            RemoteModel.Action.APPROVED -> {
                silentTasker.addTask(SilentTaskFactory.createTaskForCircle(remote.target))

                silentTasker.addTask(SilentTaskFactory.createTaskForAccount())
            }
            RemoteModel.Action.UPDATE_ACCOUNT -> {
                silentTasker.addTask(SilentTaskFactory.createTaskForAccount())
            }
            RemoteModel.Action.UPDATE_INTEREST -> {
                silentTasker.addTask(SilentTaskFactory.createTaskForInterest(remote.target))
            }
        }
    }

}
