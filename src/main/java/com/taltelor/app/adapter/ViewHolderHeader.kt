/*
 * Builds the home page header inside a recycler row: an auto-playing two-image banner sized to the
 * screen width, a search box that opens the search screen, and a row of seven daily sign-in icons
 * with reward values. init must run first. It sets up the banner and search box, then calls
 * rewardScore, which either shows a login prompt or fetches sign-in status. A successful fetch
 * hands initScore to the fragment's handler, and initScore wires the sign button to sign, whose
 * result goes back through the same handler.
 */
package com.taltelor.app.adapter

import android.app.Activity
import android.content.Intent
import android.os.Message
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.taltelor.app.TaltelorApplication
import com.taltelor.app.R
import com.taltelor.app.service.HttpClient
import com.taltelor.app.ui.LoginActivity
import com.taltelor.app.ui.SearchActivity
import com.taltelor.app.ui.fragment.HomeFragment
import com.taltelor.app.ui.view.CustomDialog
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.youth.banner.Banner
import com.youth.banner.adapter.BannerImageAdapter
import com.youth.banner.holder.BannerImageHolder
import com.youth.banner.indicator.CircleIndicator

/**
 * 首页的页头内容
 * @see HomeFragment
 * @see Banner 顶部轮播图
 */
class ViewHolderHeader(private val fragment: HomeFragment, itemView: View) : RecyclerView.ViewHolder(itemView) {

    // 积分图标的ID
    private val ids = arrayOf(
        R.id.text_icon_img0,
        R.id.text_icon_img1,
        R.id.text_icon_img2,
        R.id.text_icon_img3,
        R.id.text_icon_img4,
        R.id.text_icon_img5,
        R.id.text_icon_img6
    )

    // 积分数字
    private val texts = arrayOf(
        R.id.text_icon_value0,
        R.id.text_icon_value1,
        R.id.text_icon_value2,
        R.id.text_icon_value3,
        R.id.text_icon_value4,
        R.id.text_icon_value5,
        R.id.text_icon_value6
    )

    /**
     * 初始化
     */
    internal fun init() {
        // requireActivity throws if the fragment is not attached, so init must only be called
        // while the fragment is added.
        val activity = fragment.requireActivity()
        // 初始化 Banner 轮播图
        val banner = itemView.findViewById<Banner<Int, BannerImageAdapter<Int>>>(R.id.banner_home)
        // The banner height is scaled from the available width: bl is bh over bw times the screen
        // width minus 40 dp of margins, and toInt drops any fraction.
        val layoutParams = banner.layoutParams
        val bh = 128 * TaltelorApplication.dpi
        val bw = 335 * TaltelorApplication.dpi
        val bl = bh / bw * (TaltelorApplication.screenWidth - 40 * TaltelorApplication.dpi)
        layoutParams.height = bl.toInt()
        banner.layoutParams = layoutParams
        // The banner is registered with the fragment's lifecycle, and start is called only after
        // the adapter and indicator are set.
        banner.setAdapter(createAdapter()).addBannerLifecycleObserver(fragment)
            .setIndicator(CircleIndicator(activity)).start()

        // 搜索框按钮
        itemView.findViewById<View>(R.id.layout_home_search).setOnClickListener {
            val intent = Intent()
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.setClass(activity, SearchActivity::class.java)
            activity.startActivity(intent)
        }

        // 填充积分图标
        for (i in ids) {
            // Every icon starts in the default state, and initScore later replaces some of them
            // once the sign-in status arrives.
            itemView.findViewById<ImageView>(i).setImageResource(R.mipmap.icon)
        }

        // 尝试获取签到状态
        rewardScore(itemView, activity)
    }

    /**
     * 创建一个轮播图适配器
     * @return BannerImageAdapter 轮播图适配器
     */
    private fun createAdapter(): BannerImageAdapter<Int> {
        return object : BannerImageAdapter<Int>(arrayListOf(R.mipmap.banner1, R.mipmap.banner2)) {
            override fun onBindView(holder: BannerImageHolder?, data: Int?, position: Int, size: Int) {
                holder?.imageView?.setImageResource(data!!)
            }
        }
    }

