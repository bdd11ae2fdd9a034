/*
 * Serves as an uncaught-exception handler: when a thread dies with an exception, it renders the
 * throwable's stack trace to text and saves it in a newly obtained temp file with a .log suffix.
 * Nothing here forwards the exception to another handler.
 */
package com.taltelor.app

import android.content.Context
import com.taltelor.app.service.StorageUtil
import java.io.File
import java.io.FileOutputStream
import java.io.PrintWriter
import java.io.StringWriter
import java.nio.charset.Charset
import org.apache.commons.io.IOUtils

class CrashLog(val context: Context) : Thread.UncaughtExceptionHandler {

  /**
   * Writes the full stack trace of any uncaught exception to a new temp .log file obtained from
   * StorageUtil.
   */
  override fun uncaughtException(t: Thread, e: Throwable) {
    val error: String = getStackTraceInfo(e)
    val file: File = StorageUtil.getTempFile(context, ".log")
    FileOutputStream(file).use { IOUtils.write(error, it, Charset.defaultCharset()) }
  }

  /**
   * Prints the trace through a PrintWriter into an in-memory StringWriter. If that throws, an
   * empty string is returned and the log file is still created, only empty. The second close in
   * finally has no effect after the first.
   */
  private fun getStackTraceInfo(e: Throwable): String {
    // 获取异常信息
    val writer = StringWriter()
    var printWriter: PrintWriter? = null
    return try {
      printWriter = PrintWriter(writer)
      e.printStackTrace(printWriter)
      printWriter.close()
      writer.toString()
    } catch (e1: java.lang.Exception) {
      ""
    } finally {
      printWriter?.close()
    }
  }
}
