/*
 * Sets up process-wide state when the application starts. It stores the application context in the
 * companion object, installs CrashLog as the default handler, records screen metrics and
 * configures Fresco to fetch over OkHttp. The companion also holds the signed-in user. That user
 * is kept as a JSON string under key userInfo in the storage table, parsed into a User on first
 * read and cached in cachedUser. refreshToken trades the current token for a new stored value.
 * Every database-backed companion call needs onCreate to have run first.
 */
package com.taltelor.app

import android.app.Application
import android.content.ContentValues
import android.content.Context
import com.taltelor.app.model.User
import com.taltelor.app.service.DBUtil
import com.taltelor.app.service.GsonDateUtil
import com.taltelor.app.service.HttpClient
import com.taltelor.app.service.ImageNetworkFetcher
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.backends.okhttp3.OkHttpImagePipelineConfigFactory
import com.facebook.imagepipeline.core.MemoryChunkType
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.util.Date
import java.util.function.Consumer
import okhttp3.OkHttpClient

class TaltelorApplication : Application() {

  companion object {
    // 微信ID
    val WXAppID: String = "YOUR_WX_APP_ID"

    /**
     * Set only in onCreate. Before that, taltelor() throws, and setUserInfo and getUserInfo do
     * nothing or return an empty string.
     */
    private var context: Context? = null

    /**
     * These defaults of 1 hold until onCreate fills them from the display metrics.
     */
    var screenWidth: Int = 1
    var screenHeight: Int = 1
    var dpi: Float = 1F
    var ad: Boolean = true

    fun taltelor(): Context {
      return context!!
    }

    fun version(): String {
      val pm = taltelor().packageManager
      val pi = pm.getPackageInfo(taltelor().packageName, 0)
      return pi.versionName
    }

    /**
     * Sends the current token as cookie _bj to /refresh/token. Only a successful response with a
     * non-empty body has effect: its bytes, decoded with the default charset, replace the stored
     * userInfo string. With no user the token passed is null.
     */
    fun refreshToken() {
      val token = getUser()?.token
      HttpClient
        .addCookie("_bj", token)
        .get("/refresh/token", null, Consumer {
          if (!it.success || it.data == null || it.data!!.size == 0) {
            return@Consumer
          }
          val newToken = String(it.data!!)
          setUserInfo(newToken)
        })
    }

    /**
     * True when any row keyed privacy exists, whatever its value. The cursor is closed by use and
     * the database right after the count is read.
     */
    fun agreement(): Boolean {
      val dbHelper = DBUtil(taltelor(), 1)
      val sqLiteDatabase = dbHelper.writableDatabase
      val cursor = sqLiteDatabase.query("storage", arrayOf("key", "value"), "key=?", arrayOf("privacy"), "", "", "")
      return cursor.use { it.count > 0 }.also { sqLiteDatabase.close() }
    }

    /**
     * Parsed form of the stored userInfo. It stays null until getUser finds non-blank info or
     * setUser runs, and setUserInfo clears it only for a blank string.
     */
    private var cachedUser: User? = null

    /** Reads and assignments reach getUser and setUser; assigning null signs out. */
    var user: User?
      @JvmName("userProperty") get() = getUser()
      /**
       * Both accessors take the JVM name userProperty, told apart by parameter list. Default
       * accessors would compile to getUser and setUser and clash with the functions below.
       */
      @JvmName("userProperty") set(u) = if (u == null) setUserInfo("") else setUser(u)

    var userInfo: String
      @JvmName("userInfoProperty") get() = getUserInfo()
      @JvmName("userInfoProperty") set(s) = setUserInfo(s)

    /**
     * Parses with a Gson that uses GsonDateUtil for Date fields. Blank storage returns null and
     * leaves the cache empty, so each later call queries the database again.
     */
    fun getUser(): User? {
      if (cachedUser != null) {
        return cachedUser
      }
      val userInfo = getUserInfo()
      if (userInfo.isNotBlank()) {
        val gson = GsonBuilder().registerTypeAdapter(Date::class.java, GsonDateUtil()).create()
        cachedUser = gson.fromJson(userInfo, User::class.java)
      }
      return cachedUser
    }

    /**
     * The cache is set before storing, so getUser returns this object even when context is null
     * and nothing is written.
     */
    fun setUser(u: User) {
      cachedUser = u
      val gson = Gson()
      val json = gson.toJson(u)
      setUserInfo(json)
    }

    /**
     * Deleting before inserting keeps at most one userInfo row. A non-blank string leaves
     * cachedUser as it was. With no context the call does nothing.
     */
    fun setUserInfo(s: String) {
      if (context != null) {
        val dbHelper = DBUtil(context!!, 1)
        val sqLiteDatabase = dbHelper.writableDatabase
        if (s.isBlank()) {
          cachedUser = null
          sqLiteDatabase.delete("storage", "key=?", arrayOf("userInfo"))
        } else {
          sqLiteDatabase.delete("storage", "key=?", arrayOf("userInfo"))
          val values = ContentValues()
          values.put("key", "userInfo")
          values.put("value", s)
          sqLiteDatabase.insert("storage", null, values)
        }
        sqLiteDatabase.close()
      }
    }

    private fun getUserInfo(): String {
      if (context != null) {
        val dbHelper = DBUtil(context!!, 1)
        val sqLiteDatabase = dbHelper.writableDatabase
        val cursor =
          sqLiteDatabase.rawQuery("select `key`,value from storage where `key`='userInfo'", null)
        // Returns the value of the first matching row. With no row it falls through to an empty
        // string. Both close on either path.
        sqLiteDatabase.use { cursor.use {
          while (cursor.moveToNext()) {
            return cursor.getString(1)
          }
        } }
      }
      return ""
    }

  }

  override fun onCreate() {
    super.onCreate()
    // Must run before any companion call that relies on taltelor().
    context = this.applicationContext
    // From here every thread's uncaught exception reaches CrashLog.
    Thread.setDefaultUncaughtExceptionHandler(CrashLog(this))

    val displayMetrics = applicationContext.applicationContext.resources.displayMetrics

    // density is the dp-to-pixel scale, for example 3.0 when one dp spans three pixels.
    dpi = displayMetrics.density
    screenWidth = displayMetrics.widthPixels
    screenHeight = displayMetrics.heightPixels

    // One client serves both the pipeline factory and ImageNetworkFetcher, which becomes the
    // pipeline's network fetcher.
    val okHttpClient = OkHttpClient()
    val okHttpFetcher = ImageNetworkFetcher(okHttpClient)
    val config =
      OkHttpImagePipelineConfigFactory.newBuilder(
        this,
        okHttpClient
      )
        .setNetworkFetcher(okHttpFetcher)
        .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
        .build()
    Fresco.initialize(this, config)
  }

  private fun initAd(context: Context) {
  }
}
