/*
 * Supplies a RecyclerView with a fixed palette of color swatches and applies the tapped one to a
 * PaintCanvas, either as stroke color or, when bg is true, as background color. Selection lives in
 * each ImageColor's checked flag: the click handler clears every flag, marks the tapped entry,
 * updates the canvas, calls the consumer, then rebinds all rows so the check marks match.
 */
package com.taltelor.app.adapter

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import com.taltelor.app.R
import com.taltelor.app.ui.view.ImageViewPlus
import com.taltelor.app.ui.view.PaintCanvas

import java.util.function.Consumer

class ColorAdapter(var canvas: PaintCanvas?, var bg: Boolean = false, fn: Consumer<ImageColor>) : RecyclerView.Adapter<ColorAdapter.Holder>() {

    private var fn: Consumer<ImageColor>? = fn

    private var colors = emptyArray<ImageColor>()

    init {
        // Background mode puts an extra entry first; its rgb is black, but transparent is true, so
        // tapping it clears the background instead of painting it black.
        if (bg) {
            colors += ImageColor(Color.BLACK, false, true)
        }

        // Twenty opaque swatches, so the list has 20 entries normally and 21 in background mode.
        colors += arrayOf(
                ImageColor(Color.BLACK, false),
                ImageColor(Color.WHITE, false),
                ImageColor(Color.rgb(255, 0, 0), false),
                ImageColor(Color.rgb(233, 30, 99), false),
                ImageColor(Color.rgb(156, 39, 176), false),
                ImageColor(Color.rgb(103, 58, 183), false),
                ImageColor(Color.rgb(63, 81, 181), false),
                ImageColor(Color.rgb(33, 150, 243), false),
                ImageColor(Color.rgb(3, 169, 244), false),
                ImageColor(Color.rgb(0, 188, 212), false),
                ImageColor(Color.rgb(0, 150, 136), false),
                ImageColor(Color.rgb(76, 175, 80), false),
                ImageColor(Color.rgb(139, 195, 74), false),
                ImageColor(Color.rgb(205, 220, 57), false),
                ImageColor(Color.rgb(255, 235, 59), false),
                ImageColor(Color.rgb(255, 193, 7), false),
                ImageColor(Color.rgb(255, 152, 0), false),
                ImageColor(Color.rgb(255, 87, 34), false),
                ImageColor(Color.rgb(121, 85, 72), false),
                ImageColor(Color.rgb(96, 125, 139), false)
        )
        // One entry starts checked: index 0, which is the transparent entry when bg is true and
        // black otherwise.
        colors[0].checked = true
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.component_view_color, parent, false)
        return Holder(itemView)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bindTo(colors[position])
    }

    override fun getItemCount(): Int {
        return colors.size
    }

    /**
     * Inner, so each instance belongs to this adapter; checked is read on bind and rewritten by
     * the click handler.
     */
    inner class ImageColor(val rgb: Int, var checked: Boolean, var transparent: Boolean = false)

    inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val layout: LinearLayout = itemView.findViewById(R.id.linear_layout_color)

        fun bindTo(color: ImageColor) {
            val plus = layout.findViewById<ImageViewPlus>(R.id.view_color)
            plus.setColor(color.rgb)
            plus.checked(color.checked)
            plus.setTransparent(color.transparent)

            // Registered again on every bind so the listener captures the ImageColor now shown by
            // this recycled holder.
            plus.setOnClickListener {
                for (s in colors) {
                    s.checked = false
                }
                color.checked = true
                // With a null canvas the safe calls skip the canvas update, but fn is still
                // notified.
                if (bg) {
                    if (color.transparent) {
                        canvas?.setBgColor(null)
                    } else {
                        canvas?.setBgColor(color.rgb)
                    }
                } else {
                    canvas?.setColor(color.rgb)
                }
                fn?.accept(color)
                // The previously checked swatch may be anywhere in the list, so every row is
                // rebound to redraw its check mark.
                notifyDataSetChanged()
            }
        }
    }
}
