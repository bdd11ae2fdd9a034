/*
 * Manages files under the external cache's images folder. getTempFile clears the folder and names
 * a new file there, and getTempFileByFresco copies an image out of Fresco's disk cache into such a
 * file. share hands a file to other apps through a FileProvider URI and a chooser. Because every
 * temp request empties the folder, a caller must finish with one temp file before asking for the
 * next.
 */
package com.taltelor.app.service

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import com.facebook.binaryresource.FileBinaryResource
import com.facebook.cache.common.SimpleCacheKey
import com.facebook.drawee.backends.pipeline.Fresco
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import org.apache.commons.io.IOUtils

object StorageUtil {

    const val USER_INFO = "userInfo"

    /**
     * Each call deletes every file already in the images folder, so an earlier temp file is gone
     * once a new one is requested.
     */
    fun getTempFile(context: Context, suffix: String = ".temp"): File {
        val cacheDir = File(context.externalCacheDir, "images")
        if (!cacheDir.exists()) {
            cacheDir.mkdir()
        }
        val files = cacheDir.listFiles()
        if (null != files && files.isNotEmpty()) {
            for (file in files) {
                file.delete()
            }
        }
        // The name is the current milliseconds plus the suffix, so ".apk" gives <millis>.apk.
        return File(cacheDir, "${System.currentTimeMillis()}$suffix")
    }

    fun getTempFileByFresco(url: String, context: Context): File {
        // The image must already be in Fresco's main disk cache under this url key, or the cast
        // throws.
        val fileResource = Fresco.getImagePipelineFactory().mainFileCache.getResource(SimpleCacheKey(url)) as FileBinaryResource
        val tempFile = getTempFile(context)
        FileInputStream(fileResource.getFile()).use { input -> FileOutputStream(tempFile).use { IOUtils.copy(input, it) } }
        return tempFile
    }

    fun share(context: Context, file: File) {
        // The authority must match a declared FileProvider, and the file must lie in a path it
        // exposes.
        val uri = FileProvider.getUriForFile(context, "com.taltelor.app.fileprovider", file)
        val intent = Intent(Intent.ACTION_SEND)
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        intent.type = "image/*"
        context.startActivity(Intent.createChooser(intent, "分享到"))
    }
}
