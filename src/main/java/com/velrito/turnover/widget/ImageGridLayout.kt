/*
 * Lays images out in a grid of square cells, with a set number of columns and fixed spacing, and
 * shows at most columns×columns images. setImageData and setLocalData replace the children with
 * rounded CornerImageViews. A single image whose size was recorded is instead drawn up to two
 * cells wide, sized to its aspect ratio. onMeasure sets the height from the child count, onLayout
 * places the children, and a tap calls clickingImage with that image's index.
 */
package com.velrito.turnover.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.velrito.turnover.R
import com.velrito.turnover.common.extension.dip
import com.velrito.turnover.common.extension.loadImageForGrid
import com.velrito.turnover.manager.media.MediaModel
import com.velrito.turnover.manager.media.NetMediaModel

class ImageGridLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,
    defStyleAttr: Int = 0) : ViewGroup(context, attrs, defStyleAttr) {

    private val columns: Int // 列数
    private val spacing: Int
    /**
     * Set only when a one-item list arrives and never reset. It is used only while there is
     * exactly one child.
     */
    private var imageSize: ImageSize? = null
    private var clickingImage: ((imageView: View, index: Int) -> Unit)? = null

    init {
        val array = context.obtainStyledAttributes(attrs, R.styleable.ImageGridLayout, defStyleAttr, 0)
        columns = array.getInteger(R.styleable.ImageGridLayout_columnCount, 3)
        spacing = array.getDimension(R.styleable.ImageGridLayout_imageSpacing, 4f).toInt()
        array.recycle()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val viewWidth = MeasureSpec.getSize(widthMeasureSpec)
        // Cell side length; for example, width 320, spacing 4 and 3 columns give (320-8)/3 = 104.
        val itemWidth = (viewWidth - spacing * (columns - 1)) / columns
        val totalHeight = when {
            childCount == 0 -> 0
            childCount == 1 && imageSize != null -> {
                // A landscape image scales the two-cell span (212 when the cell is 104) by h/w, so
                // 1200x800 gives 212*800/1200 = 141. Portrait and square images use the full 212.
                if (imageSize!!.width > imageSize!!.height) {
                    ((itemWidth * 2 + spacing) * imageSize!!.height) / imageSize!!.width
                } else {
                    itemWidth * 2 + spacing
                }
            }
            else -> {
                // Rounds the row count up: 4 children in 3 columns make 2 rows, a height of
                // 104*2+4 = 212.
                val rows = if (childCount % columns > 0) childCount / columns + 1 else childCount / columns
                (itemWidth * rows) + (rows - 1) * spacing
            }
        }
        // The computed height is forced as EXACTLY; the width spec passes through unchanged.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(totalHeight, MeasureSpec.EXACTLY))
    }

    override fun onLayout(change: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        if (childCount == 1 && imageSize != null) {
            // 缩放图片的宽度
            val w = measuredHeight * imageSize!!.width / imageSize!!.height
            getChildAt(0).layout(0, 0, w, measuredHeight)
            return
        }

        val childWidth = (measuredWidth - spacing * (columns - 1)) / columns
        // 调整子布局坐标位置
        for (i in 0 until childCount) {
            // Row-major placement; with 3 columns and cell 104, index 4 lands at x=108, y=108.
            val x = (i % columns) * (childWidth + spacing)
            val y = i / columns * (childWidth + spacing)

            getChildAt(i).layout(x, y, x + childWidth, y + childWidth)
        }
    }

    /**
     * 设置显示图片
     *
     * @param medias List<NetMediaModel>
     */
    fun setImageData(medias: List<NetMediaModel>) {
        // 判断是否为单图，如果为单图则进行转换大小
        if (medias.size == 1) {
            imageSize = ImageSize(medias[0].width, medias[0].height)
        }
        removeAllViews()

        medias.forEachIndexed lit@{ index, item ->
            if (index >= columns * columns) return@lit
            val imageView = createImage(index)
            // GIFs load from the plain URL; every other extension appends "_2x" to it.
            imageView.loadImageForGrid(if (item.ext.equals("gif", true)) item.image else "${item.image}_2x")
            addView(imageView)
        }
    }

    /**
     * 设置显示图片
     *
     * @param medias List<MediaModel>
     */
    fun setLocalData(medias: List<MediaModel>) {
        // 判断是否为单图，如果为单图则进行转换大小
        if (medias.size == 1) {
            imageSize = ImageSize(medias[0].width, medias[0].height)
        }
        removeAllViews()

        medias.forEachIndexed lit@{ index, item ->
            if (index >= columns * columns) return@lit
            val imageView = createImage(index)
            imageView.loadImageForGrid(item.filePath)
            addView(imageView)
        }
    }

    /**
     * 设置图片点击事件
     */
    fun clickingImage(clicking: (imageView: View, index: Int) -> Unit) {
        this.clickingImage = clicking
    }

    private fun createImage(index: Int): ImageView {
        return CornerImageView(context).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            setCornerRadius(dip(2).toFloat())
            // Each listener captures its own index, and reads clickingImage when tapped, so a
            // callback set after loading still works.
            this.setOnClickListener(object : OnClickListener {
                override fun onClick(v: View?) {
                    clickingImage?.invoke(this@apply, index)
                }
            })
        }
    }

    private inner class ImageSize(w: Int, h: Int) {
        val width = w
        val height = h
    }
}
