/*
 * Turns scanned QR text into in-app actions and builds QR bitmaps for users, circles and
 * interests. A share link is a fixed prefix plus a par query parameter holding the code in
 * URL-safe Base64; the create methods build that link and handleQRCode reverses it, handing the
 * decoded code to the friend, circle or interest manager's handleCode. Text with no parseable
 * parameters or no known prefix opens in WebActivity. decodePath and decodeBitmap read a QR code
 * from an image with ZXing.
 */
package com.velrito.turnover.manager.account

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.Result
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.velrito.turnover.common.extension.fromURLBase64
import com.velrito.turnover.common.extension.parseUrlParams
import com.velrito.turnover.common.extension.toURLBase64
import com.velrito.turnover.common.util.DispatchQueue
import com.velrito.turnover.common.util.QRCodeEncoder
import com.velrito.turnover.manager.circle.handleCode as handleCircleCode
import com.velrito.turnover.manager.friend.handleCode as handleFriendCode
import com.velrito.turnover.manager.interest.handleCode as handleInterestCode
import com.velrito.turnover.ui.webview.WebActivity

object QRCodeManager {
    private const val CARD_URL = "https://www.sample-app.example/in-app-share/"
    private const val USER_URL = "https://www.sample-app.example/user"
    private const val CIRCLE_URL = "https://www.sample-app.example/circle"
    private const val INTEREST_URL = "https://www.sample-app.example/interest"

    /**
     * Parameters are parsed before the prefix check, so a link whose parameters cannot be parsed
     * goes to the web view even with a known prefix. A known prefix with a missing or undecodable
     * par is dropped without feedback.
     */
    fun handleQRCode(context: Context, result: String) {
        if (result.isEmpty()) {
            return
        }
        val params = result.parseUrlParams()
        if (params == null) {
            WebActivity.launch(context, result)
            return
        }
        when {
            result.startsWith(USER_URL) -> {
                val par = params["par"] ?: return
                val code = decode(par) ?: return
                friendManager.handleFriendCode(context, code)
            }
            result.startsWith(CIRCLE_URL) -> {
                val par = params["par"] ?: return
                val code = decode(par) ?: return
                circleManager.handleCircleCode(context, code)
            }
            result.startsWith(INTEREST_URL) -> {
                val par = params["par"] ?: return
                val code = decode(par) ?: return
                interestManager.handleInterestCode(context, code)
            }
            else -> {
                WebActivity.launch(context, result)
            }
        }

    }

    private fun decode(str: String): String? {
        return str.fromURLBase64()
    }

    private fun encode(str: String): String? {
        return str.toURLBase64()
    }

    /**
     * A null encoding fails at once on the caller's thread; otherwise the black-on-white bitmap is
     * drawn on DispatchQueue.global and delivered on the main queue, possibly null.
     */
    fun createUserCode(code: String, size: Int, completion: (Bitmap?) -> Unit) {
        val encodeBase64 = encode(code)
        if (encodeBase64 == null) {
            completion(null)
            return
        }
        val url = "$USER_URL?par=$encodeBase64"
        DispatchQueue.global.postRunnable(Runnable {
            val codeBitmap = QRCodeEncoder.syncEncodeQRCode(url, size, Color.BLACK)
            DispatchQueue.main.post { completion(codeBitmap) }
        })
    }

    /**
     * Same flow as createUserCode, with the circle prefix.
     */
    fun createCircleCode(code: String, size: Int, completion: (Bitmap?) -> Unit) {
        val encodeBase64 = encode(code)
        if (encodeBase64 == null) {
            completion(null)
            return
        }
        val url = "$CIRCLE_URL?par=$encodeBase64"
        DispatchQueue.global.postRunnable(Runnable {
            val codeBitmap = QRCodeEncoder.syncEncodeQRCode(url, size, Color.BLACK)
            DispatchQueue.main.post { completion(codeBitmap) }
        })
    }

    /**
     * Same flow as createUserCode, with the interest prefix.
     */
    fun createInterestCode(code: String, size: Int, completion: (Bitmap?) -> Unit) {
        val encodeBase64 = encode(code)
        if (encodeBase64 == null) {
            completion(null)
            return
        }
        val url = "$INTEREST_URL?par=$encodeBase64"
        DispatchQueue.global.postRunnable(Runnable {
            val codeBitmap = QRCodeEncoder.syncEncodeQRCode(url, size, Color.BLACK)
            DispatchQueue.main.post { completion(codeBitmap) }
        })
    }

    /**
     * Any exception, including one from loading the file, yields null; the loaded bitmap goes to
     * decodeBitmap with its default recycle, so it is recycled after the attempt.
     */
    fun decodePath(path: String, recycle: Boolean = true): Result? {
        return try {
            val bitmap = BitmapFactory.decodeFile(path)
            decodeBitmap(bitmap)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Converts pixels to luminance, binarizes with HybridBinarizer and runs QRCodeReader,
     * returning null when no code is found or reading throws. With recycle true the bitmap is
     * recycled in finally on every path, so callers must not use it afterward.
     */
    fun decodeBitmap(bitmap: Bitmap, recycle: Boolean = true): Result? {
        try {
            val width = bitmap.width
            val height = bitmap.height
            val pixels = IntArray(bitmap.byteCount)
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
            val source = RGBLuminanceSource(width, height, pixels)
            val reader = QRCodeReader()
            return reader.decode(BinaryBitmap(HybridBinarizer(source)))
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            if (recycle) {
                bitmap.recycle()
            }
        }
        return null
    }
}
