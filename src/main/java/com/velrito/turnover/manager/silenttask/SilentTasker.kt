/*
 * Keeps a stored list of deferred sync jobs for the account and replays them when the connection
 * changes or a job is added. Jobs load from the account database at construction and are mirrored
 * in a list and an id map; each add or removal changes both and the database under one lock. A
 * pass posted to taskQueue uploads each job's pending media on workQueue, dispatches the job by
 * type to a manager call, and deletes it when that call reached the server. The pass waits on a
 * latch for every job, then starts again if any remain. Call deinit to unregister from EventBus.
 */
package com.velrito.turnover.manager.silenttask

import com.velrito.turnover.common.Event
import com.velrito.turnover.common.util.DispatchQueue
import com.velrito.turnover.database.AccountDatabase
import com.velrito.turnover.database.Database
import com.velrito.turnover.database.deleteTask
import com.velrito.turnover.database.getAllTasks
import com.velrito.turnover.database.updateTask
import com.velrito.turnover.manager.account.accountManager
import com.velrito.turnover.manager.account.circleManager
import com.velrito.turnover.manager.account.friendManager
import com.velrito.turnover.manager.account.interestManager
import com.velrito.turnover.manager.account.momentManager
import com.velrito.turnover.manager.account.refreshCenter
import com.velrito.turnover.manager.account.updateMyInfo
import com.velrito.turnover.manager.account.visionManager
import com.velrito.turnover.manager.media.MediaUploader
import com.velrito.turnover.manager.media.NetMediaModel
import com.velrito.turnover.manager.refresh.RefreshAction
import com.velrito.turnover.network.hasSocket
import com.velrito.turnover.network.http.ApiResult
import java.io.File
import java.util.concurrent.CountDownLatch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class SilentTasker(private val id: String) {
    /**
     * Set for the length of a pass and cleared after the latch releases, so a pass that finds it
     * set returns at once.
     */
    private var isWorking = false
    /**
     * The !! means construction throws a NullPointerException when no account database is open.
     */
    private val db: AccountDatabase = Database.INSTANCE.account!!
    private val taskQueue: DispatchQueue by lazy {
        DispatchQueue("SilentTasker/taskQueue")
    }
    private val workQueue: DispatchQueue by lazy {
        DispatchQueue("SilentTasker/workQueue")
    }

    private val locker: Any = Any()

    /**
     * The list sets pass order and the map indexes the same jobs by id; both change only inside
     * locker in addTask and removeTask.
     */
    private var tasks: MutableList<SilentTask> = db.getAllTasks().toMutableList()
    private var taskDic: MutableMap<String, SilentTask> = mutableMapOf()

    init {
        tasks.forEach {
            taskDic[it.id] = it
        }
        EventBus.getDefault().register(this)
    }
    
    fun deinit() {
        EventBus.getDefault().unregister(this)
    }

    /**
     * With POSTING, doTask runs on the thread that posted the event, but it only posts a runnable,
     * so that thread is not held up.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onEventBus(event: Event) {
        when (event.action) {
            "event_connection_changed" -> {
                doTask()
            }
            else -> return
        }
    }

    private fun doTask() {

        taskQueue.postRunnable {
            // Without a socket the pass is dropped; a later connection event or addTask starts a
            // new one.
            if (!hasSocket) return@postRunnable
            if (isWorking) return@postRunnable
            isWorking = true
            // A snapshot, so removeTask calls from callbacks do not change the list being
            // iterated, and jobs added mid-pass are not counted by the latch.
            val tmp = tasks.toList()
            // With three jobs the count starts at 3; every branch, including the else for unknown
            // types, must count down exactly once or await never returns.
            val lock = CountDownLatch(tmp.size)
            tmp.forEach {
                uploadMedia(it) { task ->
                    // Task types: 1 friends, 2 friends info, 3 vision, 4 moment, 5 circles, 6 interests, 7 account
                    when (task.type) {
                        1 -> {
                            // A job whose handler reports false stays in the list and database and
                            // is tried again on the next pass.
                            doUpdateFriends(task) { success ->
                                if (success) removeTask(task)
                                lock.countDown()
                            }
                        }
                        2 -> {
                            doUpdateFriendsInfo(task) { success ->
                                if (success) removeTask(task)
                                lock.countDown()
                            }
                        }
                        3 -> {
                            doVisionTask(task) { success ->
                                if (success) removeTask(task)
                                lock.countDown()
                            }
                        }
                        4 -> {
                            doMomentTask(task) { success ->
                                if (success) removeTask(task)
                                lock.countDown()
                            }
                        }
                        5 -> {
                            doUpdateCircles(task) { success ->
                                if (success) removeTask(task)
                                lock.countDown()
                            }
                        }
                        6 -> {
                            doUpdateInterests(task) { success ->
                                if (success) removeTask(task)
                                lock.countDown()
                            }
                        }
                        7 -> {
                            doUpdateAccount(task) { success ->
                                if (success) removeTask(task)
                                lock.countDown()
                            }
                        }
                        else -> lock.countDown()
                    }
                }
            }
            // Blocks the taskQueue thread until every job has reported; an interruption is
            // swallowed and the pass goes on.
            try {
                lock.await()
            } catch (e: Exception) {
            }

            isWorking = false
            // Any job left over, failed or added during the pass, makes doTask post another pass
            // at once, which again checks hasSocket first.
            if (!tasks.isNullOrEmpty())
                doTask()
        }
    }

    /**
     * Removes every list entry with the same id, plus the map entry and the stored row, under
     * locker.
     */
    private fun removeTask(task: SilentTask) {
        synchronized(locker) {
            tasks.removeAll { it.id == task.id }
            taskDic.remove(task.id)
            db.deleteTask(task.id)
        }
    }

    /**
     * Saves the job through db.updateTask, then starts a pass; if one is running, the job is
     * handled by a later pass.
     */
    fun addTask(task: SilentTask) {
        synchronized(locker) {
            tasks.add(task)
            taskDic[task.id] = task
            db.updateTask(task)
        }
        doTask()
    }

    /**
     * With no pending media, completion runs at once on the caller's thread; otherwise it runs on
     * workQueue after each file has been tried one at a time.
     */
    private fun uploadMedia(task: SilentTask, completion: (SilentTask) -> Unit) {
        if (task.uploading.isNullOrEmpty() == true) {
            completion(task)
            return
        }

        workQueue.postRunnable {

            task.uploading!!.forEach {
                // Identifiers come from hashCode so an entry can be matched later against the
                // media object the uploader hands back.
                it.identifer = it.hashCode().toString()
            }

            // Iterates over a copy because entries are removed from task.uploading inside the
            // loop.
            task.uploading!!.toList().forEach {

                val filePath = it.filePath
                // A missing file is dropped from the job and saved, so it is never retried.
                if (!File(filePath).exists()) {

                    task.uploading?.removeAll { uploadingTask ->
                        uploadingTask.identifer == it.identifer
                    }
                    db.updateTask(task)
                    return@forEach
                }

                // One latch per file keeps uploads sequential on the workQueue thread.
                val lock = CountDownLatch(1)
                MediaUploader.INSTANCE.uploadMedia(it) { result, path, thumbPath, audioPath, media ->
                    if (result && !path.isNullOrEmpty()) {
                        // Only a successful upload with a non-empty path becomes a NetMediaModel
                        // on task.uploaded.
                        val netModel = NetMediaModel().apply {
                            text = media.note
                            width = media.width
                            height = media.height
                            duration = media.duration.toInt()
                            ext = media.ext
                            fileSize = media.fileSize
                        }
                        // type 3 is video
                        if (media.type == 3) {
                            netModel.video = path
                            netModel.image = thumbPath
                        } else {
                            netModel.image = path
                        }
                        netModel.audio = audioPath
                        if (task.uploaded == null) {
                            task.uploaded = ArrayList()
                        }
                        task.uploaded?.add(netModel)
                        // The entry is removed by identifier; a failed upload leaves it in
                        // uploading, so doMomentTask and doVisionTask then report false and the
                        // job is kept.
                        task.uploading?.removeAll { uploadingTask ->
                            uploadingTask.identifer == media.identifer
                        }
                        db.updateTask(task)
                    }
                    // Counted down whether the upload succeeded or not, so one bad file cannot
                    // stall the loop.
                    lock.countDown()
                }
                try {
                    lock.await()
                } catch (e: Exception) {
                }
            }
            // Runs even when some uploads failed; each type handler decides what pending media
            // means.
            completion(task)
        }
    }

    /**
     * Success means any result other than NOT_REACHED, so a server-side error still deletes the
     * job.
     */
    private fun doUpdateFriends(task: SilentTask, completion: (Boolean) -> Unit) {
        friendManager.getAllFriendsFromService { result ->
            completion(result != ApiResult.NOT_REACHED)
        }
    }

    private fun doUpdateCircles(task: SilentTask, completion: (Boolean) -> Unit) {
        // With an originId only that circle is refreshed; otherwise every circle is reloaded.
        if (task.originId != null) {

            circleManager.updateCircleFromService(task.originId!!) { result, model, additionals ->
                completion(result != ApiResult.NOT_REACHED)
            }
            return
        }
        circleManager.getAllCircle { result, list ->
            completion(result != ApiResult.NOT_REACHED)
        }
    }

    fun doUpdateInterests(task: SilentTask, completion: (Boolean) -> Unit) {
        if (task.originId != null) {

            // When a model comes back, it is also broadcast through refreshCenter as an UPDATE
            // before reporting.
            interestManager.updateInterestFromService(task.originId!!) { result, model, additionals ->
                if (model != null) {
                    refreshCenter.sendRefresh(model, RefreshAction.UPDATE)
                }
                completion(result != ApiResult.NOT_REACHED)
            }
            return
        }

        interestManager.getAllInterest {
            result, list ->
            completion(result != ApiResult.NOT_REACHED)
        }
    }

    private fun doUpdateFriendsInfo(task: SilentTask, completion: (Boolean) -> Unit) {
        // Passes completion straight through, so friendManager's Boolean alone decides removal.
        friendManager.getFriendsInfo(completion)
    }

    private fun doMomentTask(task: SilentTask, completion: (Boolean) -> Unit) {

        // Still-pending media means the job is not ready; false keeps it for a later pass.
        if (!task.uploading.isNullOrEmpty()) {
            completion(false)
            return
        }

        // With uploaded null and text "", both sides reduce to 0 <= 0, so there is nothing to send
        // and true deletes the job.
        if (task.uploaded?.size ?: 0 <= 0 && task.text?.length ?: 0 <= 0) {
            completion(true)
            return
        }

        // Only NOT_REACHED keeps the job; any other result counts as delivered.
        momentManager.sendMoment(task.uploaded, task.text, task.id) { flag, _ ->
            if (flag != ApiResult.NOT_REACHED) {
                completion(true)
            } else {
                completion(false)
            }
        }
    }

    /**
     * Same rules as doMomentTask, sending through visionManager instead.
     */
    private fun doVisionTask(task: SilentTask, completion: (Boolean) -> Unit) {

        if (!task.uploading.isNullOrEmpty()) {
            completion(false)
            return
        }

        if (task.uploaded?.size ?: 0 <= 0 && task.text?.length ?: 0 <= 0) {
            completion(true)
            return
        }

        visionManager.sendVision(task.uploaded, task.text, task.id) { flag, _ ->
            if (flag != ApiResult.NOT_REACHED) {
                completion(true)
            } else {
                completion(false)
            }
        }
    }

    /**
     * Ignores the job's contents and only reports whether updateMyInfo reached the server.
     */
    fun doUpdateAccount(task: SilentTask, completion: (Boolean) -> Unit) {
        accountManager.updateMyInfo {
            if (it != ApiResult.NOT_REACHED)
                completion(true)
            else
                completion(false)
        }
    }
}
