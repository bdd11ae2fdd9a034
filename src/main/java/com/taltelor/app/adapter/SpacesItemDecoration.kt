/*
 * Insets every RecyclerView item by the same space on all four sides. Neighbouring tiles therefore
 * end up two spaces apart, and the outer tiles sit one space from the edge.
 */
package com.taltelor.app.adapter

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.taltelor.app.TaltelorApplication

/**
 * Leaves the same space, 5 dp by default, around every tile of a grid.
 */
class SpacesItemDecoration(private val space: Int = (5 * TaltelorApplication.dpi).toInt()) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.set(space, space, space, space)
    }
}
