/*
 * Opens one ObjectBox store per account, named by the account id and kept in the app's database
 * directory. It exposes a lazily created Box for each entity type stored for that account. The
 * extension functions in this package's other files query and write through these boxes, some of
 * them inside boxStore transactions. Call deinit when the account's data is no longer needed;
 * after that the store is closed, and any box use goes to a closed store.
 */
package com.velrito.turnover.database

import com.velrito.turnover.common.extension.appContext
import com.velrito.turnover.common.extension.getDbDir
import com.velrito.turnover.manager.MyObjectBox
import com.velrito.turnover.manager.anonymous.AnonymousState
import com.velrito.turnover.manager.refresh.Refresh
import com.velrito.turnover.manager.reply.Reply
import com.velrito.turnover.manager.silenttask.AsyncTask
import com.velrito.turnover.model.Circle
import com.velrito.turnover.model.Friend
import com.velrito.turnover.model.InviteRecord
import com.velrito.turnover.model.Session
import com.velrito.turnover.model.interest.Interest
import com.velrito.turnover.model.message.Message
import com.velrito.turnover.model.moment.Moment
import com.velrito.turnover.model.vision.Vision
import io.objectbox.Box
import io.objectbox.BoxStore

class AccountDatabase(val id: String) {

    /**
     * The store is built eagerly during construction, on whichever thread creates this object, and
     * the account id as its name gives each account separate files.
     */
    val boxStore: BoxStore = MyObjectBox.builder()
            .androidContext(appContext)
            .baseDirectory(appContext.getDbDir())
            .name(id)
            .build()


    /**
     * Each Box is fetched from the store only on first access and then reused; Kotlin's default
     * lazy delegate makes that first access thread-safe.
     */
    val friendBox: Box<Friend> by lazy {
        boxStore.boxFor(Friend::class.java)
    }

    val inviteBox: Box<InviteRecord> by lazy {
        boxStore.boxFor(InviteRecord::class.java)
    }

    val sessionBox: Box<Session> by lazy {
        boxStore.boxFor(Session::class.java)
    }

    val messageBox: Box<Message> by lazy {
        boxStore.boxFor(Message::class.java)
    }

    val circleBox: Box<Circle> by lazy {
        boxStore.boxFor(Circle::class.java)
    }

    val interestBox: Box<Interest> by lazy {
        boxStore.boxFor(Interest::class.java)
    }

    val momentBox: Box<Moment> by lazy {
        boxStore.boxFor(Moment::class.java)
    }

    val visionBox: Box<Vision> by lazy {
        boxStore.boxFor(Vision::class.java)
    }

    val refreshBox: Box<Refresh> by lazy {
        boxStore.boxFor(Refresh::class.java)
    }

    val replyBox: Box<Reply> by lazy {
        boxStore.boxFor(Reply::class.java)
    }

    val silentTaskBox: Box<AsyncTask> by lazy {
        boxStore.boxFor(AsyncTask::class.java)
    }

    val anonymousBox: Box<AnonymousState> by lazy {
        boxStore.boxFor(AnonymousState::class.java)
    }

    /**
     * Releases the calling thread's store resources before closing; the lazy boxes are not reset,
     * so they must not be used afterwards.
     */
    fun deinit() {
        boxStore.closeThreadResources()
        boxStore.close()
    }

}
