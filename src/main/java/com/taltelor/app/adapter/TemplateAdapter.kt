/*
 * Turns each list row into a newly inflated text input whose hint is the matching string from
 * data.
 */
package com.taltelor.app.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.taltelor.app.R

class TemplateAdapter(activity: AppCompatActivity, resourceId: Int, val data: List<String>) :
        ArrayAdapter<String>(activity, resourceId, data) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A new view is inflated on every call and convertView is never reused, so text typed into
        // a row is not kept when that row is rebuilt.
        val view = LayoutInflater.from(context).inflate(R.layout.component_text_input, parent, false)
        view.findViewById<EditText>(R.id.edit_text_template).hint = data[position]
        return view
    }
}
