/*
 * Stand-in replacement for the Spanner library (not served by any registry this project reaches):
 * the members the video-visit library calls, over Android's SpannableStringBuilder.
 */
package lt.neworld.spanner

import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan

/** Makes a new span object for each piece of text it is applied to. */
fun interface SpanBuilder {
    fun build(): Any
}

object Spans {
    fun bold() = SpanBuilder { StyleSpan(Typeface.BOLD) }
}

/** A SpannableStringBuilder whose appends can carry spans and chain. */
class Spanner(text: CharSequence = "") : SpannableStringBuilder(text) {
    override fun append(text: CharSequence?): Spanner {
        super.append(text)
        return this
    }

    fun append(text: CharSequence, vararg spans: SpanBuilder): Spanner {
        val start = length
        super.append(text)
        spans.forEach { setSpan(it.build(), start, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
        return this
    }
}
