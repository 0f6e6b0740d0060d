/*
 * Holds one message's playback and network progress, and each setter pushes the new value to a
 * listener held through a WeakReference, so this object never keeps that listener alive. If the
 * reference is null or already cleared, the update is silently dropped.
 */
package com.velrito.turnover.model.message

import java.lang.ref.WeakReference
import kotlin.properties.Delegates

class MessageCallback {
    var waveHeights: ArrayList<Float>? = null
    var playProgressChanged: WeakReference<((Float) -> Unit)>? = null
    var playStatusChanged: WeakReference<((MessagePlayStatus) -> Unit)>? = null
    var netProgressChanged: WeakReference<((Int) -> Unit)>? = null
    var statusChanged: WeakReference<(() -> Unit)>? = null
    var interruptPostStatus: Boolean = false
    /**
     * Delegates.observable runs the callback after every assignment, even when the value does not
     * change.
     */
    var playProgress: Float by Delegates.observable(0f) { _, _, newValue ->
        playProgressChanged?.get()?.invoke(newValue)
    }
    var playStatus: MessagePlayStatus by Delegates.observable(MessagePlayStatus.STOP) { _, _, newValue ->
        playStatusChanged?.get()?.invoke(newValue)
    }
    var netProgress: Int by Delegates.observable(0) { _, _, newValue ->
        netProgressChanged?.get()?.invoke(newValue)
    }
}
