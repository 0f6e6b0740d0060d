/*
 * Small helpers for RecyclerView holders, view inflation and launching blocks on coroutine
 * dispatchers.
 */
package com.velrito.turnover.common.extension

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Skips the call while the holder has no adapter position, which shows as a negative value.
 */
fun RecyclerView.ViewHolder.doWithPosition(executor: (position: Int) -> Unit) {
    if (adapterPosition >= 0) executor(adapterPosition)
}

fun ViewGroup.inflate(layoutId: Int): View = LayoutInflater.from(context).inflate(layoutId, this, false)

/**
 * GlobalScope ties the block to no lifecycle, so it keeps running after the caller is gone.
 */
fun runIO(run: () -> Unit) {
    GlobalScope.launch(Dispatchers.IO) { run() }
}

fun runMain(run: () -> Unit) {
    GlobalScope.launch(Dispatchers.Main) { run() }
}
