/*
 * Supplies an indexable country-code list with separate index title rows and content rows, both
 * built on the base library's ViewHolder. The indexing library decides when each create and bind
 * method runs. This adapter only inflates the two layouts and writes either the title or the name
 * with its code.
 */
package com.calneto.wyc.driver.ui.user.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

import cn.kt.baselib.adapter.util.ViewHolder

import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.models.CountryCode

import me.yokeyword.indexablerv.IndexableAdapter

class SelectCountyCodeAdapter(val context: Context) :
    IndexableAdapter<CountryCode>() {
    override fun onCreateTitleViewHolder(parent: ViewGroup?): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.item_title_list_country_code, parent, false)
        return ViewHolder(view)
    }

    override fun onCreateContentViewHolder(parent: ViewGroup?): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.item_list_country_code, parent, false)
        return ViewHolder(view)
    }

    override fun onBindContentViewHolder(holder: RecyclerView.ViewHolder?, entity: CountryCode?) {
        // The cast relies on both create methods returning ViewHolder; a holder of any other type
        // would throw ClassCastException.
        val h = holder as ViewHolder
        // The code is shown after a plus sign; e.g. name China with code 86 gives "China +86".
        h.setText(R.id.tv_content, "${entity?.name} +${entity?.code}")
    }

    override fun onBindTitleViewHolder(holder: RecyclerView.ViewHolder?, indexTitle: String?) {
        val h = holder as ViewHolder
        h.setText(R.id.tv_title, indexTitle)
    }
}
