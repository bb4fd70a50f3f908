/*
 * Shows a searchable list of service names as single text rows and filters them by what the user
 * types. The constructor's list stays whole. searchArrayList is the current view of it, and
 * getView, getCount and getItem read from it. The filter collects matches from the whole list.
 * publishResults installs that result and calls notifyDataSetChanged to refresh the displayed
 * rows.
 */
package com.jalnevex.sixstar.adapter

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import com.jalnevex.sixstar.R
import com.jalnevex.sixstar.model.Service
import java.util.Locale

class ServiceListProfileAdapter(private val context: Activity, private val arrayList: ArrayList<Service>) : ArrayAdapter<Service>(context, R.layout.layout_service_position_name, arrayList), Filterable {

    /**
     * This begins as a reference to arrayList itself, so every service is listed before any
     * search.
     */
    private var searchArrayList: ArrayList<Service> = arrayList

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val layoutInflater = context.layoutInflater
        // Each call inflates a fresh row. With a null root, the attach flag is ignored and the
        // view is returned unattached.
        val rowView = layoutInflater.inflate(R.layout.layout_service_position_name, null, true)

        val text = rowView.findViewById<TextView>(R.id.tv_bank_name_single)
        // position refers to the filtered list, so the third visible row is searchArrayList[2].
        text.text=searchArrayList[position].service_name
        return rowView
    }

    override fun getCount(): Int {
        return searchArrayList.size
    }

    override fun getItem(position: Int): Service?{
        return searchArrayList.get(position)
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(charSequence: CharSequence?): FilterResults {
                val charString = charSequence.toString()
                // Runs on the filter's own thread: the result goes out in filterResults only, and
                // searchArrayList, which the list reads, changes in publishResults.
                val filterResults = FilterResults()

                // An empty query resets to the whole list. For example, deleting all search text
                // lists every service again.
                if (charString.isEmpty()) {
                    filterResults.values = arrayList
                } else {
                    val filteredList = ArrayList<Service>()
                    for (row in arrayList) {

                        // Both sides are lowercased with Locale.ROOT, giving a case-insensitive
                        // substring match that ignores the device language. For example, "clean"
                        // matches "Deep Cleaning". service_name must be non-null, or !! throws.
                        if (row.service_name!!.toLowerCase(Locale.ROOT).contains(charString.toLowerCase(Locale.ROOT))) {
                            filteredList.add(row)
                        }
                    }
                    filterResults.values = filteredList
                }

                return filterResults
            }

            override fun publishResults(charSequence: CharSequence?, filterResults: FilterResults?) {
                // Replacing the reference and then notifying makes the list query the new count
                // and rows.
                searchArrayList = filterResults?.values as ArrayList<Service>
                notifyDataSetChanged()
            }
        }
    }

}
