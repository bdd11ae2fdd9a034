/*
 * Feeds a staggered-grid RecyclerView: position 0 is a header, the other positions are image
 * cards, and once isOver is set the last position becomes a footer. getItemViewType chooses the
 * type, onCreateViewHolder inflates the matching holder, and onBindViewHolder dispatches on the
 * holder's class. onViewAttachedToWindow stretches the header and footer across all columns. The
 * images list passed in is the same object that addData and setData change in place, and neither
 * method notifies the adapter.
 */
package com.taltelor.app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.taltelor.app.R
import com.taltelor.app.ui.fragment.HomeFragment

class HomeAdapter(private val fragment: HomeFragment, private val images: ArrayList<HashMap<String, Any>>) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * When true, the last index is shown as the footer, so the map at that index is counted by
     * getItemCount but never bound.
     */
    var isOver = false
    /**
     * Overwritten from the parent on every onCreateViewHolder call and passed into each
     * ListHolder.
     */
    var context: Context? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        context = parent.context
        return when (viewType) {
            0 -> {
                val itemView = LayoutInflater.from(parent.context).inflate(R.layout.component_home_header, parent, false)
                ViewHolderHeader(fragment, itemView)
            }
            1 -> {
                val itemView = LayoutInflater.from(parent.context).inflate(R.layout.component_template_list, parent, false)
                ListHolder(fragment.requireActivity(), context, itemView)
            }
            else -> {
                val itemView = LayoutInflater.from(parent.context).inflate(R.layout.component_footer, parent, false)
                FooterHolder(itemView)
            }
        }
    }

    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        super.onViewAttachedToWindow(holder)
        val viewType = this.getItemViewType(holder.layoutPosition)
        // Only the header (0) and the footer (-1) span every column; image cards keep their
        // single-column layout params.
        if (viewType == -1 || viewType == 0) {
            val lp = holder.itemView.layoutParams
            if (lp != null && lp is StaggeredGridLayoutManager.LayoutParams) {
                lp.isFullSpan = true
            }
        }
    }

    /**
     * Example: with 10 entries and isOver true, position 0 is the header, 1..8 are images and 9 is
     * the footer (-1); with isOver false, position 9 is an image.
     */
    override fun getItemViewType(position: Int): Int {
        return when (position) {
            0 -> 0 // 头布局
            else -> if (isOver && position == images.size - 1) -1 else 1 // 脚布局
        }
    }

    /**
     * The map at index 0 is never read, because the header holder takes no data.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ViewHolderHeader) {
            holder.init()
        }
        if (holder is ListHolder) {
            val image = images[position]
            holder.bindTo(image)
        }
        if (holder is FooterHolder) {
            holder.bindTo()
        }
    }

    override fun getItemCount(): Int {
        return images.size
    }

    /**
     * No notify call is made here, so the caller has to notify the adapter before the RecyclerView
     * shows the new rows.
     */
    fun addData(images: ArrayList<HashMap<String, Any>>) {
        this.images.addAll(images)
    }

    fun setData(images: ArrayList<HashMap<String, Any>>) {
        this.images.clear()
        addData(images)
    }
}
