/*
 * Binds InterestModel items into search result rows, each with an avatar, a name, a member count,
 * an auth label and a view button. Items come from BaseAdapter through getItem. Each bind hands
 * its model to the optional viewClick callback through the button, so the owner decides what
 * viewing does.
 */
package com.velrito.turnover.ui.messaging.hole

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.velrito.turnover.R
import com.velrito.turnover.common.extension.gone
import com.velrito.turnover.common.extension.loadImageForAvatar
import com.velrito.turnover.common.extension.repeatClickLock
import com.velrito.turnover.common.extension.visible
import com.velrito.turnover.model.interest.InterestModel
import com.velrito.turnover.model.interest.allMembers
import com.velrito.turnover.ui.basic.BaseAdapter
import com.velrito.turnover.widget.AvatarView
import com.velrito.turnover.widget.TurnoverButton

/**
 * viewClick defaults to null, and in that case tapping the view button only calls repeatClickLock.
 */
class HoleSearchAdapter(val viewClick: ((InterestModel) -> Unit)? = null) :
    BaseAdapter<InterestModel, HoleSearchAdapter.HoleSearchViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HoleSearchViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.adapter_hole_search, parent, false)
        return HoleSearchViewHolder(view)
    }

    override fun onBindViewHolder(holder: HoleSearchViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    inner class HoleSearchViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val avatar: AvatarView = view.findViewById(R.id.avatar)
        val tvSchool: TextView = view.findViewById(R.id.tv_school)
        val tvNum: TextView = view.findViewById(R.id.tv_num)
        val tvAuth: TextView = view.findViewById(R.id.tv_auth)
        val btnView: TurnoverButton = view.findViewById(R.id.btn_view)

        fun bind(model: InterestModel) {
            avatar.loadImageForAvatar(model.avatar)
            tvSchool.text = model.name
            // The count is the size of allMembers() plus a suffix, so 12 members shows "12人".
            tvNum.text = "${model.allMembers().size}人"
            // Only type 3 shows the auth label. Both branches set visibility so a recycled holder
            // never keeps the label from an earlier item.
            if (model.type == 3) {
                tvAuth.visible()
            } else {
                tvAuth.gone()
            }
            // The listener is replaced on every bind so it captures the model currently shown, not
            // the one from a recycled position.
            btnView.setOnClickListener {
                it.repeatClickLock()
                viewClick?.invoke(model)
            }
        }
    }

}
