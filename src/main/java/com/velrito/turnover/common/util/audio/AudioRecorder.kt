/*
 * Records the microphone to an AMR-NB file, one recording at a time. startRecord() opens the
 * shared MediaRecorder, and stopRecord() releases it and returns the file it wrote.
 */
package com.velrito.turnover.common.util.audio

import android.media.MediaRecorder
import com.velrito.turnover.common.extension.tempPathForExt
import java.io.File

object AudioRecorder{

    private var mediaRecorder: MediaRecorder? = null

    private var tempFile: File? = null

    private var isRecording = false

    fun startRecord(path: String? = null) {

        // A second start while recording is ignored, and the path it was given is discarded.
        if (isRecording) return

        if(mediaRecorder == null) {
            mediaRecorder = MediaRecorder()
        }

        tempFile =  File(path ?: "amr".tempPathForExt())

        try {
            mediaRecorder?.setAudioSource(MediaRecorder.AudioSource.MIC)
            mediaRecorder?.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB)
            mediaRecorder?.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB)
            mediaRecorder?.setOutputFile(tempFile!!.absolutePath) // 设置输出文件
            mediaRecorder?.prepare()
            mediaRecorder?.start()
        } catch (e: Exception) {
            mediaRecorder?.release()
            mediaRecorder = null
            throw e
        }

        isRecording = true

    }

    fun stopRecord(): File? {
        if (!isRecording) return null
        try {
            // An exception from stop is only printed; the file is still returned even if it holds
            // no usable audio.
            mediaRecorder?.stop()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            mediaRecorder?.release()
        }
        mediaRecorder = null
        isRecording = false
        return tempFile
    }


}