    /**
     * 获取签到积分状态
     * @param view 本布局
     * @param activity 前置的Activity元素
     */
    private fun rewardScore(view: View, activity: Activity) {
        // 直接判断是否登录
        val user = TaltelorApplication.user ?: run {
            // Without a logged-in user no request is made: the sign button is shown and opens the
            // login screen, and return ends the method.
            val x = itemView.findViewById<View>(R.id.layout_sign)
            x.visibility = View.VISIBLE
            x.setOnClickListener {
                val intent = Intent()
                intent.setClass(activity, LoginActivity::class.java)
                activity.startActivity(intent)
            }
            return
        }
        // 获取签到状态
        // 这个请求指的是/reward/score
        HttpClient
            .addCookie("_bj", user.token)
            .get("/reward/score", null, {
                val data = it.data
                // 处理状态
                if (it.success && data != null && data.isNotEmpty()) {
                    val element = Gson().fromJson(String(data), JsonObject::class.java)
                    val message = Message()
                    message.what = 3
                    // The UI work is wrapped in a Runnable and sent to the fragment's handler
                    // rather than done inside the response callback.
                    message.obj = Runnable { initScore(view, element) }
                    fragment.handler.sendMessage(message)
                }
            })
    }

    /**
     * 初始化积分
     * @param view 本布局
     * @param result 请求结果
     */
    private fun initScore(view: View, result: JsonObject) {
        // The response must hold scores, an integer count of days already signed, and a boolean
        // sign flag. The texts loop reads scores at indexes 0 to 6, so the array needs at least
        // seven entries.
        val scores = result.getAsJsonArray("scores")
        val count = result.get("count").asInt
        val sign = result.get("sign").asBoolean
        // 点亮天数
        for (i in 0 until count) {
            view.findViewById<ImageView>(ids[i]).setImageResource(R.mipmap.icon_ed)
        }
        // 正在点亮
        if (sign) {
            val x = view.findViewById<View>(R.id.layout_sign)
            x.visibility = View.INVISIBLE
            // An empty listener replaces any earlier one, so the hidden button cannot start a
            // second check-in.
            x.setOnClickListener { }
        } else {
            val x = view.findViewById<View>(R.id.layout_sign)
            x.visibility = View.VISIBLE
            x.setOnClickListener { sign(view, count, scores) }
            // The next day's icon is marked in progress, clamped to the last icon: count 2 marks
            // the third icon, and count 7 or more marks the seventh.
            view.findViewById<ImageView>(ids[if (count < ids.size) count else (ids.size - 1)])
                .setImageResource(R.mipmap.icon_ing)
        }
        // 设置数值
        for ((i, id) in texts.withIndex()) {
            view.findViewById<TextView>(id).text = "+${scores.get(i)}"
        }
    }

    /**
     * 进行签到
     * @param view 本布局
     * @param count 当前的签到天数
     * @param scores 签到奖励
     */
    private fun sign(view: View, count: Int, scores: JsonArray) {
        // 直接判断是否登录
        val user = TaltelorApplication.user ?: return

        // 请求API接口
        // 请求的API是post的/reward/score
        HttpClient
            .addCookie("_bj", user.token)
            .post("/reward/score", mapOf<String, Any>()) {
                val message = Message()
                message.what = 3
                if (it.success) message.obj = Runnable {
                    // 签到成功
                    val sign = view.findViewById<View>(R.id.layout_sign)
                    sign.visibility = View.INVISIBLE
                    sign.setOnClickListener { }
                    // This uses the same clamp as initScore, so the icon shown in progress is the
                    // one that gets lit: count 3 lights the fourth icon.
                    val index = if (count < ids.size) count else (ids.size - 1)
                    view.findViewById<ImageView>(ids[index])
                        .setImageResource(R.mipmap.icon_ed)
                    // The dialog receives the full reward list and the index of today's reward.
                    CustomDialog.score(fragment.requireContext(), scores, index)
                } else message.obj = Runnable {
                    Toast.makeText(fragment.requireContext(), "系统繁忙，请稍后重试～", Toast.LENGTH_LONG)
                        .show()
                }
                fragment.handler.sendMessage(message)
            }
    }
}
