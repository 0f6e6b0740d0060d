/*
 * Bottom sheet holding a single send action for a message record. The host assigns onClickSend
 * before showing it. A tap on the send view runs that callback and then closes the sheet. If no
 * callback is set, the tap does nothing and the sheet stays open.
 */
package com.velrito.turnover.ui.chat.messagerecord

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.velrito.turnover.R

class MsgRecordBottomFragment() : BottomSheetDialogFragment() {

    companion object {
        const val TAG = "MsgRecordBottomFragment"
    }

    /**
     * A plain field, set by the host and not saved in arguments or instance state.
     */
    var onClickSend: (() -> Unit)? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return layoutInflater.inflate(R.layout.fragment_msg_record_bottom, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.tv_send).setOnClickListener {
            onClickSend?.let {
                it()
                dismiss()
            }
        }
    }
}
