/*
 * Shows one still image as a zoomable pager page that takes part in a shared-element transition.
 * newInstance packs the serialized item, its class tag, the transition name and the position into
 * arguments, and onCreate marks the page as image. onViewCreated names the view, loads the
 * picture, sends taps to the exit transition and sends long presses to a permission-gated save.
 */
package com.velrito.turnover.ui.gallery

import android.Manifest
import android.os.Bundle
import android.view.View

import androidx.core.view.ViewCompat

import com.github.chrisbanes.photoview.PhotoView
import com.velrito.turnover.R
import com.velrito.turnover.common.extension.loadImageWithoutPlaceHolderAndThumb
import com.velrito.turnover.common.extension.toast

class SharedPreviewImageFragment : SharedPreviewBaseFragment(R.layout.fragment_shared_preview_image) {
    companion object {
        fun newInstance(obj: String, objType: String, transitionName: String, position: Int): SharedPreviewImageFragment {
            val fragment = SharedPreviewImageFragment()
            val bundle = Bundle()
            bundle.putString("TAG_OBJ_JSON", obj)
            bundle.putString("TAG_OBJ_TYPE", objType)
            bundle.putString("TAG_TRANSITION_NAME", transitionName)
            bundle.putInt("TAG_POSITION", position)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        type = typeImage
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The transition name is set before the image loads so that startEnter, run from either
        // load callback, finds a view carrying the matching name.
        ViewCompat.setTransitionName(requireView().findViewById<PhotoView>(R.id.iv_image), transitionName)
        requireView().findViewById<PhotoView>(R.id.iv_image)!!.loadImageWithoutPlaceHolderAndThumb(
            path,
            coverPath,
            {
                requireView().findViewById<PhotoView>(R.id.iv_image)?.apply {
                    startEnter(this)
                }
            }
        ) {
            requireView().findViewById<PhotoView>(R.id.iv_image)?.apply {
                startEnter(this)
            }
        }
        requireView().findViewById<PhotoView>(R.id.iv_image)?.setOnClickListener {
            onBackPressed()
        }
        // Returning true consumes the long press, so the tap listener does not also fire and start
        // the exit transition.
        requireView().findViewById<PhotoView>(R.id.iv_image)!!.setOnLongClickListener(
            object : View.OnLongClickListener {
                override fun onLongClick(view: View): Boolean {
                    // Saving goes ahead only once write-storage permission is granted; on refusal
                    // the page just shows a toast.
                    requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        if (it) {
                            onLongSave()
                        } else {
                            context?.toast("请授予权限")
                        }
                    }
                    return true
                }
            }
        )
    }

    /**
     * The exit transition runs from the same image view that the enter transition used.
     */
    override fun onBackPressed() {
        requireView().findViewById<PhotoView>(R.id.iv_image)?.apply {
            startExit(this)
        }
    }
}
