/*
 * Supplies preview pages to a fragment pager adapter whose items may belong to any of four model
 * classes. getItemType sorts each item into an image or video page. createFragment then serializes
 * the item to JSON and pairs it with a string tag naming its class, so the page fragment receives
 * only strings and an int. transitionNames is public state filled from outside and read by
 * position, so it must hold an entry for every position before pages are created.
 */
package com.velrito.turnover.ui.gallery

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle

import com.velrito.turnover.common.extension.toJson
import com.velrito.turnover.manager.media.MediaModel
import com.velrito.turnover.manager.media.NetMediaModel
import com.velrito.turnover.manager.media.PhotoModel
import com.velrito.turnover.model.message.MessageModel
import com.velrito.turnover.ui.basic.BaseFragmentAdapter

class SharedPreviewAdapter(fragmentManager: FragmentManager, lifecycle: Lifecycle) :
    BaseFragmentAdapter<Any>(fragmentManager, lifecycle) {
    private val typeImage = 1
    private val typeVideo = 2
    val transitionNames = arrayListOf<String>()

    /**
     * Media and net-media models with type 1 or 2, message models with type 1, non-video photo
     * models and any unknown class all count as image; every other case is video.
     */
    fun getItemType(item: Any): Int {
        return when (item) {
            is MediaModel -> {
                if (item.type == 1 || item.type == 2) {
                    typeImage
                } else {
                    typeVideo
                }
            }
            is NetMediaModel -> {
                if (item.type == 1 || item.type == 2) {
                    typeImage
                } else {
                    typeVideo
                }
            }
            is MessageModel -> {
                if (item.type == 1) {
                    typeImage
                } else {
                    typeVideo
                }
            }
            is PhotoModel -> {
                if (item.isVideo) {
                    typeVideo
                } else {
                    typeImage
                }
            }
            else -> {
                typeImage
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        val item = getItem(position)
        return getItemType(item)
    }

    /**
     * Any class outside the four listed throws, so an unknown item that getItemType treats as
     * image still fails in createFragment.
     */
    private fun getObjType(it: Any): String {
        return when (it) {
            is MessageModel -> "TAG_TYPE_MESSAGE_MODEL"
            is NetMediaModel -> "TAG_TYPE_NET_MEDIA_MODEL"
            is MediaModel -> "TAG_TYPE_MEDIA_MODEL"
            is PhotoModel -> "TAG_TYPE_PHOTO_MODEL"
            else -> {
                throw IllegalArgumentException("do not know the type")
            }
        }
    }

    override fun createFragment(position: Int): Fragment {
        val item = getItem(position)
        val json = item.toJson()
        return if (getItemViewType(position) == typeImage) {
            val objType = getObjType(item)
            SharedPreviewImageFragment.newInstance(json, objType, transitionNames[position], position)
        } else {
            val objType = getObjType(item)
            SharedPreviewVideoFragment.newInstance(json, objType, transitionNames[position], position)
        }
    }
}
