/*
 * Shows the user's profile header, VIP status and shortcut buttons. On each resume it picks one of
 * two layouts: a logged-out layout that sends taps to the login screen, or a logged-in layout with
 * nickname, avatar and a coin label. For a logged-in user it asks the server for the VIP expiry,
 * sending the user's token as a cookie. The callback wraps the reply in a Message, and a
 * main-looper Handler passes it to expireCheck, which updates the VIP badge and the coin count.
 * Listeners are wired once when the view is created, while onResume redraws the login state every
 * time the screen comes back.
 */
package com.taltelor.app.ui.fragment

import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.taltelor.app.TaltelorApplication
import com.taltelor.app.R
import com.taltelor.app.model.User
import com.taltelor.app.service.HttpClient
import com.taltelor.app.ui.LoginActivity
import com.taltelor.app.ui.RechargeActivity
import com.taltelor.app.ui.WebViewActivity
import com.taltelor.app.ui.user.DesignActivity
import com.taltelor.app.ui.user.FavoriteActivity
import com.taltelor.app.ui.user.MyBbsActivity
import com.taltelor.app.ui.user.SettingActivity
import com.facebook.drawee.view.SimpleDraweeView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * @see R.layout.fragment_my
 */
class MyFragment : Fragment() {

    /**
     * Root view from onCreateView. It is null before inflation, and every later view lookup goes
     * through it, so methods return early or skip when it is absent.
     */
    private var v: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        v = inflater.inflate(R.layout.fragment_my, container, false)
        // initListener reads v, so it has to run after the assignment above.
        initListener()
        return v
    }

    /**
     * Login state is read again on every resume, so returning from LoginActivity or
     * SettingActivity redraws the header without rebuilding the view.
     */
    override fun onResume() {
        super.onResume()
        val user = TaltelorApplication.user
        val view = v ?: return
        if (user != null) {
            initLogin(view, user)
        } else {
            initNoLogin(view)
        }
    }

    /**
     * 初始化点击事件
     */
    private fun initListener() {
        val view = v ?: return
        // The settings icon opens SettingActivity directly, without the login check that
        // openActivity applies.
        view.findViewById<View>(R.id.image_setting).setOnClickListener {
            context?.let {
                val intent = Intent()
                intent.setClass(it, SettingActivity::class.java)
                it.startActivity(intent)
            }
        }
        view.findViewById<View>(R.id.layout_my_favour).setOnClickListener { _ ->
            openActivity(FavoriteActivity::class.java)
        }
        view.findViewById<View>(R.id.layout_my_brush).setOnClickListener { _ ->
            openActivity(DesignActivity::class.java)
        }

        // bbs点击事件
        view.findViewById<View>(R.id.btn_bbs_post).setOnClickListener(BbsClickEvent("草稿箱", "draft", context))
        // Each BbsClickEvent captures the fragment's context at wiring time and passes its type
        // key ("draft", "publish", "reply" or "thump") plus a display title to MyBbsActivity.
        view.findViewById<View>(R.id.btn_bbs_my).setOnClickListener(BbsClickEvent("我的发布", "publish", context))
        view.findViewById<View>(R.id.btn_bbs_reply).setOnClickListener(BbsClickEvent("我的回复", "reply", context))
        view.findViewById<View>(R.id.btn_bbs_thump).setOnClickListener(BbsClickEvent("我的点赞", "thump", context))
    }

    /**
     * active activity
     */
    private fun openActivity(clazz: Class<out Activity>,params: Map<String, Any> = mapOf()) {
        // Nothing happens when the fragment has no context. When no user is signed in, the tap
        // goes to login instead of opening clazz.
        context?.let {
            if (TaltelorApplication.user == null) {
                gotoLogin()
            } else {
                val intent = Intent()
                params.forEach { entry ->
                    val k = entry.key
                    val v = entry.value
                    // Only String values become intent extras and other value types are dropped,
                    // so the WebViewActivity call in initLogin passes both "path" and "title"
                    // because both are strings.
                    when(v){
                        is String -> intent.putExtra(k, v)
                        else -> {}
                    }

                }
                intent.setClass(it, clazz)
                it.startActivity(intent)
            }
        }
    }

    /**
     * 未登录时的页面
     */
    private fun initNoLogin(view: View) {
        // INVISIBLE rather than GONE keeps the nickname row's space, so the header does not shift
        // between the two states.
        view.findViewById<View>(R.id.linear_layout_nickname).visibility = View.INVISIBLE
        val headerView = view.findViewById<SimpleDraweeView>(R.id.image_user_header)
        context?.let {
            // Resets the avatar to the bundled default, replacing any remote image left from an
            // earlier logged-in resume.
            headerView.setImageURI(getUriFromRes(it, R.mipmap.default_header), null)
        }
        val onClickListener = View.OnClickListener { _ ->
            gotoLogin()
        }
        val linearLayout = view.findViewById<View>(R.id.linear_layout_login)
        linearLayout.visibility = View.VISIBLE
        linearLayout.setOnClickListener(onClickListener)
        view.findViewById<View>(R.id.image_user_header).setOnClickListener(onClickListener)
        // The VIP row is reset here too, and its recharge tap leads to login because user is null.
        notVip()
    }

    /**
     * to login page
     */
    private fun gotoLogin() {
        context?.let {
            val intent = Intent()
            intent.setClass(it, LoginActivity::class.java)
            it.startActivity(intent)
        }
    }

    /**
     * Bound to the main looper, so expireCheck updates views on the UI thread wherever the HTTP
     * callback runs. Only what == 0 is handled, so a failed request (what == -1) leaves the VIP
     * row unchanged.
     */
    private val handler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                0 -> expireCheck(msg)
            }
        }
    }

    private fun initLogin(view: View, user: User) {
        view.findViewById<View>(R.id.linear_layout_login).visibility = View.INVISIBLE
        view.findViewById<View>(R.id.linear_layout_nickname).visibility = View.VISIBLE
        view.findViewById<TextView>(R.id.text_view_user_name).text = user.nickname
        // Placeholder coin text shown until expireCheck fills in the server's score.
        view.findViewById<TextView>(R.id.text_view_user_desc).text = "逗币:0"

        view.findViewById<ImageView>(R.id.text_view_user_help).setOnClickListener {
            openActivity(WebViewActivity::class.java, mapOf("path" to "/app/overview.html", "title" to "逗币说明"))
        }
        val header = user.header
        // A null or blank header leaves whatever image the view already shows.
        if (header != null && header.isNotBlank()) {
            view.findViewById<SimpleDraweeView>(R.id.image_user_header).setImageURI(HttpClient.resource(header))
        }
        val onClickListener = View.OnClickListener {
            context?.let {
                val intent = Intent()
                intent.setClass(it, SettingActivity::class.java)
                it.startActivity(intent)
            }
        }
        view.findViewById<TextView>(R.id.text_view_user_name).setOnClickListener(onClickListener)
        view.findViewById<View>(R.id.image_user_header).setOnClickListener(onClickListener)
        // The user's token is sent as the "_bj" cookie. On success the body bytes become a String,
        // and a missing body becomes "{}", which expireCheck reads as no expiry and a score of 0.
        HttpClient.addCookie("_bj", user.token).get("/user/expire", null, { result->
            val message = Message()
            if (result.success) {
                message.what = 0
                message.obj = if (result.data != null) String(result.data!!) else "{}"
            } else {
                message.what = -1
            }
            handler.sendMessage(message)
        })
    }

    private fun getUriFromRes(
        context: Context,
        resourceId: Int
    ): Uri {
        val res = context.resources
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                + res.getResourcePackageName(resourceId)
                + '/' + res.getResourceTypeName(resourceId)
                + '/' + res.getResourceEntryName(resourceId))
    }

    private fun expireCheck(msg: Message) {
        val type = object : TypeToken<HashMap<String, String>>() {}.type
        val gson = Gson()
        // msg.obj is the JSON text set in initLogin's callback, read as an object whose values are
        // all strings.
        val map = gson.fromJson<Map<String,String>>(msg.obj as String, type)
        val fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        // The text has to match the pattern exactly. A missing "expire" falls back to a fixed past
        // time, which always comes before now, so the user shows as not VIP: for example
        // {"score":"5"} leads to notVip() and the label "逗币:5".
        val expire = LocalDateTime.parse(map.get("expire")?:"2000-01-01 00:00:00", fmt)
        if (expire.isBefore(LocalDateTime.now())) {
            notVip()
        } else {
            // Only the date part is shown, so the time of day from the server is dropped.
            val txt = "VIP：${expire.toLocalDate()}"

            v?.findViewById<TextView>(R.id.text_view_vip_date)?.text = txt
            v?.findViewById<TextView>(R.id.text_view_vip_update)?.visibility = View.INVISIBLE
            v?.findViewById<ImageView>(R.id.image_view_vip)?.visibility = View.VISIBLE
            v?.findViewById<View>(R.id.linear_layout_recharge)?.setOnClickListener {  }
        }
        // The score is read in both branches, and a missing "score" key shows 0.
        val c = "逗币:${map.getOrDefault("score", "0")}"
        v?.findViewById<TextView>(R.id.text_view_user_desc)?.text = c
    }

    /**
     * Restores the non-VIP look and rebinds the recharge row. When v is null, none of these lines
     * change anything.
     */
    private fun notVip(){
        v?.findViewById<TextView>(R.id.text_view_vip_date)?.text = "成为VIP"
        v?.findViewById<TextView>(R.id.text_view_vip_update)?.visibility = View.VISIBLE
        v?.findViewById<ImageView>(R.id.image_view_vip)?.visibility = View.INVISIBLE
        v?.findViewById<View>(R.id.linear_layout_recharge)?.setOnClickListener {
            context?.let {
                // The login check runs at click time, because the listener can stay attached after
                // the user logs in or out.
                if (TaltelorApplication.user == null) {
                    gotoLogin()
                } else {
                    val intent = Intent()
                    intent.setClass(it, RechargeActivity::class.java)
                    it.startActivity(intent)
                }
            }
        }
    }

    /**
     * Keeps the Context captured when the listeners were wired, not the fragment's current one,
     * and a null context makes the click do nothing.
     */
    private class BbsClickEvent(
        val name: String,
        val type: String,
        val context: Context?
    ):View.OnClickListener{
        override fun onClick(view: View) {
            context?.let {
                if (TaltelorApplication.user == null) {
                    val intent = Intent()
                    intent.setClass(it, LoginActivity::class.java)
                    it.startActivity(intent)
                } else {
                    val intent = Intent()
                    intent.putExtra("type", type)
                    intent.putExtra("name", name)
                    intent.setClass(it, MyBbsActivity::class.java)
                    it.startActivity(intent)
                }
            }
        }
    }
}
