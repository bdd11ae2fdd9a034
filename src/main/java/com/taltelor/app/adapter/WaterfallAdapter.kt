/*
 * Feeds a staggered-grid RecyclerView a list of image entries, each bound through ListHolder, and
 * can turn the last position into a full-width footer once isOver is set. The list is the caller's
 * own mutable list, which addData, setData and clear edit in place.
 */
package com.taltelor.app.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.taltelor.app.R

class WaterfallAdapter(private val activity: Activity, private val images: MutableList<Map<String, Any>>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val footerViewType: Int = -1

    var isOver: Boolean = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // 页脚布局
        return if (viewType == footerViewType) {
            FooterHolder(LayoutInflater.from(parent.context).inflate(R.layout.component_footer, parent, false))
        } else {
            // 图片列表
            ListHolder(
                activity,
                parent.context,
                LayoutInflater.from(parent.context).inflate(R.layout.component_template_list, parent, false)
            )
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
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

    override fun getItemViewType(position: Int): Int {
        // The footer takes the place of the last entry rather than being added after it: with 10
        // entries and isOver true, positions 0 to 8 are images and position 9 is the footer.
        return if (isOver && position == images.size - 1) footerViewType else 1
    }

    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        super.onViewAttachedToWindow(holder)
        val viewType = getItemViewType(holder.layoutPosition)
        if (viewType == footerViewType) {
            val lp = holder.itemView.layoutParams
            if (lp is StaggeredGridLayoutManager.LayoutParams) {
                // Full span makes the footer stretch across every column instead of filling a
                // single cell.
                lp.isFullSpan = true
            }
        }
    }

    /**
     * No notify call is made here, so the caller must tell the adapter that the items changed.
     */
    fun addData(images: List<Map<String, Any>>) {
        this.images.addAll(images)
    }

    fun setData(images: List<Map<String, Any>>) {
        this.images.clear()
        addData(images)
    }

    fun clear() {
        images.clear()
    }
}
