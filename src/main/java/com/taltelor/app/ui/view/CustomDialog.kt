/*
 * Builds and shows the app's popups by inflating a dedicated layout into an AlertDialog with the
 * DialogTranslucent style. Most helpers follow the same order: inflate the view, attach it to the
 * builder, create the dialog, fill in texts and click listeners, then show it. The dialog is
 * created before the listeners are wired because each listener captures it in order to dismiss it.
 * Callers get results through Runnable or Consumer callbacks. The exception is loading, which
 * returns its builder without showing anything.
 */
package com.taltelor.app.ui.view

import android.app.AlertDialog
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Process
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.TextView

import com.airbnb.lottie.LottieAnimationView
import com.taltelor.app.TaltelorApplication
import com.taltelor.app.R
import com.taltelor.app.service.DBUtil
import com.taltelor.app.ui.LoginActivity
import com.taltelor.app.ui.RechargeActivity
import com.taltelor.app.ui.WebViewActivity
import com.google.gson.JsonArray

import java.util.function.Consumer

object CustomDialog {
    fun vip(context: Context, title: String, msg: String) {
        val dialog = AlertDialog.Builder(
            context, R.style.DialogTranslucent
        )
        val view = LayoutInflater.from(context).inflate(R.layout.componet_vip_dialog, null)
        dialog.setView(view)
        val ad = dialog.create()
        view.findViewById<TextView>(R.id.text_vip_title).text = title
        view.findViewById<TextView>(R.id.text_vip_msg).text = msg
        // The main button depends on login state. With a user present it opens RechargeActivity,
        // otherwise LoginActivity. It dismisses the dialog after the activity starts. The close
        // image only dismisses.
        view.findViewById<View>(R.id.layout_close_vip_dialog).setOnClickListener {
            val intent = Intent()
            if (TaltelorApplication.user != null) {
                intent.setClass(context, RechargeActivity::class.java)
            } else {
                intent.setClass(context, LoginActivity::class.java)
            }
            context.startActivity(intent)
            ad.dismiss()
        }
        view.findViewById<View>(R.id.image_close_vip_dialog).setOnClickListener { ad.dismiss() }
        ad.show()
    }

    /**
     * count is an index into scores, so it must lie within the array or the lookup throws. For
     * example, with scores [5, 10, 20] and count 1 the label reads 逗币+10. The close layout is the
     * only button wired here.
     */
    fun score(context: Context, scores: JsonArray, count: Int) {
        val dialog = AlertDialog.Builder(
            context, R.style.DialogTranslucent
        )
        val view = LayoutInflater.from(context).inflate(R.layout.componet_score_dialog, null)
        dialog.setView(view)
        val ad = dialog.create()
        val s = "逗币+" + scores[count].asInt
        view.findViewById<TextView>(R.id.text_score).text = s
        view.findViewById<View>(R.id.layout_close_dialog).setOnClickListener { ad.dismiss() }
        ad.show()
    }

    fun update(
        context: Context,
        desc: String?,
        version: String,
        newVersion: String,
        forceUpdate: Boolean,
        runnable: Runnable
    ) {
        val dialog = AlertDialog.Builder(
            context, R.style.DialogTranslucent
        )
        val view = LayoutInflater.from(context).inflate(R.layout.componet_update_dialog, null)
        dialog.setView(view)
        val ad = dialog.create()
        // A null or empty description leaves whatever text the layout already holds.
        if (desc != null && desc.isNotEmpty()) {
            view.findViewById<TextView>(R.id.text_update_desc).text = desc
        }
        view.findViewById<TextView>(R.id.text_update_version).text = "$version -> $newVersion"
        // A forced update removes the close image and can't be cancelled by Back or outside
        // touches.
        if (forceUpdate) {
            view.findViewById<TextView>(R.id.text_update_title).text = "版本过低"
            ad.setCancelable(false)
        } else {
            view.findViewById<TextView>(R.id.text_update_title).text = "发现新版本"
        }
        // The update button runs the caller's action before dismissing. In a forced update this is
        // the only remaining way out, so runnable always runs there.
        view.findViewById<View>(R.id.layout_close_update_dialog).setOnClickListener {
            runnable.run()
            ad.dismiss()
        }
        val view1 = view.findViewById<View>(R.id.image_close_update_dialog)
        if (forceUpdate) {
            view1.visibility = View.GONE
        }
        view1.setOnClickListener { ad.dismiss() }
        ad.show()
    }

    /**
     * Returns the builder rather than a dialog, so the caller must create and show it and can
     * still change settings first. The json argument goes straight to the Lottie view's
     * setAnimation.
     */
    fun loading(
        context: Context,
        json: String
    ): androidx.appcompat.app.AlertDialog.Builder {
        val dialog = androidx.appcompat.app.AlertDialog.Builder(
            context, R.style.DialogTranslucent
        )
        val view = LayoutInflater.from(context).inflate(R.layout.componet_loading, null)
        val lottieView = view.findViewById<LottieAnimationView>(R.id.lottie_animation_view)
        lottieView.setAnimation(json)
        dialog.setView(view)
        return dialog
    }

