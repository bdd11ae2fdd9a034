/*
 * Adapts a Runnable into a BroadcastReceiver, running it on every broadcast received and ignoring
 * the intent's contents.
 */
package com.taltelor.app.service.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class LoginBroadcastReceiver(private val run: Runnable) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        this.run.run()
    }

}
