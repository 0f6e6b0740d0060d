/*
 * Shows a bottom sheet with a two-column grid of cover image paths, followed by an add tile, so
 * the user can pick one cover. Builder collects the title, texts and callbacks, and create()
 * passes them to the dialog's setters and loads DEFAULT_COVERS. The setters use findViewById, so
 * they work only after the init block has set the content view. ImageFlowAdapter keeps a single
 * selected position and reports whether any cover is selected; that report enables or disables the
 * bottom button, whose press hands the position and path to the caller and then resets the
 * selection.
 */
package com.velrito.turnover.ui.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.velrito.turnover.R
import com.velrito.turnover.common.DEFAULT_COVERS
import com.velrito.turnover.common.extension.loadImage
import com.velrito.turnover.ui.basic.BaseAdapter
import com.velrito.turnover.widget.TurnoverButton
import com.velrito.turnover.widget.TurnoverImageView
import com.velrito.turnover.widget.TurnoverLayout

class ChoseCoverImageDialog(context: Context) : BottomSheetDialog(context) {

    /**
     * Behavior of the sheet's container: the collapsed state is skipped, and onStart forces it to
     * expanded.
     */
    private val mBehavior: BottomSheetBehavior<FrameLayout>
    /**
     * The bottom button is enabled only while a cover is selected. The lambda runs on item clicks,
     * after init has set the content view, so the lookup finds the button.
     */
    private val adapter: ImageFlowAdapter = ImageFlowAdapter {
        findViewById<TurnoverButton>(R.id.btn_bottom)!!.isEnabled = it
    }

    init {
        val view = View.inflate(context, R.layout.dialog_chose_cover_image, null)
        setContentView(view)

        findViewById<RecyclerView>(R.id.recyclerview)!!.layoutManager =
            GridLayoutManager(context, 2, RecyclerView.VERTICAL, false)
        // With no item animator, notifyItemChanged rebinds rows at once, so the selection border
        // moves without the default change animation.
        findViewById<RecyclerView>(R.id.recyclerview)!!.itemAnimator = null

        findViewById<RecyclerView>(R.id.recyclerview)!!.adapter = adapter

        // After setContentView the inflated view sits inside the sheet's FrameLayout, so this
        // lookup has to come after it.
        mBehavior = BottomSheetBehavior.from(view.parent as FrameLayout)
        mBehavior.skipCollapsed = true
    }

    override fun onStart() {
        super.onStart()
        // Opens fully expanded every time the dialog starts, not at peek height.
        mBehavior.state = BottomSheetBehavior.STATE_EXPANDED
    }

    fun setTitle(title: String) {
        findViewById<TextView>(R.id.tv_title)!!.text = title
    }

    /**
     * With a null listener the cancel icon dismisses the dialog itself. Once a listener is given,
     * dismissing becomes that listener's job.
     */
    fun setOnClickCancelListener(onClickCancelListener: ((ChoseCoverImageDialog) -> Unit)?) {
        findViewById<TurnoverImageView>(R.id.iv_cancel)!!.setOnClickListener {
            if (onClickCancelListener != null) {
                onClickCancelListener(this@ChoseCoverImageDialog)
            } else {
                dismiss()
            }
        }
    }

    /**
     * The adapter always gets a non-null lambda. If no listener was given, tapping the add tile
     * does nothing.
     */
    fun setOnClickAddListener(onClickAddListener: ((ChoseCoverImageDialog) -> Unit)?) {
        adapter.setOnClickAddListener {
            onClickAddListener?.invoke(this@ChoseCoverImageDialog)
        }
    }

    fun setBottomButtonText(bottomButtonText: String) {
        findViewById<TurnoverButton>(R.id.btn_bottom)!!.text = bottomButtonText
    }

    /**
     * The callback receives the position and path before anything is reset. Afterwards the
     * selection is cleared, a full rebind hides every border, and the button is disabled. Example:
     * with index 2 selected, a press calls back with (dialog, 2, path at 2) and leaves
     * selectPosition at -1.
     */
    fun setOnClickBottomButtonListener(onClickBottomButtonListener: ((ChoseCoverImageDialog, Int, String) -> Unit)?) {
        findViewById<TurnoverButton>(R.id.btn_bottom)!!.setOnClickListener {
            onClickBottomButtonListener?.invoke(
                this@ChoseCoverImageDialog,
                adapter.selectPosition,
                adapter.getSelectImgPath()
            )
            adapter.clearSelects()
            adapter.notifyDataSetChanged()
            findViewById<TurnoverButton>(R.id.btn_bottom)!!.isEnabled = false
        }
    }

    fun setImagePaths(imagePathList: ArrayList<String>) {
        adapter.clear()
        adapter.addAll(imagePathList)
        // A trailing non-String item is rendered as the "add" button
        adapter.add(1)
    }

    /**
     * Inserts just before the last item so the add tile stays at the end. With four covers plus
     * the add tile, itemCount is 5 and the path goes to index 4. This relies on setImagePaths
     * having appended the add item.
     */
    fun add(imagePath: String){
        adapter.add(adapter.itemCount - 1,imagePath)
    }

