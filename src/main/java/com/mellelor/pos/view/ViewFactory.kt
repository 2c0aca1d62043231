package com.mellelor.pos.view

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat

/** Builds the pieces the custom views are made of. */
object ViewFactory {
    @JvmStatic
    fun loadDrawable(context: Context, id: Int): Drawable? = ContextCompat.getDrawable(context, id)
}
