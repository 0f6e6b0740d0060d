/*
 * Shows a chat emoji picker made of a horizontal pager of emoji pages and a strip of category
 * icons, plus a delete button. Seven string arrays are read in a coroutine: the stored recent list
 * from MMKV, then six resource arrays. Each array becomes one page, drawn as a grid that does not
 * scroll on its own. Scrolling the pager selects the matching icon, and tapping an icon scrolls
 * the pager. Tapping an emoji reports it to the listener and records it in MMKV, and the delete
 * button calls onFallback. setDarkTheme stores a flag that the icon adapter and the divider
 * decoration read whenever they rebind or redraw.
 */
package com.velrito.turnover.widget.chat

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.reflect.TypeToken
import com.velrito.turnover.R
import com.velrito.turnover.common.extension.dip
import com.velrito.turnover.common.extension.doWithPosition
import com.velrito.turnover.common.extension.fromJson
import com.velrito.turnover.common.extension.screenHeight
import com.velrito.turnover.common.extension.tint
import com.velrito.turnover.common.extension.toJson
import com.velrito.turnover.ui.basic.BaseAdapter
import com.velrito.turnover.widget.RichTextView
import com.tencent.mmkv.MMKV
import kotlinx.android.synthetic.main.widget_chat_nav_emoji_layout.view.*
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * Page index i in emoji_list and icon index i in type_list always refer to the same category, so
 * both lists must keep the same seven entries in the same order.
 */
class ChatNavEmojiLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(context,attrs,defStyleAttr) {

    private val adapter: EmojiPagerAdapter = EmojiPagerAdapter()
    /**
     * Read only at bind and draw time, so changing it alone repaints nothing; setDarkTheme sets it
     * and then forces the rebind and redraw.
     */
    private var dark = false

    private var listener: OnEmojiListener? = null
    interface OnEmojiListener {
        fun onEmoji(emoji: String)
        fun onFallback()
    }

    /**
     * Coroutines launched here run on the main dispatcher.
     */
    private val scope = MainScope()

    private val mmkv = MMKV.defaultMMKV()

