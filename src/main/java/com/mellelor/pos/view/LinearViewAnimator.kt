/*
 * Animates one ExpandableSearchView in a horizontal LinearLayout so it fills the free space while
 * its ExpandableSearchView siblings shrink to their collapsed widths. The target width is computed
 * once before the animation starts. The siblings' starting widths go into a weak map, so the map
 * does not keep the views alive. Each frame reads a progress from 0 to 1 and interpolates every
 * width and background alpha from it. When the animation ends, shrunk siblings are reset and
 * unfocused, and the expanded view's search text takes focus.
 */
package com.mellelor.pos.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.util.Log
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.LinearLayout
import java.util.WeakHashMap

private val shrinkStartWidths = WeakHashMap<ExpandableSearchView<*>, Int>()

fun animateExpandView(layout: LinearLayout, expandingView: ExpandableSearchView<*>) =
    animateExpandViewShrinkOthers(layout, expandingView)

fun animateExpandViewShrinkOthers(layout: LinearLayout, expandingView: ExpandableSearchView<*>, duration: Long = 300) {
    val totalWidth = layout.width

    val expandingStartWidth = expandingView.width
    var totalShrinkingViewsWidth = 0
    val shrinkingViews = mutableListOf<ExpandableSearchView<*>>()
    for (i in 0 until layout.childCount) {
        val child = layout.getChildAt(i)
        if (child != expandingView) {
            if (child is ExpandableSearchView<*>) {
                shrinkingViews.add(child)
                shrinkStartWidths[child] = child.width
            }
            // Other search views count at their collapsed width, and any other child at its
            // current width.
            totalShrinkingViewsWidth += if (child is ExpandableSearchView<*>) {
                child.collapsedDesiredWidth
            } else {
                child.width
            }
        }
    }
    // Example: a 1000 px layout with two search views collapsing to 100, an 80 px button and 16 px
    // padding on each side gives 1000 - 280 - 32 = 688.
    val expandingEndWidth = totalWidth - totalShrinkingViewsWidth - layout.paddingEnd - layout.paddingStart
    Log.d(
        "LinearViewAnimator", "animateExpandViewShrinkOthers: expandView: ${expandingView.javaClass.simpleName}" +
                " expandingEndWidth = $expandingEndWidth \n" +
                " totalWidth = $totalWidth \n" +
                " totalShrinkingViewsWidth = $totalShrinkingViewsWidth \n" +
                " paddingEnd = ${layout.paddingEnd} \n" +
                " paddingStart = ${layout.paddingStart} \n" +
                " expandingStartWidth = $expandingStartWidth"
    )

    ValueAnimator.ofFloat(0f, 1f).apply {
        this.duration = duration
        interpolator = AccelerateDecelerateInterpolator()
        addUpdateListener { animator ->
            updateExpandAnimationFrame(expandingView, expandingStartWidth, expandingEndWidth, shrinkingViews, this, animator)
        }
    }.start()
}

private fun updateExpandAnimationFrame(
    expandingView: ExpandableSearchView<*>, expandingStartWidth: Int,
    expandingEndWidth: Int, shrinkingViews: MutableList<ExpandableSearchView<*>>,
    animator: ValueAnimator, updatedAnimator: ValueAnimator
) {
    // Widths change linearly with progress, and the interpolator has already shaped progress over
    // time.
    val progress = updatedAnimator.animatedValue as Float
    expandingView.layoutParams.width =
        (expandingStartWidth + (expandingEndWidth - expandingStartWidth) * progress).toInt()
    expandingView.background.alpha = (progress * 255).toInt()
    expandingView.requestLayout()
    shrinkingViews.forEach { shrinkingView ->
        val startWidth = shrinkStartWidths[shrinkingView] ?: shrinkingView.width
        val endWidth = shrinkingView.collapsedDesiredWidth
        // A sibling already at its collapsed width is not resized, faded or reset.
        if (startWidth != endWidth) {
            shrinkingView.layoutParams.width =
                (startWidth + (endWidth - startWidth) * progress).toInt()
            shrinkingView.background.alpha =
                ((1 - progress) * 255).toInt()
            animator.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    shrinkingView.resetState()
                    shrinkingView.clearFocus()
                    shrinkingView.background.alpha = 0
                    super.onAnimationEnd(animation)
                }
            })
        }
    }
    animator.addListener(object : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
            expandingView.searchTextView.requestFocus()
            super.onAnimationEnd(animation)
        }
    })
}
