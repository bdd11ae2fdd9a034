/*
 * Shows saved designs as image tiles, each of which can be shared or deleted from a bottom sheet.
 * Every row is a map read for a numeric id and an image path; the holder loads the image through
 * Fresco and sizes the tile once the image dimensions are known. Deletion is confirmed in a dialog
 * and sent to the server, and its outcome is posted as a Message to a main-looper Handler, which
 * shows a toast and, on success, refreshes the list.
 */
package com.taltelor.app.adapter

import android.app.Activity
import android.app.AlertDialog
import android.graphics.drawable.Animatable
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.cocosw.bottomsheet.BottomSheet
import com.taltelor.app.TaltelorApplication
import com.taltelor.app.R
import com.taltelor.app.service.HttpClient
import com.taltelor.app.service.StorageUtil
import com.taltelor.app.ui.view.CustomDialog
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.image.ImageInfo

class DesignAdapter(private val activity: Activity, private var images: MutableList<Map<String, Any>>) : RecyclerView.Adapter<DesignAdapter.ViewHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.component_template_list, parent, false)
        return ViewHolder(activity, itemView, this)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindTo(images[position])
    }

    override fun getItemCount(): Int {
        return images.size
    }

    /**
     * Appends without notifying the adapter; the caller must trigger a refresh.
     */
    fun addData(images: List<Map<String, Any>>) {
        this.images.addAll(images)
    }

    /**
     * Clears and refills the same list, so the adapter keeps its current list instance.
     */
    fun setData(images: List<Map<String, Any>>) {
        this.images.clear()
        this.addData(images)
    }

    class ViewHolder(private val activity: Activity, itemView: View, private val adapter: DesignAdapter) : RecyclerView.ViewHolder(itemView) {
        /**
         * One builder per holder, inflated from the menu resource once and reused for every tap.
         */
        private var bottomSheet: BottomSheet.Builder? = null
        private val handler: Handler
        val imageView: SimpleDraweeView = itemView.findViewById(R.id.image_template)

        init {
            bottomSheet = BottomSheet.Builder(activity).sheet(R.menu.bottom_design_sheet)
            val mainLooper = Looper.getMainLooper()
            // Code 0 shows the toast only, code 1 also refreshes the list, and any other code is
            // ignored. Posting through the main looper keeps the toast and the refresh on the UI
            // thread, whichever thread runs the HTTP callback.
            this.handler = object : Handler(mainLooper) {
                override fun handleMessage(msg: Message) {
                    when (msg.what) {
                        0 -> Toast.makeText(activity, msg.obj as String, Toast.LENGTH_SHORT).show()
                        1 -> {
                            Toast.makeText(activity, msg.obj as String, Toast.LENGTH_SHORT).show()
                            adapter.notifyDataSetChanged()
                        }
                    }
                }
            }
        }

        internal fun bindTo(map: Map<String, Any>) {
            // The id is stored in the map as a Double, so it is converted to Int before use.
            val id = (map["id"] as Double).toInt()
            val url = HttpClient.resource((map["path"] as String))
            val layoutParams = imageView.layoutParams

            // Target tile width is a third of the screen minus 10 dp; for example, 1080 px at dpi
            // 3 gives 360 - 30 = 330 px.
            val imageWidth = (TaltelorApplication.screenWidth.toDouble() / 3 - 10 * TaltelorApplication.dpi).toInt()
            imageView.setAspectRatio(.5f)
            val v = (5 * TaltelorApplication.dpi).toInt()
            imageView.setPadding(v, v, v, v)
            val controller = Fresco.newDraweeControllerBuilder()
                    .setControllerListener(object : BaseControllerListener<ImageInfo?>() {
                        // Size is set only after the final image arrives; if imageInfo is null,
                        // the tile keeps the layout params it already had.
                        override fun onFinalImageSet(id: String?, imageInfo: ImageInfo?, animatable: Animatable?) {
                            if (imageInfo == null) {
                                return
                            }
                            val height = imageInfo.getHeight()
                            val width = imageInfo.getWidth()
                            layoutParams.width = imageWidth
                            // Integer math keeps the image's aspect ratio: a 300x400 image gives
                            // 330 * 400 / 300 = 440 px high.
                            layoutParams.height = imageWidth * height / width
                            imageView.setLayoutParams(layoutParams)
                        }
                    })
                    .setUri(url)
                    .setAutoPlayAnimations(true)
                    .build()
            imageView.setController(controller)
            imageView.setOnClickListener {
                // Each tap installs a fresh listener on the shared builder so that it acts on this
                // binding's url and id.
                bottomSheet?.listener { _, which ->
                    if (which == R.id.design_share_button) {
                        share(url)
                    } else if (which == R.id.design_delete_button) {
                        delete(id)
                    }
                }?.show()
            }
        }

        private fun share(url: String) {
            StorageUtil.share(activity, StorageUtil.getTempFileByFresco(url, activity))
        }

        private fun delete(id: Int) {
            CustomDialog.normal(activity, "提示", "确定删除该表情包吗？", { dialog: AlertDialog ->
                HttpClient.delete("/graffiti/$id") { response ->
                    val message = Message()
                    // On success the adapter's list is replaced by a filtered copy without this
                    // id; because the copy is a new list, later addData and setData calls act on
                    // it rather than on the list passed to the constructor.
                    if (response.success) {
                        message.what = 1
                        message.obj = "删除成功"
                        adapter.images = adapter.images.filter { map ->
                            (map["id"] as Double).toInt() != id
                        }.toMutableList()
                    } else {
                        message.what = 0
                        message.obj = "删除失败，请稍后再试"
                    }
                    handler.sendMessage(message)
                }
                // The dialog closes right after the request starts, without waiting for the
                // response.
                dialog.dismiss()
            }, { dialog: AlertDialog -> dialog.dismiss() })
        }
    }
}
