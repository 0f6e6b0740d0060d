/*
 * Base fragment whose recording and picture methods do nothing until a subclass overrides them,
 * and which reports isRecording as false.
 */
package com.velrito.turnover.ui.basic

import android.annotation.SuppressLint
import java.io.File

open class BaseCameraFragment : BaseFragment() {
    @SuppressLint("MissingPermission")
    open fun startRecording(fileName: File, isSuccess: (success: Boolean, message: String) -> Unit) {
    }

    open fun stopRecording() {
    }

    open fun isRecording(): Boolean = false

    open fun takePicture(fileName: File, isSuccess: (success: Boolean, message: String) -> Unit) {
    }
}
