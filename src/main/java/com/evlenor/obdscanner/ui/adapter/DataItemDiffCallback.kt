/*
 * Tells a list adapter how rows compare: headers match by title, values by id, contents by full
 * data equality, and a changed rawValue is returned as the update payload.
 */
package com.evlenor.obdscanner.ui.adapter

import androidx.recyclerview.widget.DiffUtil

class DataItemDiffCallback : DiffUtil.ItemCallback<DataItem>() {
    override fun areItemsTheSame(oldItem: DataItem, newItem: DataItem): Boolean {
        return when {
            oldItem is DataItem.Header && newItem is DataItem.Header -> oldItem.title == newItem.title
            oldItem is DataItem.Value && newItem is DataItem.Value -> oldItem.id == newItem.id
            else -> false
        }
    }
    override fun areContentsTheSame(oldItem: DataItem, newItem: DataItem): Boolean = oldItem == newItem
    override fun getChangePayload(oldItem: DataItem, newItem: DataItem): Any? {
        if (oldItem is DataItem.Value && newItem is DataItem.Value && oldItem.id == newItem.id) {
            // Only a changed number becomes a payload; a switch from a number to null also returns
            // null here.
            if (oldItem.rawValue != newItem.rawValue) return newItem.rawValue
        }
        return null
    }
}
