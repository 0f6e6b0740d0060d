package com.velrito.turnover.ui.capture.qrcode

import android.graphics.BitmapFactory
import com.google.zxing.BinaryBitmap
import com.google.zxing.LuminanceSource
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.velrito.turnover.ui.capture.CameraPlane

/**
 * 二维码识别：相机帧（YUV，只用亮度平面）或图片文件。结果为 (是否识别成功, 内容或错误描述)
 */
class QrcodeManager {

    fun decodeQrCodeWithYuv(planes: Array<CameraPlane>, width: Int, height: Int, completion: (Boolean, String) -> Unit) {
        val y = planes[0]
        // Copies only the Y plane into a tightly packed width×height buffer, dropping row padding;
        // for example, a width of 640 with rowStride 704 copies 640 bytes from each row.
        val data = ByteArray(width * height)
        for (row in 0 until height) {
            // With a pixel stride of 1, a row is copied in bulk; otherwise each byte is picked at
            // col×pixelStride within the row.
            if (y.pixelStride == 1) {
                y.buffer.position(row * y.rowStride)
                y.buffer.get(data, row * width, width)
            } else {
                for (col in 0 until width) data[row * width + col] = y.buffer.get(row * y.rowStride + col * y.pixelStride)
            }
        }
        decode(PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false), completion)
    }

    fun decodeQrCodeWithFile(path: String, completion: (Boolean, String) -> Unit) {
        // A file that cannot be decoded reports failure without any QR decode attempt.
        val bitmap = BitmapFactory.decodeFile(path) ?: return completion(false, "无法读取图片")
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        decode(RGBLuminanceSource(bitmap.width, bitmap.height, pixels), completion)
    }

    private fun decode(source: LuminanceSource, completion: (Boolean, String) -> Unit) {
        val text = try {
            QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
        } catch (e: ReaderException) {
            return completion(false, e.toString())
        }
        completion(true, text)
    }
}
