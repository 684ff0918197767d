/*
 * Builds the colored Deloria wordmark and sets heading typography on text views.
 */
package com.evlenor.obdscanner.ui

import android.graphics.Color
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.widget.TextView

/**
 * Cores e tipografia da marca Deloria.
 */
object DeloriaStyle {
    val brand = Color.rgb(231, 128, 123)
    val accent = Color.rgb(117, 220, 201)
    val muted = Color.rgb(151, 160, 168)

    fun wordmark(suffix: String = ""): CharSequence {
        val text = "Deloria.$suffix"
        return SpannableString(text).apply {
            // Indices 5 to 7 cover the "ia" of "Deloria", so those letters take the brand color,
            // and the dot at index 7 gets its own red.
            setSpan(ForegroundColorSpan(brand), 5, 7, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            setSpan(
                ForegroundColorSpan(Color.rgb(198, 53, 53)),
                7,
                8,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            // With " IA" the text is "Deloria. IA", and index 8 is the space, so 9 to 11 colors
            // just "IA".
            if (suffix == " IA") {
                setSpan(ForegroundColorSpan(brand), 9, 11, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
    }

    fun heading(view: TextView) {
        // Headings use the medium sans-serif face with letter spacing reset to zero.
        view.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        view.letterSpacing = 0f
    }
}
