/*
 * Shows a searchable list of position names, one text row per entry, and narrows the list as the
 * user types. The list passed in is never changed. searchArrayList holds what is on screen, and
 * getView, getCount and getItem all read from it. The filter builds a new list of matches from the
 * full list. publishResults then swaps that list in and calls notifyDataSetChanged, so the list
 * redraws.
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
import com.jalnevex.sixstar.model.PositionSer
import java.util.Locale

class PositionListAdapter(private val context: Activity, private val arrayList: ArrayList<PositionSer>) : ArrayAdapter<PositionSer>(context, R.layout.layout_service_position_name, arrayList), Filterable {

    /**
     * This starts as the same list object as arrayList, so every entry shows until a filter runs.
     */
    private var searchArrayList: ArrayList<PositionSer> = arrayList

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val layoutInflater = context.layoutInflater
        // A new row is inflated on each call. Because the root is null, the attach flag has no
        // effect and the row is returned unattached.
        val rowView = layoutInflater.inflate(R.layout.layout_service_position_name, null, true)

        val text = rowView.findViewById<TextView>(R.id.tv_bank_name_single)
        // position indexes the filtered list, not the full one.
        text.text=searchArrayList[position].position_name
        return rowView
    }

    override fun getCount(): Int {
        return searchArrayList.size
    }

    override fun getItem(position: Int): PositionSer?{
        return searchArrayList.get(position)
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(charSequence: CharSequence?): FilterResults {
                val charString = charSequence.toString()
                // Runs on the filter's own thread: the result goes out in filterResults only, and
                // searchArrayList, which the list reads, changes in publishResults.
                val filterResults = FilterResults()

                // An empty query brings back the full list. For example, clearing the search box
                // shows every position again.
                if (charString.isEmpty()) {
                    filterResults.values = arrayList
                } else {
                    val filteredList = ArrayList<PositionSer>()
                    for (row in arrayList) {

                        // The match is a case-insensitive substring test. Locale.ROOT keeps
                        // lowercasing the same on every device language, so "man" matches
                        // "Manager". position_name must be non-null here, or !! throws.
                        if (row.position_name!!.toLowerCase(Locale.ROOT).contains(charString.toLowerCase(Locale.ROOT))) {
                            filteredList.add(row)
                        }
                    }
                    filterResults.values = filteredList
                }

                return filterResults
            }

            override fun publishResults(charSequence: CharSequence?, filterResults: FilterResults?) {
                // The reference is swapped here, on the UI thread, before notifying, so the list
                // re-reads getCount and getView from the new matches.
                searchArrayList = filterResults?.values as ArrayList<PositionSer>
                notifyDataSetChanged()
            }
        }
    }

}
