/*
 * Fills a list footer's text view with a message made by joining one randomly picked entry from
 * each of three string arrays, in a fixed order.
 */
package com.taltelor.app.adapter

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.taltelor.app.R

class FooterHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val face = arrayOf("w(ﾟДﾟ)w", "o(*￣▽￣*)ブ", "ㄟ( ▔, ▔ )ㄏ", "( =•ω•= )m", "(๑•̀ㅂ•́)و✧", "╰(￣▽￣)╭",
            "o(〃'▽'〃)o", "Σ(っ °Д °;)っ", "╮(╯▽╰)╭", "ฅ( ̳• ◡ • ̳)ฅ", "(๑･`◡´･๑)", "(ง •̀_•́)ง", "(☉㊀☉)つ", "(๑• . •๑)")
    private val text = arrayOf("看完了", "没有了", "到底了", "我也是有底线的")
    private val text2 = arrayOf("喔～", "呀～", "呢～")

    /**
     * Each call picks again, so a recycled footer can show a different message every time it is
     * bound.
     */
    internal fun bindTo() {
        itemView.findViewById<TextView>(R.id.text_footer).text =
                getString(face) + getString(text) + getString(text2)
    }

    /**
     * Math.random() returns a value in [0, 1), so the truncated product always falls in 0..size-1;
     * for example, with text's 4 entries, 0.99 * 4 = 3.96 gives index 3.
     */
    private fun getString(arr: Array<String>): String = arr[(Math.random() * arr.size).toInt()]
}
