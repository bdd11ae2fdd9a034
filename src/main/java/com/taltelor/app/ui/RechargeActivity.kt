/*
 * Shows a recharge screen with up to four product tiles and lets the user pay for the chosen
 * product either through WeChat or with their score. initView starts two GET requests whose
 * callbacks post Messages to the main-looper handler: what 1 fills products and renders the tiles
 * through initAmount, and what 2 sets score. recharge posts the payment type and selected code,
 * and its reply returns as what 0, which either launches a WeChat PayReq or shows a success toast.
 * The fields type, code, products and score are shared between the handler and the click
 * listeners.
 */
package com.taltelor.app.ui

import android.content.IntentFilter
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.taltelor.app.TaltelorApplication
import com.taltelor.app.R
import com.taltelor.app.service.HttpClient
import com.taltelor.app.service.receiver.WeChatBroadcastReceiver
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class RechargeActivity : AppCompatActivity() {

    /**
     * Holds "wechat" or "score", set by the two payment buttons; it is sent as payType and decides
     * whether initAmount shows money or score prices.
     */
    private var type = "wechat"

    /**
     * Registered for the WeChat pay action in onCreate and unregistered in onDestroy, so the two
     * must stay paired.
     */
    private var weChatBroadcastReceiver = WeChatBroadcastReceiver()

    /**
     * Background for unselected tiles; border2 marks the selected one.
     */
    private var border: Drawable? = null

    private var border2: Drawable? = null

    /**
     * Product i fills tile i, so the list order decides the layout.
     */
    private val products = ArrayList<HashMap<String, Any>>()

    /**
     * Code of the chosen product; while it is null, recharge returns without sending anything.
     */
    private var code: String? = null

    private var score = 0

    /**
     * Dispatches on msg.what: 0 is the recharge reply, 1 the product list, 2 the user info;
     * failures post -1, which matches no branch and is ignored.
     */
    private val handler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            if (msg.what == 0) {
                val type = object : TypeToken<HashMap<String, Any>>() {}.type
                val gson = Gson()
                val tempResult = gson.fromJson<HashMap<String, Any>>(msg.obj as String, type)

                // A "{}" fallback parses to an empty map, getOrDefault yields "", and the success
                // toast is shown instead of launching WeChat.
                if (tempResult.getOrDefault("payType", "") == "WECHAT") {
                    val wxAPI = WXAPIFactory.createWXAPI(this@RechargeActivity, TaltelorApplication.WXAppID)

                    val request = PayReq()
                    request.appId = TaltelorApplication.WXAppID
                    // 商户id
                    request.partnerId = tempResult["partnerId"] as String
                    // 预支付交易会话ID
                    request.prepayId = tempResult["prepayId"] as String
                    // 扩展字段
                    request.packageValue = "Sign=WXPay"
                    // Gson parses JSON numbers as Double, so each of these fields must arrive as a
                    // JSON string or the as String cast throws.
                    request.nonceStr = tempResult["nonceStr"] as String
                    // 时间戳
                    request.timeStamp = tempResult["timeStamp"] as String
                    // 签名
                    request.sign = tempResult["sign"] as String

                    wxAPI.sendReq(request)
                } else {
                    Toast.makeText(this@RechargeActivity, "兑换成功", Toast.LENGTH_LONG).show()
                }
            } else if (msg.what == 1) {
                val tempResult = msg.obj as String
                val productsType = object : TypeToken<ArrayList<HashMap<String, Any>>>() {}.type
                val gson = Gson()
                // Clearing before addAll replaces the list rather than appending, and initAmount
                // then redraws every tile.
                val productsTemp = gson.fromJson<ArrayList<HashMap<String, Any>>>(tempResult, productsType)
                products.clear()
                products.addAll(productsTemp)
                initAmount()
            } else if (msg.what == 2) {
                val tempResult = msg.obj as String
                val mapType = object : TypeToken<HashMap<String, Any>>() {}.type
                val gson = Gson()
                val map = gson.fromJson<HashMap<String, Any>>(tempResult, mapType)

                // Gson may give the score as a number such as 300.0; a missing score is 0.
                score = map["score"]?.toString()?.toDouble()?.toInt() ?: 0
                findViewById<TextView>(R.id.txt_recharge_score).text = "可用：$score"
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recharge)

        border = getDrawable(R.drawable.style_radius_border)
        border2 = getDrawable(R.drawable.style_radius_border2)

        // Runs after setContentView and the drawable loads, because it looks up views and its
        // listeners use border and border2.
        initView()

        val filter = IntentFilter()
        filter.addAction("com.taltelor.app.ACTION_WECHAT_PAY")
        val localBroadcastManager = LocalBroadcastManager.getInstance(this)
        localBroadcastManager.registerReceiver(weChatBroadcastReceiver, filter)
    }

    override fun onDestroy() {
        super.onDestroy()
        val localBroadcastManager = LocalBroadcastManager.getInstance(this)
        localBroadcastManager.unregisterReceiver(weChatBroadcastReceiver)
    }

    fun clickBack(v: View) {
        finish()
    }

    /**
     * For score payments the needed score is price times 100; for example, price 30.0 needs 3000,
     * so a score of 2500 shows the shortage toast and stops.
     */
    fun recharge(v: View) {
        if (code == null) {
            return
        }
        if (type == "score") {
            val pro = products.first { code == it["code"] }
            if (pro["price"].toString().toDouble().toInt() * 100 > score) {
                Toast.makeText(this, "逗币不足～", Toast.LENGTH_LONG).show()
                return
            }
        }

        // code is non-null here because of the early return above.
        val data = mapOf("payType" to type, "code" to code!!)
        HttpClient.post("/recharge", data) {
            if (it.success) {
                val message = Message()
                message.what = 0
                // Null data becomes "{}", which the handler treats as a non-WeChat success.
                message.obj = String(it.data ?: "{}".toByteArray())
                handler.sendMessage(message)
            } else {
                Toast.makeText(this@RechargeActivity, "出错了～", Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun initView() {
        // The two requests are independent, so product rendering and the score label may update in
        // either order.
        HttpClient.get("/products", HashMap<String, Any>()) {
            val message = Message()
            if (it.success) {
                message.what = 1
                message.obj = if (it.data != null) String(it.data) else "[]"
            } else {
                message.what = -1
            }
            handler.sendMessage(message)
        }
        HttpClient.get("/user/expire", HashMap<String, Any>(), {
            val message = Message()
            if (it.success) {
                message.what = 2
                message.obj = String(it.data ?: "{}".toByteArray())
            } else {
                message.what = -1
            }
            handler.sendMessage(message)
        }, false)

        val balances = arrayListOf(
            R.id.linear_layout_recharge0,
            R.id.linear_layout_recharge1,
            R.id.linear_layout_recharge2,
            R.id.linear_layout_recharge3
        )
        // Each tile's listener loops over all four tiles, giving the clicked one border2 and
        // resetting the rest to border.
        balances.forEachIndexed { index, i ->
            run {
                findViewById<View>(i).setOnClickListener {
                    balances.forEachIndexed { index2, i2 ->
                        run {
                            if (index == index2) {
                                // Tile index maps directly to product index; a tile without a
                                // loaded product chooses nothing.
                                code = products.getOrNull(index)?.get("code")?.toString()
                                findViewById<View>(i2).background = border2
                            } else {
                                findViewById<View>(i2).background = border
                            }
                        }
                    }
                }
            }
        }

        val wechatCheck = findViewById<ImageView>(R.id.check_recharge_wechat)
        val scoreCheck = findViewById<ImageView>(R.id.check_recharge_score)
        findViewById<View>(R.id.btn_recharge_wechat).setOnClickListener {
            wechatCheck.setImageResource(R.drawable.ic_checkbox_true_24)
            scoreCheck.setImageResource(R.drawable.ic_checkbox_false_24)
            type = "wechat"
            initAmount()
        }
        findViewById<View>(R.id.btn_recharge_score).setOnClickListener {
            wechatCheck.setImageResource(R.drawable.ic_checkbox_false_24)
            scoreCheck.setImageResource(R.drawable.ic_checkbox_true_24)
            type = "score"
            initAmount()
        }
    }

    /**
     * Fills only the first products.size tiles, so the list must hold at most four entries or
     * indexing titles and amounts throws.
     */
    private fun initAmount() {
        val titles = arrayOf(
            R.id.txt_recharge_title0,
            R.id.txt_recharge_title1,
            R.id.txt_recharge_title2,
            R.id.txt_recharge_title3
        )
        val amounts = arrayOf(
            R.id.txt_recharge_amount0,
            R.id.txt_recharge_amount1,
            R.id.txt_recharge_amount2,
            R.id.txt_recharge_amount3
        )

        for (i in products.indices) {
            findViewById<TextView>(titles[i]).text = products[i]["name"].toString()
            val spannableString = if (type == "wechat") {
                val string = "¥${products[i]["discountPrice"]}"
                SpannableString(string).apply {
                    // Starting the span at index 1 enlarges everything after the ¥ sign; for
                    // example, "¥19.9" shows 19.9 at 40dp.
                    setSpan(AbsoluteSizeSpan(40, true), 1, length, 0)
                }
            } else {
                // The price converts to score as whole units times 100: price 30.0 becomes
                // "3000逗币", and the span ends at length - 2 so the two-character suffix keeps its
                // normal size.
                SpannableString("${products[i]["price"].toString().toDouble().toInt() * 100}逗币").apply {
                    setSpan(AbsoluteSizeSpan(40, true), 0, length - 2, 0)
                }
            }
            findViewById<TextView>(amounts[i]).text = spannableString
        }
        // 首次默认选中第三个
        if (code == null && products.size > 2) {
            // The default is set only when nothing has been chosen yet and a third product has
            // loaded, so re-rendering after a payment type switch keeps the user's selection.
            code = products[2]["code"].toString()
            findViewById<View>(R.id.linear_layout_recharge2).background = border2
        }
    }

}
