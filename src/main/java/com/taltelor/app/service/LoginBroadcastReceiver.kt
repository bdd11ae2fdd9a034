package com.taltelor.app.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class LoginBroadcastReceiver(private val run: Runnable) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // Runs the supplied callback for every broadcast received, ignoring both the context and
        // the intent.
        run.run()
    }
}
