/*
 * Base for RecyclerView adapters that owns the item list and follows each edit with the matching
 * notify call, leaving view holder creation and binding to subclasses. One lock object guards
 * every read and write of the list. The notify calls run after the lock is released and must still
 * be made on the main thread, as RecyclerView requires. Stable ids are turned on in init and come
 * from each item's hashCode, so equal items share an id.
 */
package com.velrito.turnover.ui.basic

import androidx.recyclerview.widget.RecyclerView

abstract class BaseAdapter<T, VH : RecyclerView.ViewHolder>
    : RecyclerView.Adapter<VH>() {
    private val locker: Any = Any()
    private val items: MutableList<T> = mutableListOf()

    override fun getItemCount(): Int =
        synchronized(locker) {
            items.size
        }

    init {
        setHasStableIds(true)
    }

    // Stable ids are derived from the item's hash code
    override fun getItemId(position: Int): Long =
        synchronized(locker) {
            // A null item maps to id 0; for example, an item whose hashCode is -7 gets id -7L.
            items[position]?.hashCode()?.toLong() ?: 0
        }

    fun getItem(location: Int): T =
        synchronized(locker) {
            items[location]
        }

    fun getItems(): MutableList<T> =
        synchronized(locker) {
            // Returns a copy, so callers can change it without touching the adapter's list.
            ArrayList(items)
        }

    fun indexOf(item: T): Int =
        synchronized(locker) {
            items.indexOf(item)
        }

    fun contains(item: T): Boolean =
        synchronized(locker) {
            items.contains(item)
        }

    fun add(item: T) {
        // The size is read before the add, so it is the new item's position: with 3 items, the
        // item lands at 3 and notifyItemInserted(3) follows.
        val index = synchronized(locker) {
            items.size.also {
                items.add(item)
            }
        }
        notifyItemInserted(index)
    }

    fun add(index: Int, item: T) {
        synchronized(locker) {
            items.add(index, item)
        }
        notifyItemInserted(index)
    }

    open fun addAll(collection: Collection<T>) {
        val index = synchronized(locker) {
            items.size.also {
                items.addAll(collection)
            }
        }
        notifyItemRangeInserted(index, collection.size)
    }

    open fun addAll(index: Int, collection: Collection<T>) {
        synchronized(locker) {
            items.addAll(index, collection)
        }
        notifyItemRangeInserted(index, collection.size)
    }

    fun remove(index: Int) {
        synchronized(locker) {
            items.removeAt(index)
        }
        notifyItemRemoved(index)
    }

    fun remove(item: T) {
        // Only the first equal item is removed, and nothing is notified when the item is absent.
        var index = -1
        synchronized(locker) {
            index = items.indexOf(item)
            if (index >= 0) {
                items.remove(item)
            }
        }
        if (index >= 0) {
            notifyItemRemoved(index)
        }
    }

    fun set(index: Int, item: T) {
        synchronized(locker) {
            items[index] = item
        }
        notifyItemChanged(index)
    }

    /**
     * Replaces the whole list, so every row is redrawn instead of individual positions being
     * notified.
     */
    open fun reset(collection: Collection<T>) {
        synchronized(locker) {
            items.clear()
            items.addAll(collection)
        }
        notifyDataSetChanged()
    }

    fun clear() {
        val count =
            synchronized(locker) {
                items.size.also {
                    items.clear()
                }
            }
        // count is read before clearing, so an empty adapter notifies a range of length 0.
        notifyItemRangeRemoved(0, count)
    }
}
