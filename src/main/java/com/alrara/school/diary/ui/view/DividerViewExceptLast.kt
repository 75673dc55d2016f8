package com.alrara.school.diary.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Draws the drawable, at its intrinsic height and the list's width, below every item but the last.
 */
class DividerViewExceptLast(val drawable: Drawable, context: Context) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Space is reserved under every item except the last. onDraw skips the same item, so
        // offsets and drawing stay in step.
        if (parent.getChildAdapterPosition(view) != state.itemCount - 1) outRect.bottom = drawable.intrinsicHeight
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            if (parent.getChildAdapterPosition(child) == state.itemCount - 1) continue
            // The divider starts below the child's bottom margin and fills the offset reserved in
            // getItemOffsets.
            val top = child.bottom + (child.layoutParams as RecyclerView.LayoutParams).bottomMargin
            drawable.setBounds(parent.paddingLeft, top, parent.width - parent.paddingRight, top + drawable.intrinsicHeight)
            drawable.draw(c)
        }
    }
}
