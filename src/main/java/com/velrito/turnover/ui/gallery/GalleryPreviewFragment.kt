/*
 * Shows gallery photos full-screen in a paged dialog, either the activity's current photo list or
 * only the photos already selected, and lets the user select or deselect each one. onCreate copies
 * the launch arguments into a SavedStateHandle and reads them back. onViewCreated then wires the
 * pager, a horizontal strip of selected thumbnails and observers on the GalleryViewModel it shares
 * with the activity. Page changes, selection changes and thumbnail taps keep the pager, select
 * toggle, counters and strip in step. The done button calls GalleryActivity.finishAndReturn and
 * closes the dialog only when that returns true.
 */
package com.velrito.turnover.ui.gallery

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import com.velrito.turnover.R
import com.velrito.turnover.TurnoverApplication
import com.velrito.turnover.common.extension.ViewModelLazy
import com.velrito.turnover.common.extension.gone
import com.velrito.turnover.common.extension.toast
import com.velrito.turnover.common.extension.visible
import kotlinx.android.synthetic.main.fragment_gallery_preview.*

class GalleryPreviewFragment : DialogFragment() {

    // Shared with the hosting activity, so selections made here are seen by the gallery
    val viewModel: GalleryViewModel by ViewModelLazy(
        GalleryViewModel::class,
        { activity!!.viewModelStore }
    ) {
        // The factory is built from the hosting activity, so activity!! throws if the fragment is
        // detached when the view model is first used.
        SavedStateViewModelFactory(
            TurnoverApplication.appContext, activity!!
        )
    }

    // Keeps the launch arguments across process death
    private val stateViewModel: GalleryPreviewFragmentViewModel by ViewModelLazy(
        GalleryPreviewFragmentViewModel::class,
        { viewModelStore }
    ) {
        SavedStateViewModelFactory(
            TurnoverApplication.appContext, this@GalleryPreviewFragment
        )
    }

    // Starting page index in the full photo list; preview mode ignores it and starts at page 0.
    var position = 0
    var preview = false
    // Index of the page currently shown. The page callback writes it; the select button and the
    // selects observer read it.
    var selectPosition = 0

    internal val adapter: GalleryPreviewAdapter by lazy {
        GalleryPreviewAdapter(childFragmentManager, lifecycle)
    }

    private val bottomAdapter: GalleryPreviewBottomAdapter by lazy {
        // Tapping a thumbnail jumps the pager to that photo's index in the pager list, without
        // animation, when the photo is in that list.
        GalleryPreviewBottomAdapter {
            adapter.indexOf(it).let { p ->
                if (p > -1) view_pager.setCurrentItem(p, false)
            }
        }
    }

