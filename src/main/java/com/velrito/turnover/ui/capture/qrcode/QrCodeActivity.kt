/*
 * Scans QR codes, either from live camera frames or from one image picked in the gallery, and
 * passes any decoded text to QRCodeManager.handleQRCode. Camera frames come in through the
 * fragment's callback and go to QrcodeManager's YUV decoder. A picked image is decoded inside
 * runIO, and its result is handled inside runMain. The isDecoding and decodingFile flags are
 * shared by both paths, so camera results are ignored while another result is being handled. The
 * torch state is kept in torched and turned off in onPause.
 */
package com.velrito.turnover.ui.capture.qrcode

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import com.velrito.turnover.R
import com.velrito.turnover.common.extension.alert
import com.velrito.turnover.common.extension.statusBarHeight
import com.velrito.turnover.common.extension.isVideo
import com.velrito.turnover.common.extension.padding
import com.velrito.turnover.common.extension.runIO
import com.velrito.turnover.common.extension.runMain
import com.velrito.turnover.common.extension.toast
import com.velrito.turnover.manager.account.QRCodeManager
import com.velrito.turnover.manager.account.accountManager
import com.velrito.turnover.ui.basic.BaseActivity
import com.velrito.turnover.ui.capture.CameraAnalysisFragment
import com.velrito.turnover.ui.capture.CameraPlane
import com.velrito.turnover.ui.capture.CameraPlaneCallback
import com.velrito.turnover.ui.gallery.GalleryActivity
import kotlinx.android.synthetic.main.activity_qr_code.*

/**
 * @description:
 * 扫描二维码的Activity
 */
class QrCodeActivity : BaseActivity() {
    // Set once a result is being handled so later decodes are ignored. onResume clears it unless a
    // picked image is still being decoded, so scanning restarts when the user comes back to this screen.
    internal var isDecoding = false
    // True from the moment a picked image is sent for decoding until its result arrives inside
    // runMain. onResume copies it into isDecoding, so coming back from the gallery does not
    // re-enable camera scanning while the file decode is still running.
    private var decodingFile = false
    // Records the torch state last requested from the fragment, so each click on the flashlight
    // icon asks for the opposite state.
    var torched = false
    private val fragment = CameraAnalysisFragment.newInstance(false)
    internal var manager = QrcodeManager()
    // Tags the gallery launch so onActivityResult can tell its result apart from others.
    private val requestCode = 100

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qr_code)

        // 状态栏透明和间距处理
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            fullscreen(false)
            // On API 23 and above the title bar is pushed down by the status bar height.
            title_bar.padding(top = statusBarHeight)
        }
        // Keeps the screen awake while the camera is scanning.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // 返回
        title_bar.setLeftClickListener({ finish() })
        // 创建相机
        initCamera()
        // 打开我的二维码页面
        tv_hint_me.setOnClickListener(View.OnClickListener {
            MyQrcodeActivity.launch(this@QrCodeActivity, "TAG_TYPE_USER", accountManager.currentAccount?.phone!!)
        })
        // 打开相册
        photo.setOnClickListener(View.OnClickListener {
            // The chosen paths come back in onActivityResult under requestCode.
            GalleryActivity.launch(this@QrCodeActivity, requestCode, 1, 0)
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == this.requestCode && resultCode == Activity.RESULT_OK && data != null) {
            val strings = data.getStringArrayExtra("TAG_SELECT_MODEL")
            strings?.also {
                // Only the first selected path is decoded.
                val path = it[0]
                //使用图片
                if (path.isVideo()) {
                    toast("请使用图片")
                } else {
                    // Both flags are set before decoding starts, so camera hits during the decode
                    // are dropped and onResume keeps them dropped.
                    isDecoding = true
                    decodingFile = true
                    showLoading()
                    runIO {
                        manager.decodeQrCodeWithFile(path) { result, content ->
                            runMain {
                                // On success isDecoding stays true, so camera hits are ignored
                                // until the next onResume. On failure it is cleared so live
                                // scanning picks up again at once.
                                decodingFile = false
                                dismissLoading()
                                if (result) {
                                    QRCodeManager.handleQRCode(this@QrCodeActivity, content)
                                } else {
                                    isDecoding = false
                                    this@QrCodeActivity.alert("图片中未发现二维码", "提示") {
                                        positiveButton("确定") {
                                        }
                                    }.show()
                                }
                            }

                        }
                    }
                }
            }

        }
    }

    private fun initCamera() {
        supportFragmentManager.beginTransaction().replace(R.id.fragment_container, fragment).show(fragment).commit()
        iv_flashlight.setOnClickListener {
            fragment.enableTorch(!torched)
            torched = !torched
        }

        fragment.callback = object : CameraPlaneCallback {

            override fun onFrame(width: Int, height: Int, rotation: Int, cameraPlane: Array<CameraPlane>) {
                manager.decodeQrCodeWithYuv(cameraPlane, width, height) { result, decodeResult ->
                    if (result) {
                        // Later frames often decode the same code again. The flag makes only the
                        // first hit reach handleQRCode.
                        if (!isDecoding) {
                            QRCodeManager.handleQRCode(this@QrCodeActivity, decodeResult)
                            isDecoding = true
                        }
                        Log.e("qrcode---", decodeResult)
                    } else {
                        Log.e("qrcode---", decodeResult)
                    }
                }

            }
        }
    }


    companion object {
        fun launch(context: Context) {
            context.startActivity(Intent(context, QrCodeActivity::class.java))
        }
    }

    override fun onResume() {
        super.onResume()
        isDecoding = decodingFile
    }

    override fun onPause() {
        super.onPause()
        // The torch is switched off whenever the screen pauses, and torched is reset to match, so
        // the next tap turns it on.
        fragment.enableTorch(false)
        torched = false
    }


}