    init {
        inflate(context, R.layout.widget_chat_nav_emoji_layout,this)

        emoji_list.layoutManager = LinearLayoutManager(context,RecyclerView.HORIZONTAL,false)
        emoji_list.adapter = adapter
        emoji_list.addItemDecoration(EmojiPagerDecoration())
        // Keeps the icon strip in step with the pager: the first visible page index is used
        // directly as the category index.
        emoji_list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                val layoutManager = rv.layoutManager as LinearLayoutManager
                val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
                if (firstVisibleItemPosition != RecyclerView.NO_POSITION) {
                    type_list.scrollToPosition(firstVisibleItemPosition)
                    val adapter = type_list.adapter as TypeAdapter
                    // Passes scroll = false so that selecting the icon does not scroll the pager
                    // back and start a loop.
                    adapter.select(firstVisibleItemPosition,false)
                }
            }
        })

        type_list.layoutManager = LinearLayoutManager(context,RecyclerView.HORIZONTAL,false)
        type_list.adapter = TypeAdapter()
        // With no item animator, the two notifyItemChanged calls in select repaint at once instead
        // of cross-fading.
        type_list.itemAnimator = null

        btn_delete.setOnClickListener {
            this.listener?.onFallback()
        }

        loadEmojiList()
    }

    // The panel height is always 32% of the screen height.
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The parent's height spec is ignored; on a screen 2000 px tall this gives an exact 640
        // px.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((screenHeight * 0.32).toInt(),
            MeasureSpec.EXACTLY
        ))
    }

    private fun loadEmojiList() {
        this.scope.launch {
            // async inherits the main dispatcher from scope, so the arrays are read on the main
            // thread, and await only hands the list over.
            val list = this.async {
                val list = ArrayList<Array<String>>().apply {
                    // The order sets the page indexes: 0 is the stored recent list, 1 the custom
                    // sort, 2 to 6 the typed sets. This matches the icon order and the row rule in
                    // EmojiPagerAdapter.ViewHolder.bind.
                    add(getCommonlyUsedEmoji())
                    add(resources.getStringArray(R.array.emoji_custom_sort))
                    add(resources.getStringArray(R.array.emoji_type_1))
                    add(resources.getStringArray(R.array.emoji_type_2))
                    add(resources.getStringArray(R.array.emoji_type_3))
                    add(resources.getStringArray(R.array.emoji_type_4))
                    add(resources.getStringArray(R.array.emoji_type_5))
                }
                return@async list
            }
            // The recent page is a snapshot taken here; later calls to saveCommonlyUsedEmoji
            // change only storage, not this adapter.
            this@ChatNavEmojiLayout.adapter.addAll(list.await())
        }
    }

    // Keeps at most 12 emojis, the most recent first.
    fun saveCommonlyUsedEmoji(emoji: String) {
        // The list is kept as a JSON string under one key; when parsing gives null, a new empty
        // list is used.
        val words = mmkv.decodeString("CommonlyUsedEmoji", "")
        val list = words?.fromJson(
            object : TypeToken<ArrayList<String>>() {}
        ) ?: ArrayList()
        // With 12 stored, the oldest entry at index 11 is dropped and the new one is put at index
        // 0, so the size stays 12. Duplicates are not removed, so the same emoji tapped twice is
        // stored twice.
        if (list.size >= 12) {
            list.removeAt(11)
        }
        list.add(0,emoji)
        mmkv.encode("CommonlyUsedEmoji", list.toJson())
    }

    /**
     * Reads the same key and JSON form as saveCommonlyUsedEmoji and returns an empty array when
     * nothing parses.
     */
    fun getCommonlyUsedEmoji():Array<String> {
        val words = mmkv.decodeString("CommonlyUsedEmoji", "")
        val list = words?.fromJson(
            object : TypeToken<ArrayList<String>>() {}
        ) ?: ArrayList()
        return list.toTypedArray()
    }

    fun setDarkTheme(dark: Boolean) {
        if(dark) {
            emoji_list.setBackgroundColor(
                ContextCompat.getColor(
                    context,
                    R.color.colorDarkBackground
                )
            )
            btn_delete.drawable.tint(Color.parseColor("#707179"))
        } else {
            emoji_list.setBackgroundColor(
                ContextCompat.getColor(
                    context,
                    R.color.colorBackground
                )
            )
            btn_delete.drawable.tint(Color.BLACK)
        }
        this.dark = dark

        // Rebinding the icons makes them pick new tints from dark, and invalidating the
        // decorations redraws the page dividers in the new color; only the pager background
        // changes for the emoji pages.
        type_list.adapter?.notifyDataSetChanged()
        emoji_list.invalidateItemDecorations()
    }

    fun setOnEmojiListener(listener: OnEmojiListener) {
        this.listener = listener
    }

    /**
     * Each item is one page's array of emoji, and each page view is its own nested RecyclerView.
     */
    inner class EmojiPagerAdapter: BaseAdapter<Array<String>,EmojiPagerAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            // The width wraps the content, so a page grows with its column count and the outer
            // pager scrolls across pages of different widths.
            return ViewHolder(RecyclerView(context).apply {
                layoutParams = RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.WRAP_CONTENT,
                    RecyclerView.LayoutParams.MATCH_PARENT
                )
            })
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(position)
        }

        inner class ViewHolder(val view: RecyclerView) : RecyclerView.ViewHolder(view) {

            init {
                // Each page holder creates its adapter once and refills it through reset on every
                // rebind.
                this.view.adapter = EmojiAdapter()
            }
            
            fun bind(position: Int) {
                // In a horizontal grid the span count is the number of rows: pages 0 and 1 use 3
                // rows, the rest 4. For example, 12 recent emoji in 3 rows give 4 columns of 46
                // dp, a page 184 dp wide. Scrolling is turned off so that swipes reach the outer
                // pager.
                if(position <= 1) {
                    this.view.layoutManager = object : GridLayoutManager(context, 3, RecyclerView.HORIZONTAL, false) {
                        override fun canScrollVertically() = false
                        override fun canScrollHorizontally() = false
                    }
                } else {
                    this.view.layoutManager = object : GridLayoutManager(context, 4, RecyclerView.HORIZONTAL, false) {
                        override fun canScrollVertically() = false
                        override fun canScrollHorizontally() = false
                    }
                }
                (this.view.adapter as EmojiAdapter).reset(this@EmojiPagerAdapter.getItem(position).toMutableList())
            }
        }
    }

    inner class EmojiAdapter: BaseAdapter<String,EmojiAdapter.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(RichTextView(context).apply {
                // Each emoji cell is 46 dp wide and fills the height that the grid gives its row.
                layoutParams = RecyclerView.LayoutParams(this.dip(46),RecyclerView.LayoutParams.MATCH_PARENT)
                gravity = Gravity.CENTER
                textSize = 22f
            })
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(this.getItem(position))
        }

        inner class ViewHolder(val view: TextView): RecyclerView.ViewHolder(view) {
            init {
                view.setOnClickListener {
                    // The emoji is looked up in this page's adapter at the position from
                    // doWithPosition. It is reported to the listener first and saved to the recent
                    // list second.
                    this@ViewHolder.doWithPosition {
                        val item = this@EmojiAdapter.getItem(it)
                        this@ChatNavEmojiLayout.listener?.onEmoji(item)
                        this@ChatNavEmojiLayout.saveCommonlyUsedEmoji(item)
                    }
                }
            }
            
            fun bind(item: String) {
                this.view.text = item
            }
        }
    }

    inner class TypeAdapter : BaseAdapter<Int,TypeAdapter.ViewHolder>() {
        /**
         * Index into the icon list; it starts at 0, the recent page.
         */
        private var selectedPosition = 0
        init {
            // Seven icons, in the same order as the seven pages in loadEmojiList.
            this.addAll(listOf(R.drawable.svg_emoji_commonly,R.drawable.svg_emoji_0,R.drawable.svg_emoji_1,R.drawable.svg_emoji_2,R.drawable.svg_emoji_3,R.drawable.svg_emoji_4,R.drawable.svg_emoji_5))
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(
                ImageView(parent.context).apply imageView@{
                    layoutParams = RecyclerView.LayoutParams(this.dip(36), this.dip(36)).apply {
                        setMargins(this@imageView.dip(5),
                            this@imageView.dip(3),
                            this@imageView.dip(5),
                            this@imageView.dip(3))
                    }
                })
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(position)
        }

        inner class ViewHolder(val view: ImageView): RecyclerView.ViewHolder(view) {

            init {
                val padding = this@ChatNavEmojiLayout.context.dip(6)
                this.view.setPadding(padding, padding, padding, padding)
                this.view.setOnClickListener {
                    this@ViewHolder.doWithPosition {
                        this@TypeAdapter.select(it,true)
                    }
                }
                // The oval background is set once per holder and only re-tinted in bind.
                this.view.background = ContextCompat.getDrawable(this@ChatNavEmojiLayout.context,R.drawable.shape_oval_bg)
            }

            fun bind(position: Int) {
                // When the icon cannot be loaded, bind returns and leaves the view as it was.
                val drawable = ContextCompat.getDrawable(this@ChatNavEmojiLayout.context, this@TypeAdapter.getItem(position)) ?: return
                // The icon at position 1, the custom-sort page, keeps its own colors; the others
                // use the title color when selected and the hint color otherwise, in the dark or
                // light variant.
                if(position != 1) {
                    drawable.tint(ContextCompat.getColor(
                        context,
                        if(this@ChatNavEmojiLayout.dark)
                            if (position == selectedPosition)
                                R.color.colorDarkTitle
                            else
                                R.color.colorDarkHint
                        else
                            if (position == selectedPosition)
                                R.color.colorTitle
                            else
                                R.color.colorHint)
                    )
                }

                this.view.setImageDrawable(drawable)

                // The selected icon's oval gets a contrasting fill, and the others blend with the
                // panel background.
                this.view.background.tint(ContextCompat.getColor(
                    context,
                    if(this@ChatNavEmojiLayout.dark)
                        if(position == selectedPosition)
                            R.color.colorTitle
                        else
                            R.color.colorDarkBackground
                    else
                        if(position == selectedPosition)
                            R.color.colorBackground
                        else
                            R.color.white)
                )
            }
        }

        /**
         * A no-op when position is already selected. Otherwise it rebinds only the new and the old
         * icon, so exactly two holders change their tint.
         */
        fun select(position: Int, scroll: Boolean) {
            if(position != this.selectedPosition) {
                val temp = this.selectedPosition
                this.selectedPosition = position
                this.notifyItemChanged(position)
                this.notifyItemChanged(temp)
                if(scroll) {
                    // Scrolling the pager fires onScrolled, which calls select with the same
                    // position and returns at once through the equality check.
                    emoji_list.scrollToPosition(position)
                }
            }
        }
    }

    inner class EmojiPagerDecoration: RecyclerView.ItemDecoration() {
        private val paint = Paint().apply {
            // The stroke width comes from dip(0.6f) converted to Float, and the color is set on
            // each draw.
            this.strokeWidth = this@ChatNavEmojiLayout.dip(0.6f).toFloat()
        }

        // Draws a vertical divider on the right edge of every page.
        override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            super.onDrawOver(c, parent, state)
            if(parent.adapter == null)
                return
            // The color is looked up on every draw, so a theme change shows as soon as
            // setDarkTheme invalidates the decorations.
            this.paint.color =
                ContextCompat.getColor(context, if(dark) R.color.colorTitle else R.color.colorDivider)

            // Only the pages attached to the pager are drawn, each line inset 20 dp from the top
            // and from the page's bottom.
            for (i in 0 until parent.childCount) {
                val view = parent.getChildAt(i)
                c.drawLine(view.right.toFloat(),
                    this@ChatNavEmojiLayout.dip(20).toFloat(),
                    view.right.toFloat(),
                    view.bottom.toFloat() - this@ChatNavEmojiLayout.dip(20),
                    this.paint)
            }
        }
    }
}