    companion object {
        const val TAG = "GalleryPreviewFragment"
        private const val TAG_POSITION = "TAG_POSITION"
        private const val TAG_PREVIEW = "TAG_PREVIEW"

        /**
         * Use this factory: without arguments and with no saved state, onCreate dismisses the
         * dialog.
         */
        fun newInstance(position: Int, preview: Boolean) = GalleryPreviewFragment().apply {
            arguments = bundleOf(TAG_POSITION to position, TAG_PREVIEW to preview)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.GalleryPreviewFragmentStyle)
        // The arguments are written into the handle each time onCreate runs, and the fields below
        // always read back from the handle.
        arguments?.let {
            stateViewModel.state[TAG_POSITION] = it.getInt(TAG_POSITION)
            stateViewModel.state[TAG_PREVIEW] = it.getBoolean(TAG_PREVIEW)
        }
        // If the handle has no position, the dialog dismisses itself and falls back to -1; preview
        // falls back to false the same way.
        position = stateViewModel.state[TAG_POSITION] ?: run {
            dismiss()
            -1
        }
        preview = stateViewModel.state[TAG_PREVIEW] ?: run {
            dismiss()
            false
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return layoutInflater.inflate(R.layout.fragment_gallery_preview, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view_pager.adapter = adapter
        // For each new page, the callback records the index and shows a 1-based counter, so index
        // 2 of 10 reads "3/10". It refreshes the toggle when the photo is selectable, then marks
        // the photo in the strip and scrolls the strip to it if present.
        view_pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                selectPosition = position
                setPageNum(position + 1)
                if (canSelect(position)) isSelect(position)
                adapter.getItem(position).let {
                    bottomAdapter.checkSelect(it)
                    bottomAdapter.indexOf(it).let { p ->
                        if (p > -1) {
                            bottom_list.scrollToPosition(p)
                        }
                    }
                }
            }
        })
        iv_back.setOnClickListener {
            dismiss()
        }
        activity?.let {
            // Preview mode takes one snapshot of selectedPhotos here. Otherwise the pager follows
            // currentPhotos and jumps back to position on every emission.
            if (preview) {
                adapter.reset(viewModel.selectedPhotos)
                view_pager.setCurrentItem(0, false)
            } else {
                viewModel.currentPhotos.observe(viewLifecycleOwner, Observer {
                    if (view_pager != null) {
                        adapter.reset(it)
                        view_pager?.setCurrentItem(position, false)
                        // Called only so the select controls are shown or hidden for the starting
                        // page.
                        canSelect(position)
                    }
                })
            }
            bottom_list.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
            bottom_list.adapter = bottomAdapter
            viewModel.isOrigin.observe(viewLifecycleOwner, Observer {
                iv_origin.isSelected = it
            })
            iv_origin.setOnClickListener {
                // The !! assumes isOrigin always holds a value; the observer above mirrors the
                // flipped flag onto iv_origin.
                viewModel.isOrigin.value = !viewModel.isOrigin.value!!
            }
            tv_origin.setOnClickListener {
                iv_origin.performClick()
            }
            // Shows zero selected until the selects observer delivers the real count.
            tv_choose.setText("完成(0/${calculateMax()})")
            tv_choose.setOnClickListener {
                if ((activity as? GalleryActivity)?.finishAndReturn() == true) {
                    dismiss()
                } else {
                    requireContext().toast("请选择图片")
                }
            }
            // On each change, the counter is updated and the toggle re-synced for the current
            // page. The index is bounds-checked because the pager list can be shorter. The strip
            // is hidden when empty and refilled.
            viewModel.selects.observe(viewLifecycleOwner, Observer {
                tv_choose.setText("完成(${it.size}/${calculateMax()})")
                if (selectPosition < adapter.itemCount) isSelect(selectPosition)
                if (it.size > 0) {
                    bottom_list.visible()
                } else {
                    bottom_list.gone()
                }
                bottomAdapter.reset(it)
            })
            iv_select.setOnClickListener {
                // The toggle itself is updated through the selects observer after
                // viewModel.select; here the strip only scrolls to the photo if it is in it.
                if (canSelect(selectPosition)) {
                    adapter.getItem(selectPosition).let { photo ->
                        viewModel.select(photo)
                        bottomAdapter.indexOf(photo).let { p ->
                            if (p != -1) {
                                bottom_list.scrollToPosition(p)
                            }
                        }
                    }
                }
            }
            tv_select.setOnClickListener {
                iv_select.performClick()
            }
        }
    }

    // This is the limit in the done counter: the larger limit when limits are independent, else
    // their sum. With maxVideo 1 and maxImage 9 it is 9 or 10.
    private fun calculateMax() = viewModel.run {
        if (independent) kotlin.math.max(
            maxVideo, maxImage
        )
        else maxVideo + maxImage
    }

    // Marks the toggle selected when the view model holds the photo at that page.
    private fun isSelect(position: Int) {
        adapter.getItem(position).let {
            iv_select.isSelected = viewModel?.has(it) == true
        }
    }

    // Returns viewModel.canSelect for the page's photo, and shows or hides both select views to
    // match; the ?. calls skip views that are not available.
    private fun canSelect(position: Int) = adapter.getItem(position).run {
        viewModel.canSelect(this).also {
            if (it) {
                tv_select?.visible()
                iv_select?.visible()
            } else {
                tv_select?.gone()
                iv_select?.gone()
            }
        }
    }

    // The caller passes a 1-based page number.
    private fun setPageNum(position: Int) {
        tv_num.text = "$position/${adapter.itemCount}"
    }

    // Gives callers a public way to close the dialog.
    fun finish() {
        dismiss()
    }
}
