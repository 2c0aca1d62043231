package util

import android.content.Context
import android.util.TypedValue

/** The size in pixels of dp density-independent pixels on this context's display. */
fun dpToPx(dp: Int, context: Context): Int =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), context.resources.displayMetrics).toInt()
