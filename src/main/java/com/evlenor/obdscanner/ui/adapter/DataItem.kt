/*
 * Models the two kinds of list row: section headers and labelled values, where an optional
 * rawValue carries the number behind the text.
 */
package com.evlenor.obdscanner.ui.adapter

sealed class DataItem {
    companion object {
        const val TYPE_HEADER = 0
        const val TYPE_VALUE = 1
    }

    data class Header(val title: String) : DataItem()
    data class Value(
        val id: String,
        val label: String,
        val value: String,
        val rawValue: Float? = null,
        val unit: String = "",
        val isHighlighted: Boolean = false
    ) : DataItem()
}
