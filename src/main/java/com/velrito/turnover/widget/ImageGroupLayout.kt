/*
 * Arranges up to twelve rounded, center-cropped image tiles into fixed mosaic patterns chosen by
 * how many children the group holds. onMeasure derives the total height from the child count, and
 * onLayout then places every child by hand using the same half-width and third-width tile sizes,
 * so the two methods must stay in step for each count. forImageGroup and forMoment clear the group
 * and add one CornerImageView per image. They wire each tile to the callback stored by
 * clickingImage, so that callback has to be set before either builder runs.
 */
package com.velrito.turnover.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.view.ViewCompat
import com.velrito.turnover.common.extension.dip
import com.velrito.turnover.common.extension.loadImageForGrid
import com.velrito.turnover.manager.media.NetMediaModel
import com.velrito.turnover.model.message.MessageModel

class ImageGroupLayout : ViewGroup {
  constructor(context: Context) : this(context, null)
  constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
  constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

  /**
   * Gap between tiles, used by both measure and layout; all tile sizes below are derived from the
   * width minus these gaps.
   */
  private val spacing = dip(2)
  /**
   * Receives the tapped tile and its index in the source list; null means tiles get no click or
   * long-click listeners.
   */
  private var clickingImage: ((View, Int) -> Unit)? = null

