/*
 * Shows CircleModel rows, each with an avatar, name, count and a tappable light-off label that
 * passes that row's model to the optional callback. Items come from BaseAdapter by position.
 */
package com.velrito.turnover.ui.messaging.hole

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.velrito.turnover.R
import com.velrito.turnover.common.extension.loadImageForAvatar
import com.velrito.turnover.model.CircleModel
import com.velrito.turnover.model.all
import com.velrito.turnover.ui.basic.BaseAdapter
import com.velrito.turnover.widget.AvatarView

/**
 * When clickLightOff is null, taps on the label do nothing.
 */
class LightOffAdapter(val clickLightOff: ((CircleModel) -> Unit)? = null) : BaseAdapter<CircleModel, LightOffAdapter.LightOffViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LightOffViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.adapter_light_off, parent, false)
        return LightOffViewHolder(view)
    }

    override fun onBindViewHolder(holder: LightOffViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    inner class LightOffViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val avatar: AvatarView = view.findViewById(R.id.iv_avatar)
        val tvSchool: TextView = view.findViewById(R.id.tv_school)
        val tvLightOff: TextView = view.findViewById(R.id.tv_light_off)
        val tvNum: TextView = view.findViewById(R.id.tv_num)

        fun bind(model: CircleModel) {
            avatar.loadImageForAvatar(model.avatar)
            // The count is the size of model.all with 人 appended, so a model whose all holds 3
            // entries shows "3人".
            tvNum.text = "${model.all.size}人"
            tvSchool.text = model.name
            // Setting the listener on every bind makes a recycled holder report the model it now
            // shows, not an earlier one.
            tvLightOff.setOnClickListener {
                clickLightOff?.invoke(model)
            }
        }
    }
}
