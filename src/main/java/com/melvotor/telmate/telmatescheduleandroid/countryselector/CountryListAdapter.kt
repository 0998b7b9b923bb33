/*
 * Supplies the rows for the country dropdown from a private list that submitList replaces as a
 * whole. The overridden count, item and view methods read only that list, not the empty ArrayList
 * handed to the superclass. The closed field and the open dropdown share one row layout, which
 * shows the country's friendly name and its flag drawable.
 */
package com.melvotor.telmate.telmatescheduleandroid.countryselector

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView

import com.melvotor.telmate.telmatescheduleandroid.R
import com.melvotor.telmate.telmatescheduleandroid.service.local.countryconfig.CountryConfigEntity

/**
 * Adapter for the country dropdown.
 */
class CountryListAdapter(context: Context) : ArrayAdapter<CountryConfigEntity>(context, 0, ArrayList()) {
    /**
     * Backing list owned by this adapter; only submitList changes its contents.
     */
    private val items = mutableListOf<CountryConfigEntity>()

    /**
     * Clears and then copies, so later changes to the caller's list don't show here;
     * notifyDataSetChanged makes the attached view ask for the count again and redraw.
     */
    fun submitList(list: List<CountryConfigEntity>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    override fun getCount(): Int = items.size

    /**
     * An out-of-range position throws rather than returning null, even though the return type
     * allows null.
     */
    override fun getItem(position: Int): CountryConfigEntity? {
        return items[position]
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        return createView(position, convertView, parent)
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        return createView(position, convertView, parent)
    }

    private fun createView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Reuses a recycled row when one is given; inflating with attachToRoot false leaves it to
        // the parent to add the row.
        val view = convertView ?: LayoutInflater.from(context).inflate(
            R.layout.row_country_item,
            parent,
            false,
        )
        val item = items[position]
        view.findViewById<TextView>(R.id.textViewCountryName).text =
            item.friendlyName
        view.findViewById<ImageView>(R.id.flagIV).setImageResource(
            item.flagResourceId,
        )

        return view
    }

}
