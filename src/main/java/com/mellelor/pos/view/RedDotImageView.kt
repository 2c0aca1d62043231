package com.mellelor.pos.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.widget.ImageView

/**
 * The icon of a minified ExpandableSearchView. A red dot in its top end corner tells that the
 * collapsed field still holds search text.
 */
class RedDotImageView(context: Context) : ImageView(context) {

    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.RED }
    private var showRedDot = false

    fun setShowRedDot(show: Boolean) {
        if (showRedDot != show) {
            showRedDot = show
            invalidate()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (showRedDot) {
            val radius = width / 8f
            canvas.drawCircle(width - radius, radius, radius, dotPaint)
        }
    }
}
