/*
 * Base for ViewPager2 adapters that keeps one item per page, and subclasses supply createFragment.
 * Each list edit is followed by the matching notify call. FragmentStateAdapter uses getItemId and
 * containsItem together to decide which saved fragments still belong to a page, so both take ids
 * from each item's hashCode. One lock object guards list access, and the notify calls run after it
 * is released.
 */
package com.velrito.turnover.ui.basic

import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter

abstract class BaseFragmentAdapter<T>(
    fragmentManager: FragmentManager,
    lifecycle: Lifecycle
)
    : FragmentStateAdapter(fragmentManager, lifecycle) {
    private val locker: Any = Any()
    private val items: MutableList<T> = mutableListOf()

    override fun getItemCount(): Int =
        synchronized(locker) {
            items.size
        }

    // Item ids are derived from the item's hash code
    override fun getItemId(position: Int): Long =
        synchronized(locker) {
            // A null item maps to id 0; for example, an item with hashCode 42 gets id 42L, and an
            // equal item added later gets the same id.
            items[position]?.hashCode()?.toLong() ?: 0
        }

    /**
     * Checks positions one by one, and each getItemId call takes the lock on its own; with 5
     * items, an unknown id costs 5 lookups before false is returned.
     */
    override fun containsItem(itemId: Long): Boolean {
        for (i in 0 until items.size) {
            if (getItemId(i) == itemId) {
                return true
            }
        }
        return false
    }

    fun getItem(location: Int): T =
        synchronized(locker) {
            items[location]
        }

    fun getItems(): List<T> =
        synchronized(locker) {
            // Returns a copy, so later edits to the adapter do not show up in it.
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

    fun addAll(collection: Collection<T>) {
        val index = synchronized(locker) {
            items.size.also {
                items.addAll(collection)
            }
        }
        // index is the size before the add, so with 2 items, adding 3 notifies the range starting
        // at 2 with count 3.
        notifyItemRangeInserted(index, collection.size)
    }

    fun addAll(index: Int, collection: Collection<T>) {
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
     * Replaces the whole list and notifies every page; FragmentStateAdapter then uses containsItem
     * to decide which kept fragments still match an item.
     */
    fun reset(collection: Collection<T>) {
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
        // count is read before clearing, so the removed range covers every old position.
        notifyItemRangeRemoved(0, count)
    }
}
