/*
 * Binds one image card from a map of fields. It loads the image with Fresco, sizes the view to
 * about a third of the screen width while keeping the source's proportions, and sets up touch
 * handlers. A tap opens PreviewActivity with the id, URL, size and collection flag. A long press
 * shares the temp file that StorageUtil builds from Fresco for that URL. Both actions use the
 * context given to the constructor, and they throw if it is null.
 */
package com.taltelor.app.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.cocosw.bottomsheet.BottomSheet
import com.taltelor.app.TaltelorApplication
import com.taltelor.app.R
import com.taltelor.app.service.HttpClient
import com.taltelor.app.service.StorageUtil
import com.taltelor.app.ui.PreviewActivity
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView

class ListHolder(activity: Activity, val context: Context?, itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val imageView: SimpleDraweeView = itemView.findViewById(R.id.image_template)
    private var bottomSheet: BottomSheet.Builder? = BottomSheet.Builder(activity).sheet(R.menu.bottom_sheet)

    internal fun bindTo(map: Map<String, Any>) {
        // An empty map returns before anything is set, so a recycled holder keeps its previous
        // image and listeners.
        if (map.isEmpty()) return
        // 获取元素
        val id = (map["id"] as Double).toInt()
        // A missing collection key defaults to false, whereas id, width and height must be
        // Doubles, and a missing or differently typed value throws on the cast.
        val collection = if (map["collection"] == null) false else map["collection"] as Boolean
        val width = (map["width"] as Double).toInt()
        val height = (map["height"] as Double).toInt()
        val url = HttpClient.image(map["path"] as String)
        // 设置图片
        imageView.controller = Fresco.newDraweeControllerBuilder()
                .setUri(url)
                .setAutoPlayAnimations(true)
                .build()
        imageView.aspectRatio = 0.5f
        // 5 dp converted to pixels with the app-wide density factor; for example, 5 * 3.0 gives 15
        // px on each side.
        val padding = (5 * TaltelorApplication.dpi).toInt()
        imageView.setPadding(padding, padding, padding, padding)
        // url!! throws when the card is tapped if HttpClient.image returned null.
        imageView.setOnClickListener { preview(id, url!!, width, height, collection) }
        imageView.setOnLongClickListener {
            // Returning true consumes the long press, so the release does not also open the preview.
            share(url!!)
            true
        }
        // 设置大小
        val lp = imageView.layoutParams
        // A third of the screen minus 10 dp; for example, screenWidth 1080 and dpi 3.0 give 360 -
        // 30 = 330 px.
        lp.width = (TaltelorApplication.screenWidth / 3.0 - 10 * TaltelorApplication.dpi).toInt()
        // The height follows the source ratio from the raw Double fields, so a 600x900 image at
        // width 330 gets 330 / 600 * 900 = 495 px.
        lp.height = (lp.width.toDouble() / (map["width"] as Double) * (map["height"] as Double)).toInt()
        imageView.layoutParams = lp
    }

    private fun preview(id: Int, url: String, width: Int, height: Int, collection: Boolean) {
        val intent = Intent()
        intent.putExtra("id", id)
        intent.putExtra("url", url)
        intent.putExtra("collection", collection)
        intent.putExtra("width", width)
        intent.putExtra("height", height)
        // context!! throws if the holder was created with a null context.
        intent.setClass(context!!, PreviewActivity::class.java)
        context!!.startActivity(intent)
    }

    private fun share(url: String) {
        StorageUtil.share(context!!, StorageUtil.getTempFileByFresco(url, context))
    }
}
