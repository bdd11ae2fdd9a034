/*
 * encryptionJni ignores its context and returns the same constant string on every call.
 */
package com.taltelor.app.service

import android.content.Context

/**
 * STAND-IN. The app's native signer for the Taltelor-Agent image header lives in a native library
 * that is not among these sources, and its code is hidden. This stand-in signs nothing: it returns
 * an empty value so that image requests still go out. The README names it.
 */
object NativeUtil {
    fun encryptionJni(context: Context): String = ""
}