    /**
     * runnable defaults to a no-op and runs only after consent has been written. Declining never
     * reaches it.
     */
    fun agreement(context: Context, runnable: Runnable = Runnable {}) {
        val dialog = AlertDialog.Builder(
            context, R.style.DialogTranslucent
        )
        val view = LayoutInflater.from(context).inflate(R.layout.componet_agreement_dialog, null)
        val str = "亲爱的用户，感谢您一直以来的支持！" +
                "请您务必审慎阅读、充分理解\"用户协议\"和\"隐私政策\"各条条款，包括但不限于：\n" +
                "为了更好的为您提供服务，我们需要收集您的设备标识、操作日志等信息用于分析、优化运用。\n" +
                "您可阅读《用户协议》和《隐私政策》了解详细信息。如果您同意，可点击同意按钮开始接受我们的服务。"
        val sp = SpannableString(str)
        sp.setSpan(object : ClickableSpan() {
            override fun onClick(p0: View) {
                // Opens WebViewActivity with a path and title extra. The privacy span below does
                // the same with its own page.
                val intent = Intent()
                intent.putExtra("path", "/agreement.html")
                intent.putExtra("title", "用户协议")
                intent.setClass(context, WebViewActivity::class.java)
                context.startActivity(intent)
            }

            // Keeps the default link styling and forces an underline on top of it.
            override fun updateDrawState(p0: TextPaint) {
                super.updateDrawState(p0)
                p0.isUnderlineText = true
            }
        }, str.indexOf("《用户协议》"), str.indexOf("《用户协议》") + 6, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        sp.setSpan(object : ClickableSpan() {
            override fun onClick(p0: View) {
                val intent = Intent()
                intent.putExtra("path", "/privacy.html")
                intent.putExtra("title", "隐私政策")
                intent.setClass(context, WebViewActivity::class.java)
                context.startActivity(intent)
            }

            override fun updateDrawState(p0: TextPaint) {
                super.updateDrawState(p0)
                p0.isUnderlineText = true
            }
        }, str.indexOf("《隐私政策》"), str.indexOf("《隐私政策》") + 6, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        view.findViewById<TextView>(R.id.text_agreement_content).apply {
            // LinkMovementMethod is what makes the ClickableSpans respond to taps. Without it the
            // text renders but clicks do nothing.
            movementMethod = LinkMovementMethod.getInstance()
            text = sp
        }
        dialog.setView(view)
        val ad = dialog.create()
        view.findViewById<View>(R.id.layout_agreement_dialog_ok).setOnClickListener {
            // Store the user's privacy consent
            val values = ContentValues()
            values.put("key", "privacy")
            values.put("value", "1")
            val dbWrite = DBUtil(context, 1).writableDatabase
            // Deleting any existing privacy row before inserting keeps a single consent entry
            // instead of adding another one on each agreement.
            dbWrite.delete("storage", "key=?", arrayOf("privacy"))
            dbWrite.insert("storage", null, values)
            dbWrite.close()
            runnable.run()
            ad.dismiss()
        }
        view.findViewById<View>(R.id.layout_agreement_dialog_cancel).setOnClickListener {
            // Declining kills the current process, so the dialog is never dismissed normally.
            Process.killProcess(Process.myPid())
        }
        ad.show()
    }

    /**
     * Neither button dismisses on its own. Each callback receives the dialog and decides whether
     * to close it.
     */
    fun normal(
        context: Context, title: String, msg: String,
        ok: Consumer<AlertDialog>,
        cancel: Consumer<AlertDialog>
    ) {
        val dialog = AlertDialog.Builder(
            context, R.style.DialogTranslucent
        )
        val view = LayoutInflater.from(context).inflate(R.layout.componet_normal_dialog, null)
        dialog.setView(view)
        val ad = dialog.create()
        view.findViewById<TextView>(R.id.text_normal_dialog_title).text = title
        view.findViewById<TextView>(R.id.text_normal_dialog_msg).text = msg
        view.findViewById<View>(R.id.layout_normal_dialog_ok).setOnClickListener {
            ok.accept(ad)
        }
        view.findViewById<View>(R.id.layout_normal_dialog_cancel).setOnClickListener {
            cancel.accept(ad)
        }
        ad.show()
    }

    fun editUser(context: Context, nickname: String, ok: Consumer<String>) {
        val dialog = AlertDialog.Builder(
            context, R.style.DialogTranslucent
        )
        val view = LayoutInflater.from(context).inflate(R.layout.componet_edit_user_dialog, null)
        dialog.setView(view)
        val ad = dialog.create()
        val editText = view.findViewById<EditText>(R.id.edit_dialog_content)
        editText.setText(nickname)
        view.findViewById<View>(R.id.layout_edit_user_dialog_ok).setOnClickListener {
            val s = editText.text.toString()
            // Empty input is ignored and the dialog stays open. Whitespace-only text is not empty
            // and is passed through.
            if (s.isNotEmpty()) {
                ok.accept(s)
                ad.dismiss()
            }
        }
        view.findViewById<View>(R.id.layout_edit_user_dialog_cancel).setOnClickListener { ad.dismiss() }
        ad.show()
    }
}
