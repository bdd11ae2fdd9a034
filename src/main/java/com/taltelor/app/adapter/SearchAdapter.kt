/*
 * Shows at most five hot search words, each with a rank icon and a divider under every row except
 * the last. setData keeps only the first five entries, which keeps every position inside the
 * five-entry icons list. Tapping a word clears focus in the host SearchActivity, then starts
 * another SearchActivity with the word's id as text and a word flag set to true.
 */
package com.taltelor.app.adapter

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.taltelor.app.R
import com.taltelor.app.ui.SearchActivity

class SearchAdapter internal constructor(private val activity: SearchActivity) : RecyclerView.Adapter<SearchAdapter.ViewHolder>() {

    val words = ArrayList<HashMap<String, Any>>()

    /**
     * The entries are copied into the adapter's own list, and no notify call is made, so the
     * caller refreshes the view.
     */
    fun setData(words: ArrayList<HashMap<String, Any>>) {
        this.words.clear()
        if (words.size > 5) {
            // subList(0, 5) covers indices 0..4; for example, 8 incoming words keep the first 5.
            this.words.addAll(words.subList(0, 5))
        } else {
            this.words.addAll(words)
        }
    }

    class ViewHolder(val adapter: SearchAdapter, val view: View, val activity: SearchActivity) : RecyclerView.ViewHolder(view) {
        private val icons = listOf(R.drawable.ic_looks_one_red_24, R.drawable.ic_looks_two_orange_24,
                R.drawable.ic_looks_three_gray_24, R.drawable.ic_looks_four_gray_24, R.drawable.ic_looks_five_gray_24)

        fun bindTo(position: Int, map: Map<String, Any>) {
            // The position indexes icons directly, so icons[0] is the first rank and icons[4] is
            // the fifth.
            view.findViewById<ImageView>(R.id.image_hot_word).setImageResource(icons[position])
            val text = view.findViewById<TextView>(R.id.text_hot_word)
            text.text = map["word"] as String
            text.setOnClickListener {
                activity.clearFocus()
                val intent = Intent()
                // The id arrives as a Double and is passed on as integer text; for example, 42.0
                // becomes "42".
                intent.putExtra("id", (map["id"] as Double).toInt().toString())
                intent.putExtra("word", true)
                intent.setClass(activity, SearchActivity::class.java)
                activity.startActivity(intent)
            }
            // The divider is hidden only on the last row, which is position 4 when there are five
            // words; INVISIBLE keeps the space it takes.
            view.findViewById<View>(R.id.layout_bottom).visibility =
                if (position == adapter.words.size - 1) View.INVISIBLE else View.VISIBLE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.component_hot_word, parent, false)
        return ViewHolder(this, view, activity)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val map = words[position]
        holder.bindTo(position, map)
    }

    override fun getItemCount(): Int {
        return words.size
    }
}
