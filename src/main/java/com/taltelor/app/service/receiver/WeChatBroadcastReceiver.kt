/*
 * Reports a payment result broadcast as a long toast, based on the integer extra "code".
 */
package com.taltelor.app.service.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.widget.Toast

class WeChatBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent == null) return
        val code = intent.getIntExtra("code", -1)
        // Only 0 counts as success; a missing extra defaults to -1 and so shows the failure toast.
        if (code == 0)
            Toast.makeText(context, "支付成功", Toast.LENGTH_LONG).show()
        else
            Toast.makeText(context, "支付失败", Toast.LENGTH_LONG).show()
    }
}