  /**
   * Width comes straight from the spec, while height is forced to EXACTLY the value picked for the
   * current child count. Children are never measured here; onLayout gives them bounds directly.
   */
  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    val width = MeasureSpec.getSize(widthMeasureSpec)
    val twoWidth = (width - spacing) / 2
    val threeWidth = (width - spacing * 2) / 3
    // Example with width 1000 and spacing 4: twoWidth is 498 and threeWidth is 330 (992/3
    // truncated). For 5 children (one row of two, one row of three) the height is 498+330+4 = 832,
    // and for 12 children (four rows of three) it is 330*4+12 = 1332.
    val height = when (childCount) {
      1 -> width * 9 / 16 // 1:1.78形式横竖比
      2 -> twoWidth
      3 -> threeWidth
      // These counts fill a square: a 2x2 grid, a 3x3 grid, or for 6 a 3x3 footprint with one
      // large tile.
      4, 6, 9 -> width
      5 -> twoWidth + threeWidth + spacing
      7 -> (twoWidth + spacing) * 2 + threeWidth
      8 -> twoWidth + (threeWidth + spacing) * 2
      10 -> (twoWidth + spacing) * 2 + spacing + threeWidth * 2
      11 -> twoWidth + (width - spacing * 2) + spacing * 3
      12 -> threeWidth * 4 + spacing * 3
      else -> 0
    }
    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
  }

  /**
   * Coordinates are relative to this view, so l, t, r and b are ignored, and measuredWidth
   * reproduces the sizes computed in onMeasure.
   */
  override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
    val width = measuredWidth
    val twoWidth = (width - spacing) / 2
    val threeWidth = (width - spacing * 2) / 3
    when (childCount) {
      1 -> getChildAt(0).layout(0, 0, width, width * 9 / 16)
      // Uniform grid of two columns: with twoWidth 498 and spacing 4, index 1 spans left 502 to
      // right 1000. Remainder pixels from the integer division stay unused at the right edge.
      2 -> for (index in 0 until childCount) {
        val l1 = (twoWidth + spacing) * (index % 2)
        val t1 = (twoWidth + spacing) * (index / 2)
        val r1 = l1 + twoWidth
        val b1 = t1 + twoWidth
        getChildAt(index).layout(l1, t1, r1, b1)
      }
      3 -> for (index in 0 until childCount) {
        val l1 = (threeWidth + spacing) * (index % 3)
        val t1 = (threeWidth + spacing) * (index / 3)
        val r1 = l1 + threeWidth
        val b1 = t1 + threeWidth
        getChildAt(index).layout(l1, t1, r1, b1)
      }
      4 -> for (index in 0 until childCount) {
        val l1 = (twoWidth + spacing) * (index % 2)
        val t1 = (twoWidth + spacing) * (index / 2)
        val r1 = l1 + twoWidth
        val b1 = t1 + twoWidth
        getChildAt(index).layout(l1, t1, r1, b1)
      }
      // Two half-width squares on top, then three third-width squares below; the last tile in each
      // row stretches to width to absorb rounding.
      5 -> {
        getChildAt(0).layout(0, 0, twoWidth, twoWidth)
        getChildAt(1).layout(twoWidth + spacing, 0, width, twoWidth)
        getChildAt(2).layout(0, twoWidth + spacing, threeWidth, twoWidth + threeWidth + spacing)
        getChildAt(3).layout(threeWidth + spacing, twoWidth + spacing, threeWidth * 2 + spacing, twoWidth + threeWidth + spacing)
        getChildAt(4).layout((threeWidth + spacing) * 2, twoWidth + spacing, width, twoWidth + threeWidth + spacing)
      }
      // Child 0 is a large tile covering the right two columns and top two rows. Children 1 and 2
      // stack in the left column, and children 3 to 5 fill the bottom row.
      6 -> {
        getChildAt(0).layout(threeWidth + spacing, 0, width, threeWidth * 2 + spacing)
        getChildAt(1).layout(0, 0, threeWidth, threeWidth)
        getChildAt(2).layout(0, threeWidth + spacing, threeWidth, threeWidth * 2 + spacing)
        getChildAt(3).layout(0, (threeWidth + spacing) * 2, threeWidth, width)
        getChildAt(4).layout(threeWidth + spacing, (threeWidth + spacing) * 2, threeWidth * 2 + spacing, width)
        getChildAt(5).layout((threeWidth + spacing) * 2, (threeWidth + spacing) * 2, width, width)
      }
      // Two rows of two half-width squares, then one row of three, matching the height
      // (twoWidth+spacing)*2+threeWidth.
      7 -> {
        getChildAt(0).layout(0, 0, twoWidth, twoWidth)
        getChildAt(1).layout(twoWidth + spacing, 0, width, twoWidth)
        getChildAt(2).layout(0, twoWidth + spacing, twoWidth, twoWidth * 2 + spacing)
        getChildAt(3).layout(twoWidth + spacing, twoWidth + spacing, width, twoWidth * 2 + spacing)
        getChildAt(4).layout(0, (twoWidth + spacing) * 2, threeWidth, (twoWidth + spacing) * 2 + threeWidth)
        getChildAt(5).layout(threeWidth + spacing, (twoWidth + spacing) * 2, threeWidth * 2 + spacing, (twoWidth + spacing) * 2 + threeWidth)
        getChildAt(6).layout((threeWidth + spacing) * 2, (twoWidth + spacing) * 2, width, (twoWidth + spacing) * 2 + threeWidth)
      }
      // One row of two half-width squares, then two rows of three third-width squares.
      8 -> {
        getChildAt(0).layout(0, 0, twoWidth, twoWidth)
        getChildAt(1).layout(twoWidth + spacing, 0, width, twoWidth)
        getChildAt(2).layout(0, twoWidth + spacing, threeWidth, twoWidth + threeWidth + spacing)
        getChildAt(3).layout(threeWidth + spacing, twoWidth + spacing, threeWidth * 2 + spacing, twoWidth + threeWidth + spacing)
        getChildAt(4).layout((threeWidth + spacing) * 2, twoWidth + spacing, width, twoWidth + threeWidth + spacing)
        getChildAt(5).layout(0, spacing * 2 + twoWidth + threeWidth, threeWidth, (threeWidth + spacing) * 2 + twoWidth)
        getChildAt(6).layout(threeWidth + spacing, spacing * 2 + twoWidth + threeWidth, threeWidth * 2 + spacing, (threeWidth + spacing) * 2 + twoWidth)
        getChildAt(7).layout((threeWidth + spacing) * 2, twoWidth + threeWidth + spacing * 2, width, (threeWidth + spacing) * 2 + twoWidth)
      }
      9 -> for (index in 0 until childCount) {
        val l1 = (threeWidth + spacing) * (index % 3)
        val t1 = (threeWidth + spacing) * (index / 3)
        val r1 = l1 + threeWidth
        val b1 = t1 + threeWidth
        getChildAt(index).layout(l1, t1, r1, b1)
      }
      // Two rows of two, then two rows of three. Children 7 to 9 start one threeWidth plus one
      // spacing below the first row of three.
      10 -> {
        getChildAt(0).layout(0, 0, twoWidth, twoWidth)
        getChildAt(1).layout(twoWidth + spacing, 0, width, twoWidth)
        getChildAt(2).layout(0, twoWidth + spacing, twoWidth, twoWidth * 2 + spacing)
        getChildAt(3).layout(twoWidth + spacing, twoWidth + spacing, width, twoWidth * 2 + spacing)
        getChildAt(4).layout(0, (twoWidth + spacing) * 2, threeWidth, (twoWidth + spacing) * 2 + threeWidth)
        getChildAt(5).layout(threeWidth + spacing, (twoWidth + spacing) * 2, threeWidth * 2 + spacing, (twoWidth + spacing) * 2 + threeWidth)
        getChildAt(6).layout((threeWidth + spacing) * 2, (twoWidth + spacing) * 2, width, (twoWidth + spacing) * 2 + threeWidth)
        getChildAt(7).layout(0, (twoWidth + spacing) * 2 + spacing + threeWidth, threeWidth, (twoWidth + spacing) * 2 + spacing + threeWidth * 2)
        getChildAt(8).layout(threeWidth + spacing, (twoWidth + spacing) * 2 + spacing + threeWidth, threeWidth * 2 + spacing, (twoWidth + spacing) * 2 + spacing + threeWidth * 2)
        getChildAt(9).layout(threeWidth * 2 + spacing * 2, (twoWidth + spacing) * 2 + spacing + threeWidth, spacing * 2 + threeWidth * 3, (twoWidth + spacing) * 2 + spacing + threeWidth * 2)
      }
      // One row of two, then three rows of three; children 8 to 10 form the last row, starting
      // after two third-width rows and three gaps.
      11 -> {
        getChildAt(0).layout(0, 0, twoWidth, twoWidth)
        getChildAt(1).layout(twoWidth + spacing, 0, width, twoWidth)
        getChildAt(2).layout(0, twoWidth + spacing, threeWidth, twoWidth + threeWidth + spacing)
        getChildAt(3).layout(threeWidth + spacing, twoWidth + spacing, threeWidth * 2 + spacing, twoWidth + threeWidth + spacing)
        getChildAt(4).layout((threeWidth + spacing) * 2, twoWidth + spacing, width, twoWidth + threeWidth + spacing)
        getChildAt(5).layout(0, twoWidth + spacing + threeWidth + spacing, threeWidth, (threeWidth + spacing) * 2 + twoWidth)
        getChildAt(6).layout(threeWidth + spacing, twoWidth + spacing + threeWidth + spacing, threeWidth * 2 + spacing, (threeWidth + spacing) * 2 + twoWidth)
        getChildAt(7).layout((threeWidth + spacing) * 2, twoWidth + spacing + threeWidth + spacing, width, (threeWidth + spacing) * 2 + twoWidth)
        getChildAt(8).layout(0, twoWidth + threeWidth * 2 + spacing * 3, threeWidth, twoWidth + threeWidth * 3 + spacing * 3)
        getChildAt(9).layout(threeWidth + spacing, twoWidth + threeWidth * 2 + spacing * 3, threeWidth * 2 + spacing, twoWidth + threeWidth * 3 + spacing * 3)
        getChildAt(10).layout(threeWidth * 2 + spacing * 2, twoWidth + threeWidth * 2 + spacing * 3, threeWidth * 3 + spacing * 2, twoWidth + threeWidth * 3 + spacing * 3)
      }
      // Four rows of three uniform squares, using the same index formula as the 3- and 9-child
      // grids.
      12 -> for (index in 0 until childCount) {
        val l1 = (threeWidth + spacing) * (index % 3)
        val t1 = (threeWidth + spacing) * (index / 3)
        val r1 = l1 + threeWidth
        val b1 = t1 + threeWidth
        getChildAt(index).layout(l1, t1, r1, b1)
      }
    }
  }

  /**
   * Rebuilds the tiles from a message. Remote images are used when the message type is at least 2
   * and the list is non-empty; otherwise localImages is read and must be non-null, or the !!
   * throws.
   */
  fun forImageGroup(message: MessageModel) {
    removeAllViews()
    message.media.imageGroup.apply {
      // Checking images.isNotEmpty() lets a message of a remote type still fall back to its local
      // files.
      if (message.type >= 2 && images.isNotEmpty()) {
        images.forEachIndexed { index, it ->
          val imageView = CornerImageView(context)
          imageView.scaleType = ImageView.ScaleType.CENTER_CROP
          imageView.setCornerRadius(6f)
          // Remote images with type 2 load the image value unchanged; any other type loads it with
          // the "_2x" suffix appended.
          imageView.loadImageForGrid((if (it.type == 2) it.image else it.image + "_2x"))
          // Listeners are attached only when a callback is already set, so calling clickingImage
          // after this method leaves existing tiles unwired.
          clickingImage?.run {
            imageView.setOnClickListener { invoke(imageView, index) }
            // A long press on a tile is forwarded to this layout's own long-click handling, so a
            // listener on the group reacts on any tile.
            imageView.setOnLongClickListener { performLongClick() }
          }
          addView(imageView)
        }
      } else localImages!!.forEachIndexed { index, it ->
        val imageView = CornerImageView(context)
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        imageView.setCornerRadius(6f)
        // Using the file path as the transition name lets a shared-element transition match this
        // tile to a view with the same name.
        ViewCompat.setTransitionName(imageView, it.filePath)
        imageView.loadImageForGrid(it.filePath)
        clickingImage?.run {
          imageView.setOnClickListener { invoke(imageView, index) }
          imageView.setOnLongClickListener { performLongClick() }
        }
        addView(imageView)
      }
    }
  }

  /**
   * Same tile building as the remote branch of forImageGroup, applied to a plain media list; the
   * count still has to stay within 1 to 12 to be laid out.
   */
  fun forMoment(medias: List<NetMediaModel>) {
    removeAllViews()
    medias.forEachIndexed { index, it ->
      val imageView = CornerImageView(context)
      imageView.scaleType = ImageView.ScaleType.CENTER_CROP
      imageView.setCornerRadius(6f)
      imageView.loadImageForGrid((if (it.type == 2) it.image else it.image + "_2x"))
      clickingImage?.run {
        imageView.setOnClickListener { invoke(imageView, index) }
        imageView.setOnLongClickListener { performLongClick() }
      }
      addView(imageView)
    }
  }

  /**
   * Stores the tap callback; it only affects tiles created by later calls to forImageGroup or
   * forMoment.
   */
  fun clickingImage(clicking: (View, Int) -> Unit) { this.clickingImage = clicking }
}
