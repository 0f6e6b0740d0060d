/*
 * Glide loaders for ImageView that differ in caching, placeholder, target size and callbacks, and
 * each does nothing when context.isUnavailable is true. The String and BitmapFactory.Options
 * helpers read image bounds to judge the size and to choose a power-of-two sample factor.
 */
package com.velrito.turnover.common.extension

import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.util.Patterns
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.velrito.turnover.R

/**
 * Memory and disk caching are both off, so every call fetches the data again.
 */
fun ImageView.loadImageWithoutCache(data:String?, placeholderId: Int = R.color.gray) {
    if (!context.isUnavailable) Glide.with(context).load(data).placeholder(placeholderId).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(this)
}

fun ImageView.loadImageForGrid(data:String?, placeholderId: Int = R.color.gray) {
    // The target is a square a third of screenWidth wide, so a width of 1080 gives 360 by 360.
    if (!context.isUnavailable) screenWidth.div(3).let { loadImageForSize(data, it, it,placeholderId) }
}

fun ImageView.loadImageForSize(data:String?, width : Int, height : Int, placeholderId: Int = R.color.gray) {
    if (!context.isUnavailable) Glide.with(context).load(data).placeholder(placeholderId).fitCenter().override(width, height).into(this)
}

fun ImageView.loadImageForAvatar(data:String?, placeholderId: Int = R.mipmap.ic_default_avatar, _2x: Boolean = true) {
    // Size is screenWidth / 4.6 truncated, so 1080 gives 234. A non-empty url gets the suffix _2x
    // when _2x is true, while null or empty passes through unchanged.
    if (!context.isUnavailable) screenWidth.div(4.6).toInt().let { size ->
        var url = data
        if (!data.isNullOrEmpty() && _2x)
            url = "${data}_2x"
        Glide.with(context).asBitmap().load(url).placeholder(placeholderId).override(size, size).into(this)
    }
}

fun ImageView.loadImage(data:String?, placeholderId: Int = R.color.gray) {
    if (!context.isUnavailable) Glide.with(context).load(data).placeholder(placeholderId).into(this)
}

fun ImageView.loadImageWithImageSize(data: String) {
    if (!context.isUnavailable)
        // Uses the view's own size, falling back to the screen size on each axis not yet laid out.
        Glide.with(context).load(data)
                .skipMemoryCache(false)
                .placeholder(null)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .override(
                        if (width <= 0) screenWidth else width,
                        if (height <= 0) screenHeight else height)
                .into(this)
}

/**
 * thumbnail(thumb) first shows the same image at that fraction of its size, 0.1 by default.
 */
fun ImageView.loadImageWithThumb(data: String, thumb : Float = 0.1f) {
    if (!context.isUnavailable)
        Glide.with(context).load(data)
                .skipMemoryCache(false)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .thumbnail(thumb)
                .override(
                        if (width <= 0) screenWidth else width,
                        if (height <= 0) screenHeight else height)
                .into(this)
}

fun ImageView.loadImageWithoutPlaceHolder(data: String, success : (() -> Boolean)? = null, fail : (() -> Boolean)? = null) {
    if (!context.isUnavailable)
        Glide.with(context).load(data)
                .skipMemoryCache(false)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .listener(object : RequestListener<Drawable> {
                    // Returning true tells Glide the event was handled, so Glide does not set the
                    // drawable or the error on the view itself. A missing callback yields false.
                    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean = fail?.invoke() ?: false

                    override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>?, dataSource: DataSource, isFirstResource: Boolean): Boolean = success?.invoke() ?: false
                })
                .into(this)
}

/**
 * The thumb url loads as a thumbnail request, and both it and the full request carry listeners, so
 * success or fail can each run twice.
 */
fun ImageView.loadImageWithoutPlaceHolderAndThumb(data: String, thumb: String, success : () -> Unit, fail : () -> Unit) {
    if (!context.isUnavailable)
        Glide.with(context)
                .load(data)
                .skipMemoryCache(false)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .thumbnail(Glide.with(context).load(thumb).listener(object : RequestListener<Drawable> {
                    // Returning false leaves Glide to set the thumbnail or the error on the view
                    // as usual.
                    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                        fail()
                        return false
                    }

                    override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                        success()
                        return false
                    }
                }))
                .listener(object : RequestListener<Drawable> {
                    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                        fail()
                        return false
                    }

                    override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                        success()
                        return false
                    }
                })
                .into(this)
}

fun String.isBigImage(): Boolean {
    // inJustDecodeBounds reads only the width and height without allocating pixels.
    val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(this, options)
    // True when the pixel count exceeds twice the screen area. An undecodable file leaves both
    // sides at -1, which gives false.
    return options.run { outWidth * outHeight > screenWidth * screenHeight * 2 }
}

/**
 * 是否为网络图片
 */
fun String.isNetImage(): Boolean = Patterns.WEB_URL.matcher(this).matches()

/**
 * Needs outWidth and outHeight from a bounds-only decode. For 4000 wide by 3000 high with 1000 by
 * 1000 requested, the halves are 2000 and 1500. Factor 1 passes, factor 2 gives 750, which is
 * below 1000, so 2 is returned.
 */
fun BitmapFactory.Options.calculateInSampleSize(reqWidth: Int, reqHeight: Int): Int {
    val (height: Int, width: Int) = this.run { outHeight to outWidth }
    var inSampleSize = 1

    if (height > reqHeight || width > reqWidth) {

        val halfHeight: Int = height / 2
        val halfWidth: Int = width / 2

        // Calculate the largest inSampleSize value that is a power of 2 and keeps both
        // height and width larger than the requested height and width.
        while (halfHeight / inSampleSize >= reqHeight
                && halfWidth / inSampleSize >= reqWidth) {
            inSampleSize *= 2
        }
    }

    return inSampleSize
}
