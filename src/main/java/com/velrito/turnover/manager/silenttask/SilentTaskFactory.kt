/*
 * Builds new SilentTask objects, one method for each task kind. Each method gives the task a fresh
 * random UUID string as its id and sets its type code. The posting methods also store the text and
 * the media still to be uploaded. The update methods store only the optional target id. The
 * account update stores nothing more, and no method fills uploaded or the desc fields.
 */
package com.velrito.turnover.manager.silenttask

import com.velrito.turnover.manager.media.MediaModel

import java.util.ArrayList
import java.util.UUID

object SilentTaskFactory {
    /**
     * 创建发趣圈任务
     * @param medias 待上传的媒体
     * @param text 趣圈文本
     */
    fun createTaskForMoment(
        medias: ArrayList<MediaModel>,
        text: String?
    ): SilentTask {
        val task = SilentTask()
        // A random UUID makes task ids unique without any shared counter or state.
        val taskId = UUID.randomUUID().toString()
        task.id = taskId
        task.type = SilentTaskType.MOMENT
        task.text = text
        // Copies the caller's list, so adding or removing items in it later does not change the
        // task's queue.
        task.uploading = ArrayList(medias)
        return task
    }

    /**
     * 创建发心动任务
     * @param medias 待上传的媒体
     * @param text 心动文本
     */
    fun createTaskForVision(
        medias: ArrayList<MediaModel>,
        text: String?
    ): SilentTask {
        val task = SilentTask()
        val taskId = UUID.randomUUID().toString()
        task.id = taskId
        task.type = SilentTaskType.VISION
        task.text = text
        task.uploading = ArrayList(medias)
        return task
    }

    /**
     * When called with no argument, originId stays null.
     */
    fun createTaskForCircle(circleId: String? = null): SilentTask {
        val task = SilentTask()
        val taskId = UUID.randomUUID().toString()
        task.id = taskId
        task.type = SilentTaskType.UPDATE_CIRCLE
        task.originId = circleId
        return task
    }

    fun createTaskForInterest(interestId: String? = null): SilentTask {
        val task = SilentTask()
        val taskId = UUID.randomUUID().toString()
        task.id = taskId
        task.type = SilentTaskType.UPDATE_INTEREST
        task.originId = interestId
        return task
    }

    fun createTaskForAccount(): SilentTask {
        val task = SilentTask()
        val taskId = UUID.randomUUID().toString()
        task.id = taskId
        task.type = SilentTaskType.UPDATE_ACCOUNT
        return task
    }
}
