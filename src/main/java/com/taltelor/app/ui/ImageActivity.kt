/*
 * Shows one image from a URL in the launching intent through Fresco, sizing the view from the
 * intent's width and height extras scaled by TaltelorApplication.dpi and fitted to the screen,
 * while the share action reuses the same url.
 */
package com.taltelor.app.ui

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.taltelor.app.TaltelorApplication
import com.taltelor.app.R
import com.taltelor.app.service.StorageUtil
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView

class ImageActivity : AppCompatActivity() {
    private var url: String? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image)
        // Stored in a field so that clickShare can share the same image.
        url = intent.getStringExtra("url") ?: ""
        // Missing size extras default to 100 each before scaling.
        val width = intent.getIntExtra("width", 100)
        val height = intent.getIntExtra("height", 100)
        val imageView = findViewById<SimpleDraweeView>(R.id.image_view)
        //将网址里面的图片链接加载到imageView
        val controller = Fresco.newDraweeControllerBuilder().setUri(url)
            .setAutoPlayAnimations(true) //设置是否自动播放
            .build()
        imageView.controller = controller
        imageView.aspectRatio = 0.5f;
        val layoutParams = imageView.layoutParams
        val trueWidth = (width * TaltelorApplication.dpi).toInt()
        val trueHeight = (height * TaltelorApplication.dpi).toInt()
        // The width limit is checked first. For example, trueWidth 1200, trueHeight 600 and
        // screenWidth 1080 give width 1020 and height 1020/1200*600 = 510, which keeps the aspect
        // ratio.
        if (trueWidth>= TaltelorApplication.screenWidth-60){
            layoutParams.width = TaltelorApplication.screenWidth - 60
            // The 60.0f forces float division, because integer division would collapse the ratio
            // to 0 or 1.
            layoutParams.height = ((TaltelorApplication.screenWidth - 60.0f)/trueWidth*trueHeight).toInt()
        }else if (trueHeight>= TaltelorApplication.screenHeight-200){
            layoutParams.height = TaltelorApplication.screenHeight - 200
            layoutParams.width = ((TaltelorApplication.screenHeight - 200.0f)/trueHeight*trueWidth).toInt()
        }else{
            layoutParams.width = trueWidth
            layoutParams.height = trueHeight
        }
        imageView.layoutParams = layoutParams
    }

    fun clickBack(view: View) {
        finish()
    }

    fun clickShare(view: View) {
        url?.let { StorageUtil.share(this, StorageUtil.getTempFileByFresco(it, this)) }
    }
}
