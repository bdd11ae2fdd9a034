/*
 * Feeds a staggered grid whose first cell is a search header and whose remaining cells are
 * template images; tapping a template opens PaintActivity for it. Position 0 is always view type
 * 0, so addData inserts an empty map to fill that slot and keeps only entries whose dynamic flag
 * is true. Tile heights come from the width and height stored in each map, so cells get their size
 * before the image loads.
 */
package com.taltelor.app.adapter

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import com.taltelor.app.TaltelorApplication
import com.taltelor.app.R
import com.taltelor.app.service.HttpClient
import com.taltelor.app.ui.PaintActivity
import com.taltelor.app.ui.SearchActivity
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView

class DiyAdapter(private val activity: FragmentActivity, private val images: ArrayList<HashMap<String, Any>>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder
        if (viewType == 0) {
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.component_diy_header, parent, false)
            holder = ViewHolderHeader(activity, itemView)
        } else {
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.component_template_list, parent, false)
            holder = ViewHolder(itemView)
        }
        return holder
    }

    /**
     * In a StaggeredGridLayoutManager the header would otherwise take up a single column;
     * isFullSpan stretches it across all columns.
     */
    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        super.onViewAttachedToWindow(holder)
        if (getItemViewType(holder.layoutPosition) == 0) {
            val layoutParams = holder.itemView.layoutParams
            if (layoutParams != null && layoutParams is StaggeredGridLayoutManager.LayoutParams) {
                layoutParams.isFullSpan = true
            }
        }
    }

    /**
     * The empty map at index 0 is never read, since the header holder only wires its click
     * listener.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ViewHolder) {
            val map = images[position]
            holder.bindTo(position, map)
        } else {
            (holder as ViewHolderHeader).init()
        }
    }

    override fun getItemCount(): Int {
        return images.size
    }

    fun addData(images: ArrayList<HashMap<String, Any>>) {
        // Each call adds one empty map ahead of the batch to stand in for the header row; setData
        // clears first, so afterwards the placeholder sits at index 0. Every entry must hold a
        // Boolean under dynamic for the cast to succeed.
        this.images.add(HashMap())
        this.images.addAll(images.filter { map -> map["dynamic"] as Boolean })
    }

    fun setData(images: ArrayList<HashMap<String, Any>>) {
        this.images.clear()
        this.addData(images)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val imageView: SimpleDraweeView = itemView.findViewById(R.id.image_template)

        internal fun bindTo(position: Int, map: HashMap<String, Any>) {
            val url = HttpClient.resource(map["image"] as String)
            val controller = Fresco.newDraweeControllerBuilder()
                    .setUri(url)
                    .setAutoPlayAnimations(true)
                    .build()
            imageView.setController(controller)

            imageView.setAspectRatio(.5f)
            val v = (5 * TaltelorApplication.dpi).toInt()
            imageView.setPadding(v, v, v, v)

            imageView.setOnClickListener {
                val intent = Intent()
                // PaintActivity receives the template id as an Int, template set to true, and the
                // resolved image url.
                intent.putExtra("id", (map["id"] as Double).toInt())
                intent.putExtra("template", true)
                intent.putExtra("url", url)
                intent.setClass(imageView.context, PaintActivity::class.java)
                imageView.context.startActivity(intent)
            }

            val layoutParams = imageView.layoutParams
            // Each tile is half the screen minus 20 dp; for example, 1080 px at dpi 3 gives 540 -
            // 60 = 480 px, and a 300x600 template then gets 480 / 300 * 600 = 960 px of height.
            val width = (TaltelorApplication.screenWidth.toDouble() / 2 - 20 * TaltelorApplication.dpi).toInt()
            layoutParams.width = width
            layoutParams.height = (width / (map["width"] as Double) * (map["height"] as Double)).toInt()
            imageView.setLayoutParams(layoutParams)
        }
    }

    class ViewHolderHeader(private val activity: FragmentActivity, itemView: View) : RecyclerView.ViewHolder(itemView) {

        internal fun init() {
            itemView.findViewById<View>(R.id.layout_diy_search).setOnClickListener {
                val intent = Intent()
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                intent.setClass(activity, SearchActivity::class.java)
                activity.startActivity(intent)
            }
        }
    }

    /**
     * Only position 0 is the header; every other position is a template tile.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position == 0) {
            0
        } else 1
    }
}
