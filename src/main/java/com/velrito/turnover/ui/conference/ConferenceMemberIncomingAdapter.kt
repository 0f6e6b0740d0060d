/*
 * Shows a list of conference members, each given as a String, in a RecyclerView. Each row is
 * inflated from one layout, and its ViewHolder passes the member string together with the row's
 * name TextView to the row's AvatarView.
 */
package com.velrito.turnover.ui.conference

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velrito.turnover.R
import com.velrito.turnover.ui.basic.BaseAdapter
import com.velrito.turnover.widget.AvatarView

class ConferenceMemberIncomingAdapter : BaseAdapter<String, ConferenceMemberIncomingAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_conference_member_incoming, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The item for this position, taken from the BaseAdapter's data, is handed straight to the
        // holder.
        holder.bind(getItem(position))
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){

        private val avatar: AvatarView = itemView.findViewById(R.id.avatar)
        private val name: TextView = itemView.findViewById(R.id.name)

        fun bind(member: String) {
            // The name view is given to the avatar view rather than being set here, so the row's
            // text is filled only by AvatarView.bind.
            avatar.bind(member, name)
        }
    }
}
