/*
 * Lists interests by name and hands the tapped Interest back to the owning SearchInterestsActivity
 * through clickInterestFilter. The adapter keeps no selection state, and it never changes the list
 * it was given.
 */
package com.app.friendzone.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.app.friendzone.R
import com.app.friendzone.activities.SearchInterestsActivity
import com.app.friendzone.model.Interest
import com.app.friendzone.ui.MontserratBoldTextView

class InterestFilterListAdapterNew(
    private val activity: SearchInterestsActivity,
    private val interests: List<Interest>
) : RecyclerView.Adapter<InterestFilterListAdapterNew.InterestHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InterestHolder {
        return InterestHolder(
            LayoutInflater.from(activity).inflate(R.layout.interest_filter_row_new, parent, false)
        )
    }

    override fun getItemCount(): Int = interests.size

    override fun onBindViewHolder(holder: InterestHolder, position: Int) {
        try {
            val interest = interests[position]
            holder.interestName.text = interest.name
            // The listener is replaced on each bind, so a recycled row reports the interest it
            // currently shows, not the one it first held.
            holder.itemView.setOnClickListener { activity.clickInterestFilter(interest) }
        } catch (ignored: Exception) {
        }
    }

    class InterestHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Found once per holder; the !! fails at creation if the layout lacks this id.
         */
        val interestName: MontserratBoldTextView = view.findViewById<MontserratBoldTextView>(R.id.interestTextView)!!
    }
}
