/*
 * Lists posts as tiles built from untyped maps. addData appends items whose hashId has not been
 * seen, and setData clears both lists before doing the same. Neither calls a notify method, so the
 * RecyclerView learns of changes only through the caller. Each row is a BBSHolder whose bindTo
 * loads the cover, sizes a square tile and shows either author details or a status line, depending
 * on type. A click opens the article detail page through the host object, which is handled only
 * when it is a WebFragment or MyBbsActivity.
 */
package com.taltelor.app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.taltelor.app.TaltelorApplication
import com.taltelor.app.R
import com.taltelor.app.service.HttpClient
import com.taltelor.app.ui.fragment.WebFragment
import com.taltelor.app.ui.user.MyBbsActivity
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView

class BBSAdapter(val activity: Any, val type: String?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

  /**
   * Refreshed from the parent each time a holder is created.
   */
  private var context: Context? = null
  private val images = mutableListOf<MutableMap<String, Any>>()
  /**
   * Holds the hashIds already added, so a repeated item is dropped across calls.
   */
  private val ids = mutableSetOf<String>()

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
    context = parent.context
    val view = LayoutInflater.from(parent.context).inflate(R.layout.component_bbs_item, parent, false)
    return BBSHolder(activity, context, view, type)
  }

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    if (holder is BBSHolder) {
      val image = images[position]
      holder.bindTo(image)
    }
  }

  override fun getItemCount(): Int {
    return images.size
  }

  /**
   * Every map must carry a String hashId or the cast throws. Within one batch the first occurrence
   * wins: with A already present, a batch of A, B, A adds only B.
   */
  fun addData(images: ArrayList<Map<String, Any>>) {
    images.forEach {
      if (!ids.contains(it["hashId"] as String)) {
        ids.add(it["hashId"] as String)
        this.images.add(it as MutableMap<String, Any>)
      }
    }
  }

  fun setData(images: ArrayList<Map<String, Any>>) {
    this.images.clear()
    this.ids.clear()
    this.addData(images)
  }

  override fun getItemViewType(position: Int): Int {
    return 0
  }

  class BBSHolder(val fragment: Any, val context: Context?, itemView: View, val type: String?) : RecyclerView.ViewHolder(itemView) {

    /**
     * The map must hold a cover map with a String path. ARTICLE items load it through
     * HttpClient.resource and others through HttpClient.image.
     */
    internal fun bindTo(map: Map<String, Any>) {
      val photoView = itemView.findViewById<SimpleDraweeView>(R.id.bbs_item_image)
      val cover = map["cover"] as Map<*, *>
      val resource = if ("ARTICLE" == map["type"]) HttpClient.resource(cover["path"] as String) else HttpClient.image(cover["path"] as String)
      val controller = Fresco.newDraweeControllerBuilder().setUri(resource).setAutoPlayAnimations(true).build()
      photoView.controller = controller
      val layoutParams = photoView.layoutParams;
      // The tile is half the screen minus 30 dp. With screenWidth 1080 and dpi 3.0 that is 540 -
      // 90 = 450 px, and the height matches for a square.
      layoutParams.width = (TaltelorApplication.screenWidth / 2.0 - 30 * TaltelorApplication.dpi).toInt()
      layoutParams.height = layoutParams.width
      photoView.layoutParams = layoutParams
      photoView.setOnClickListener {
        // The detail URL differs by host: MyBbsActivity also gets a type query parameter, empty
        // when type is null.
        if (this.fragment is WebFragment) {
          this.fragment.goto_("https://www.articles.example/app/article/${map["hashId"]}/detail.html")
        }
        if (this.fragment is MyBbsActivity) {
          this.fragment.goto("https://www.articles.example/app/article/${map["hashId"]}/detail.html?type=" + (type ?: ""))
        }
      }
      // Lists of type draft or publish show status and date. Any other type, null included, shows
      // author, likes and avatar.
      if ("draft" != type && "publish" != type) {
        itemView.findViewById<View>(R.id.bbs_item_user).visibility = View.VISIBLE
        itemView.findViewById<View>(R.id.bbs_item_status).visibility = View.GONE

        val userName = itemView.findViewById<TextView>(R.id.bbs_item_user_name)
        val thumbUp = itemView.findViewById<TextView>(R.id.bbs_item_thump)
        val userHead = itemView.findViewById<SimpleDraweeView>(R.id.bbs_item_head)

        val user = map["user"] as Map<*, *>
        userName.text = user["nickname"] as String
        // JSON numbers in an untyped map arrive as Double, so 12.0 is shown as 12.
        thumbUp.text = (map["thumbUp"] as Double).toInt().toString()
        // With no header the avatar view is left as it was.
        if (user["header"] != null) {
          val decodeUserHead = HttpClient.resource(user["header"] as String)
          val headController = Fresco.newDraweeControllerBuilder().setUri(decodeUserHead).setAutoPlayAnimations(false).build()
          userHead.controller = headController
        }
      } else {
        itemView.findViewById<View>(R.id.bbs_item_user).visibility = View.GONE
        itemView.findViewById<View>(R.id.bbs_item_status).visibility = View.VISIBLE

        itemView.findViewById<TextView>(R.id.bbs_item_status_text).text = map["statusCn"] as String
        // Keeps the text before the first space, so a date-time value shows only its date part.
        itemView.findViewById<TextView>(R.id.bbs_item_status_date).text = (map["createDate"] as String).split(" ")[0]
      }
      val title = itemView.findViewById<TextView>(R.id.bbs_item_title)
      title.text = map["title"] as String
      val layoutParams1 = title.layoutParams
      // The title is made as wide as the image tile above it.
      layoutParams1.width = layoutParams.width
      title.layoutParams = layoutParams1
    }
  }
}
