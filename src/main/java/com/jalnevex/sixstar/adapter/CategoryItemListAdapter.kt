/*
 * Feeds an expandable list from a list of ServiceParent: each group is one service, and each child
 * is one entry of its review list. The list view asks for counts first, then for group and child
 * rows by position. The adapter fills a recycled or newly inflated row from the matching model.
 * The selected look comes from each review's isChildSelect flag, so a row's appearance follows the
 * data.
 */
package com.jalnevex.sixstar.adapter

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.RatingBar
import android.widget.TextView
import com.jalnevex.sixstar.R
import com.jalnevex.sixstar.model.ReviewChild
import com.jalnevex.sixstar.model.ServiceParent

/**
 * Reviews of ReviewListingActivity: a group per service (name and average rating), a child per
 * review of it (contact, rating, recommended, would work again); a selected child shows a check mark
 * on a tinted row.
 */
class CategoryItemListAdapter(private val context: Activity, private val list: ArrayList<ServiceParent>?) : BaseExpandableListAdapter() {

    /**
     * A null list counts as zero groups.
     */
    override fun getGroupCount(): Int = list?.size ?: 0

    override fun getChildrenCount(groupPosition: Int): Int = list!![groupPosition].review.size

    override fun getGroup(groupPosition: Int): ServiceParent = list!![groupPosition]

    override fun getChild(groupPosition: Int, childPosition: Int): ReviewChild = list!![groupPosition].review[childPosition]

    /**
     * Ids are only positions, so child 0 of every group has id 0. hasStableIds returns false to
     * match.
     */
    override fun getGroupId(groupPosition: Int): Long = groupPosition.toLong()

    override fun getChildId(groupPosition: Int, childPosition: Int): Long = childPosition.toLong()

    override fun hasStableIds(): Boolean = false

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean = true

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup?): View {
        // A recycled row is reused as it is, so every field it shows is set again below on each
        // call.
        val rowView = convertView ?: context.layoutInflater.inflate(R.layout.layout_review_group, parent, false)
        val service = getGroup(groupPosition)
        rowView.findViewById<TextView>(R.id.tv_service_name).text = service.service_name
        rowView.findViewById<RatingBar>(R.id.rating_bar_service).rating = service.rating.toFloat()
        return rowView
    }

    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup?): View {
        val rowView = convertView ?: context.layoutInflater.inflate(R.layout.layout_review_child, parent, false)
        val review = getChild(groupPosition, childPosition)
        rowView.findViewById<TextView>(R.id.tv_contact).text = "Point of contact: ${review.onSitePOintOfContact}"
        rowView.findViewById<RatingBar>(R.id.rating_bar_review).rating = review.rating.toFloat()
        rowView.findViewById<TextView>(R.id.tv_recommended).text = "Recommended: ${review.recommened}"
        rowView.findViewById<TextView>(R.id.tv_work_again).text = "Would work again: ${review.preferWorkAgain}"
        // Both branches set visibility and background, because a recycled row may still carry
        // another review's selected look. The 0 clears the tint.
        rowView.findViewById<View>(R.id.iv_selected).visibility = if (review.isChildSelect) View.VISIBLE else View.GONE
        rowView.setBackgroundColor(if (review.isChildSelect) 0x22F5A623 else 0)
        return rowView
    }
}
