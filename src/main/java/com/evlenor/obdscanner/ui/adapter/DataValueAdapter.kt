/*
 * Renders header and value rows, animating a value row's number from its last shown reading to the
 * new one. previousValues is keyed by item id and held by the adapter rather than the holder, so
 * the last reading survives recycling and rows moving between holders. Each bind reads that map,
 * then either starts a 200 ms animator or writes formatted text, and stores the new reading.
 * onViewRecycled and clearCache stop running animators.
 */
package com.evlenor.obdscanner.ui.adapter

import android.animation.ValueAnimator
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.evlenor.obdscanner.R
import com.evlenor.obdscanner.databinding.ItemDataHeaderBinding
import com.evlenor.obdscanner.databinding.ItemDataValueBinding

class DataValueAdapter : ListAdapter<DataItem, RecyclerView.ViewHolder>(DataItemDiffCallback()) {

    /**
     * Animators keyed by item id so clearCache can cancel them; entries are overwritten on each
     * animation and removed only by clearCache.
     */
    private val animators = mutableMapOf<String, ValueAnimator>()
    private val previousValues = mutableMapOf<String, Float>()

    override fun getItemViewType(position: Int): Int {
        return when (getItem(position)) {
            is DataItem.Header -> DataItem.TYPE_HEADER
            is DataItem.Value -> DataItem.TYPE_VALUE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)

        return if (viewType == DataItem.TYPE_HEADER) {
            val binding = ItemDataHeaderBinding.inflate(inflater, parent, false)
            HeaderViewHolder(binding)
        } else {
            val binding = ItemDataValueBinding.inflate(inflater, parent, false)
            ValueViewHolder(binding)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val item = getItem(position)) {
            is DataItem.Header -> (holder as HeaderViewHolder).bind(item)
            is DataItem.Value -> (holder as ValueViewHolder).bind(item)
        }
    }

    /**
     * Stops the animation before the holder is reused, so its update listener does not keep
     * writing into a view that now shows another row.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        if (holder is ValueViewHolder) {
            holder.cancelAnimation()
        }
    }

    inner class HeaderViewHolder(private val binding: ItemDataHeaderBinding) :
        RecyclerView.ViewHolder(binding.root) {
        fun bind(item: DataItem.Header) {
            binding.tvHeader.text = item.title
        }
    }

    inner class ValueViewHolder(private val binding: ItemDataValueBinding) :
        RecyclerView.ViewHolder(binding.root) {

        private var currentAnimator: ValueAnimator? = null
        private var currentItemId: String? = null

        fun bind(item: DataItem.Value) {
            binding.tvLabel.text = item.label
            currentItemId = item.id

            item.rawValue?.let { newValue ->
                val oldValue = previousValues[item.id]

                // Animates only when a previous reading exists and differs; the first reading, or
                // an unchanged one, is written at once.
                if (oldValue != null && oldValue != newValue) {
                    // These units show as whole numbers, e.g. 2450.7 with "rpm" shows "2450 rpm",
                    // since toInt truncates.
                    val isInt = listOf("rpm", "km/h", "°C", "kPa").contains(item.unit)
                    animateValue(oldValue, newValue, item.unit, isInt)
                } else {
                    val isInt = listOf("rpm", "km/h", "°C", "kPa").contains(item.unit)
                    binding.tvValue.text = formatValue(newValue, item.unit, isInt)
                }

                // Stored right after the animation starts, so the next bind animates from this
                // target even if the current animation is cut short.
                previousValues[item.id] = newValue
            } ?: run {
                // Without rawValue the ready-made value string is shown and the stored reading
                // dropped, so a later number is written directly instead of animated.
                cancelAnimation()
                previousValues.remove(item.id)
                binding.tvValue.text = item.value
            }

            // Color is set on every bind because a recycled view keeps the previous row's color.
            if (item.isHighlighted) {
                binding.tvValue.setTextColor(binding.root.context.getColor(R.color.dark_accent))
            } else {
                binding.tvValue.setTextColor(binding.root.context.getColor(R.color.dark_text_primary))
            }
        }

        private fun animateValue(from: Float, to: Float, unit: String, isInteger: Boolean) {
            // Cancels this holder's running animation so two animators never write the same
            // TextView.
            cancelAnimation()

            val animator = ValueAnimator.ofFloat(from, to).apply {
                duration = 200
                interpolator = DecelerateInterpolator()
                addUpdateListener { animation ->
                    val animatedValue = animation.animatedValue as Float
                    binding.tvValue.text = formatValue(animatedValue, unit, isInteger)
                }
                start()
            }

            currentAnimator = animator
            // currentItemId was set in bind before this call, so the animator is filed under the
            // row now shown.
            currentItemId?.let { animators[it] = animator }
        }

        private fun formatValue(value: Float, unit: String, isInteger: Boolean): String {
            if (isInteger) {
                return "${value.toInt()} $unit".trim()
            } else {
                // Whole values print without decimals: 12.0 with unit "V" gives "12 V", 12.345
                // gives "12.35 V" using the default locale; trim drops the space when unit is
                // empty.
                val formatted = if (value == value.toLong().toFloat()) {
                    value.toLong().toString()
                } else {
                    "%.2f".format(value)
                }
                return "$formatted $unit".trim()
            }
        }

        /**
         * Clears only this holder's reference; the animator's entry in animators stays until
         * clearCache.
         */
        fun cancelAnimation() {
            currentAnimator?.cancel()
            currentAnimator = null
        }
    }

    /**
     * Cancels every tracked animator and forgets all readings, so each row's next bind shows its
     * value without animating.
     */
    fun clearCache() {
        animators.values.forEach { it.cancel() }
        animators.clear()
        previousValues.clear()
    }
}
