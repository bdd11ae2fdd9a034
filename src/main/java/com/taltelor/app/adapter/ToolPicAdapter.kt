/*
 * Lists picture thumbnails for PaintActivity's picture tool, each a square one fifth of the screen
 * wide. On bind, the URL is resolved through HttpClient.resource and loaded with Fresco. On a tap,
 * the temp file from StorageUtil is decoded into a bitmap, handed to the activity's paint canvas,
 * and the tool is closed. replaceUrls swaps only the list reference, leaving the notify call to
 * the caller.
 */
package com.taltelor.app.adapter

import android.graphics.BitmapFactory
import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.taltelor.app.TaltelorApplication
import com.taltelor.app.R
import com.taltelor.app.service.HttpClient
import com.taltelor.app.service.StorageUtil
import com.taltelor.app.ui.PaintActivity
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import android.view.View

class ToolPicAdapter(var urls: List<String>, var paintActivity: PaintActivity) : RecyclerView.Adapter<ToolPicAdapter.Holder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.component_tool_picture, parent, false)
        return Holder(paintActivity, view)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val url = urls[position]
        holder.bindTo(url)
    }

    override fun getItemCount(): Int {
        return urls.size
    }

    fun replaceUrls(urls: List<String>) {
        // The reference is stored without copying, and the new list is read on later getItemCount
        // and bind calls.
        this.urls = urls
    }

    /**
     * As an inner class it can also reach the adapter's paintActivity, which onCreateViewHolder
     * also passes in as this holder's own field.
     */
    inner class Holder(private val paintActivity: PaintActivity, itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bindTo(url: String) {
            val path = HttpClient.resource(url)
            itemView.setOnClickListener {
                // The bitmap is decoded when the tap happens, not when the row is bound.
                val bitmap = BitmapFactory.decodeFile(
                        StorageUtil.getTempFileByFresco(path, this@ToolPicAdapter.paintActivity).absolutePath)
                // If paintCanvas is null the bitmap is not added, but the picture tool still
                // closes.
                paintActivity.paintCanvas?.addPicture(bitmap)
                paintActivity.closeToolPicture()
            }
            val simpleDraweeView: SimpleDraweeView = itemView.findViewById(R.id.tool_picture)
            simpleDraweeView.setBackgroundColor(Color.WHITE)
            simpleDraweeView.controller = Fresco.newDraweeControllerBuilder()
                    .setUri(path)
                    .setAutoPlayAnimations(true)
                    .build()
            val lp = simpleDraweeView.layoutParams
            // Integer division; for example, 1080 / 5 gives 216 px for both sides.
            lp.width = TaltelorApplication.screenWidth / 5
            lp.height = TaltelorApplication.screenWidth / 5
            simpleDraweeView.layoutParams = lp
        }
    }
}
