/*
 * Offers a single-choice list of group avatar strings, where a "+" item shows an add placeholder
 * that calls addClick. selectedAvatar holds the current choice and starts at the first default
 * avatar. Tapping an avatar stores it, rebinds every row so only the matching one shows its check
 * mark, and then reports the choice through onSelect.
 */
package com.velrito.turnover.ui.chat.group_setting.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.velrito.turnover.R
import com.velrito.turnover.common.DEFAULT_GROUP_AVATARS
import com.velrito.turnover.common.extension.loadImageForAvatar
import com.velrito.turnover.common.extension.gone
import com.velrito.turnover.common.extension.repeatClickLock
import com.velrito.turnover.common.extension.visible
import com.velrito.turnover.ui.basic.BaseAdapter
import com.velrito.turnover.widget.AvatarView

class GroupModifyIconAdapter(val addClick: (() -> Unit)? = null) : BaseAdapter<String, GroupModifyIconAdapter.GroupModifyIconViewHolder>() {
    /**
     * Rows are marked by string equality in bind, so if this value is not in the list, no row
     * shows as selected.
     */
    var selectedAvatar: String = DEFAULT_GROUP_AVATARS[0]
    /**
     * Called after selectedAvatar is updated and the refresh is requested, so the callback already
     * sees the new choice.
     */
    var onSelect: ((String) -> Unit)? = null
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GroupModifyIconViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.adapter_group_modify_icon, parent, false)
        return GroupModifyIconViewHolder(view)
    }

    override fun onBindViewHolder(holder: GroupModifyIconViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    inner class GroupModifyIconViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val ivHeader: AvatarView = view.findViewById(R.id.iv_header)
        private val ivSelect: ImageView = view.findViewById(R.id.iv_select)
        private val ivAdd: ImageView = view.findViewById(R.id.iv_add)
        private val placeHolder: ImageView = view.findViewById(R.id.placeholder)

        fun bind(avatar: String) {
            if (avatar == "+") {
                ivAdd.visible()
                placeHolder.visible()
                ivSelect.gone()
                ivHeader.gone()
                // Each bind sets a new listener and replaces the old one on the recycled view.
                placeHolder.setOnClickListener {
                    it.repeatClickLock()
                    addClick?.invoke()
                }
            } else {
                ivAdd.gone()
                placeHolder.gone()
                ivSelect.visible()
                ivHeader.visible()
                val isSelectedCurrent = selectedAvatar == avatar
                ivSelect.isSelected = isSelectedCurrent
                ivSelect.visibility = if (isSelectedCurrent) View.VISIBLE else View.GONE
                ivHeader.loadImageForAvatar(avatar)
                // The listener captures this row's avatar string, so a recycled holder never
                // reports the value from its earlier binding.
                ivHeader.setOnClickListener {
                    selectedAvatar = avatar
                    // A full refresh is needed because the row that was selected before must clear
                    // its check; refreshing only this row would leave two rows marked.
                    notifyDataSetChanged()
                    onSelect?.invoke(avatar)
                }
            }
        }
    }


}