    /**
     * Items are typed Any: a String is an image path and anything else is rendered as the add
     * tile. The constructor callback is told after each tap whether a cover remains selected.
     */
    class ImageFlowAdapter(val onClickSelectListener: (select: Boolean) -> Unit) :
        BaseAdapter<Any, RecyclerView.ViewHolder>() {
        private var onClickAddListener: (() -> Unit)? = null

        /**
         * Index of the one selected cover, or -1 when there is none.
         */
        var selectPosition = -1

        override fun getItemViewType(position: Int): Int {
            return when (getItem(position) is String) {
                true -> VIEW_TYPE_IMAGE
                else -> VIEW_TYPE_ADD
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when (viewType) {
                VIEW_TYPE_IMAGE -> {
                    LayoutInflater.from(parent.context).inflate(R.layout.item_chose_cover, parent, false).let {
                        CoverViewHolder(it)
                    }
                }
                else -> {
                    LayoutInflater.from(parent.context).inflate(R.layout.item_chose_cover_add, parent, false).let {
                        AddViewHolder(it)
                    }
                }
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (holder) {
                is CoverViewHolder -> {
                    val string = getItem(position) as String
                    holder.ivImage.loadImage(string)

                    // A recycled holder may still show a previous item's selection, so both
                    // branches set visibility explicitly.
                    if (selectPosition == position) {
                        holder.ivSelect.isSelected = true
                        holder.ivSelect.visibility = View.VISIBLE
                        holder.tlborder.visibility = View.VISIBLE
                    } else {
                        holder.ivSelect.visibility = View.GONE
                        holder.tlborder.visibility = View.GONE
                    }

                    // Tapping the selected cover deselects it. Tapping another cover marks this
                    // holder, asks the previously selected row to rebind so its border disappears,
                    // and then stores the new index. Example: selectPosition 0, tap 3: row 0
                    // rebinds without a border, selectPosition becomes 3, and the callback gets
                    // true.
                    holder.ivImage.setOnClickListener {
                        if (position == selectPosition) {
                            selectPosition = -1
                            holder.ivSelect.visibility = View.GONE
                            holder.tlborder.visibility = View.GONE
                            holder.ivSelect.isSelected = false
                        } else {
                            holder.ivSelect.isSelected = true
                            holder.ivSelect.visibility = View.VISIBLE
                            holder.tlborder.visibility = View.VISIBLE
                            notifyItemChanged(selectPosition)
                            selectPosition = position
                        }
                        onClickSelectListener(selectPosition != -1)
                    }
                }
                is ImageFlowAdapter.AddViewHolder -> {
                    holder.ivImage.setOnClickListener {
                        onClickAddListener?.invoke()
                    }
                }
            }
        }


        /**
         * Resets only the index. The caller has to notify the adapter for the views to change, as
         * the bottom button handler does.
         */
        fun clearSelects() {
            selectPosition = -1
        }

        /**
         * Returns the path at the selected index; when nothing is selected it returns an empty
         * string instead of reading an item.
         */
        fun getSelectImgPath(): String {
            return when (selectPosition != -1) {
                true -> getItem(selectPosition) as String
                else -> ""
            }
        }

        fun setOnClickAddListener(onClickAddListener: () -> Unit) {
            this.onClickAddListener = onClickAddListener
        }

        class CoverViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val ivImage: ImageView = view.findViewById(R.id.iv_image)
            val ivSelect: ImageView = view.findViewById(R.id.iv_select)
            val tlborder: TurnoverLayout = view.findViewById(R.id.tl_border)
        }

        class AddViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val ivImage: ImageView = view.findViewById(R.id.iv_image)
        }

        companion object {
            private const val VIEW_TYPE_IMAGE = 0
            private const val VIEW_TYPE_ADD = 1
        }
    }

    /**
     * Fluent builder: each setter stores a value and returns this for chaining. Unset listeners
     * stay null, which gives the dialog setters' fallback behaviour.
     */
    class Builder(val context: Context) {
        private var mTitle: String = ""
        private var onClickCancelListener: ((ChoseCoverImageDialog) -> Unit)? = null
        private var onClickAddListener: ((ChoseCoverImageDialog) -> Unit)? = null
        private var imagePathList: ArrayList<String> = arrayListOf()
        /**
         * Default bottom button text, used unless setBottomButtonText is called.
         */
        private var mBottomButtonText = "确定"
        private var onClickBottomButtonListener: ((ChoseCoverImageDialog, Int, String) -> Unit)? =
            null

        fun setTitle(title: String): Builder {
            this.mTitle = title
            return this
        }

        fun setOnClickCancelListener(onClickCancelListener: ((ChoseCoverImageDialog) -> Unit)): Builder {
            this.onClickCancelListener = onClickCancelListener
            return this
        }

        fun setOnClickAddListener(onClickAddListener: ((ChoseCoverImageDialog) -> Unit)): Builder {
            this.onClickAddListener = onClickAddListener
            return this
        }

        fun setBottomButtonText(bottomButtonText: String): Builder {
            this.mBottomButtonText = bottomButtonText
            return this
        }

        fun setOnClickBottomButtonListener(onClickBottomButtonListener: ((ChoseCoverImageDialog, Int, path: String) -> Unit)): Builder {
            this.onClickBottomButtonListener = onClickBottomButtonListener
            return this
        }

        /**
         * The dialog is constructed first, because its setters need the inflated views. The grid
         * is always filled with DEFAULT_COVERS.
         */
        fun create(): ChoseCoverImageDialog {
            val dialog = ChoseCoverImageDialog(context)
            dialog.setTitle(mTitle)
            dialog.setOnClickCancelListener(onClickCancelListener)
            dialog.setOnClickAddListener(onClickAddListener)
            dialog.setBottomButtonText(mBottomButtonText)
            dialog.setOnClickBottomButtonListener(onClickBottomButtonListener)
            dialog.setImagePaths(DEFAULT_COVERS)
            return dialog
        }

        /**
         * Returns the shown dialog so the caller can dismiss it or append paths with add later.
         */
        fun show(): ChoseCoverImageDialog {
            val dialog = create()
            dialog.show()
            return dialog
        }
    }

}
