/*
 * Shows a filterable grid of interests, each with a name, a Glide-loaded icon and a check mark,
 * and lets the user toggle which interest ids are selected. The adapter keeps the full list and a
 * filtered view of it. The Filter replaces the filtered view and rebinds every row, while binding
 * and clicks always index into the filtered view. The selected ids live in the list passed to the
 * constructor, which is held by reference, so each click adds or removes an id in the caller's own
 * list.
 */
package com.app.friendzone.adapter

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import com.app.friendzone.R
import com.app.friendzone.extensions.isVisible
import com.app.friendzone.model.Interest
import com.app.friendzone.ui.MontserratRegularTextView
import com.bumptech.glide.Glide

class SubInterestListAdapter(private val mInterestsArray: ArrayList<Interest>, selecteds: ArrayList<String>) :
    RecyclerView.Adapter<SubInterestListAdapter.InterestHolder>(), Filterable {

    /**
     * Starts as the very same list object as the full list and is replaced on each filter pass;
     * getItemCount and every position refer to this list.
     */
    var mInterestsArrayFiltered: ArrayList<Interest>? = null
    private var mSelectedArray = ArrayList<String>()
    /**
     * Overwritten on every bind; each cell keeps its own listener instance through
     * setOnClickListener.
     */
    private var mMarkedInterest: MarkedInterest? = null

    init {
        mInterestsArrayFiltered = mInterestsArray
        mSelectedArray = selecteds
    }

    override fun getItemCount(): Int {
        return mInterestsArrayFiltered?.size ?: 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SubInterestListAdapter.InterestHolder {
        return SubInterestListAdapter.InterestHolder(LayoutInflater.from(parent.context).inflate(R.layout.interest_grid_row, parent, false))
    }

    override fun onBindViewHolder(holder: SubInterestListAdapter.InterestHolder, position: Int) {

        // Any exception during binding is only logged, leaving the cell with whatever it showed
        // before.
        try {
            holder.mInterestTxt.text = mInterestsArrayFiltered!![position].name
            Glide.with(holder.itemView)
                    .load(mInterestsArrayFiltered!![position].icon)
                    .override(holder.mInterestImg.width, holder.mInterestImg.height)
                    .centerCrop()
                    .into(holder.mInterestImg)

            // Stops at the first selected id that matches, so later ids cannot clear the mark.
            // With no selected ids the cell shows no mark.
            holder.mCheckbox.isVisible(false)
            holder.mInterestLayout.isSelected = false
            // For example, with selected ids [a, b] and an item id of b, the first pass clears the
            // mark and the second sets it and breaks.
            for (item in mSelectedArray) {
                holder.mCheckbox.isVisible(mInterestsArrayFiltered!![position].id == item)
                holder.mInterestLayout.isSelected = mInterestsArrayFiltered!![position].id == item
                if (mInterestsArrayFiltered!![position].id == item) {
                    break
                }
            }

            // The position is captured here, so the listener uses the index the cell had when it
            // was last bound.
            mMarkedInterest = MarkedInterest(holder.mCheckbox, holder.mInterestLayout, position)
            holder.mInterestLayout.setOnClickListener(mMarkedInterest)

        } catch (e: Exception) {
            Log.e("devlog", "Suggestions Adapter")
        }

    }

    override fun getFilter(): Filter {
        return object : Filter() {
            /**
             * Runs off the main thread under the Filter contract: an empty query yields the full
             * list, otherwise names match as case-insensitive substrings, so "art" keeps both
             * "Art" and "Martial arts".
             */
            override fun performFiltering(constraint: CharSequence): FilterResults {
                val charString = constraint.toString()
                val filtered = if (charString.isEmpty()) mInterestsArray else {
                    val filteredList = ArrayList<Interest>()
                    mInterestsArray.filterTo(filteredList) { it.name!!.contains(charString, ignoreCase = true) }
                    filteredList
                }
                val filterResults = FilterResults()
                filterResults.values = filtered
                return filterResults
            }

            /**
             * Runs on the main thread; every row is rebound, so marks are recomputed from the
             * selected ids.
             */
            override fun publishResults(constraint: CharSequence, results: Filter.FilterResults) {
                mInterestsArrayFiltered = results.values as ArrayList<Interest>
                notifyDataSetChanged()
            }
        }
    }

    inner class MarkedInterest internal constructor(private val mCheckBox: ImageView, private val mInterestLayout: RelativeLayout, var mPosition: Int) : View.OnClickListener {

        /**
         * The row's current selection decides the direction: a selected row drops every copy of
         * its id, an unselected one appends it, then both views flip and the check mark follows
         * the checkbox.
         */
        override fun onClick(v: View) {

            if (v.isSelected) {
                mSelectedArray.removeIf { mInterestsArrayFiltered!![mPosition].id == it }
            } else {
                mSelectedArray.add(mInterestsArrayFiltered!![mPosition].id!!)
            }
            mCheckBox.isSelected = !v.isSelected
            mInterestLayout.isSelected = !v.isSelected
            mCheckBox.isVisible(mCheckBox.isSelected)

        }
    }

    class InterestHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var mInterestLayout: RelativeLayout = itemView.findViewById(R.id.interestLayout)
        var mInterestTxt: MontserratRegularTextView = itemView.findViewById(R.id.interestTxt)
        var mInterestImg: ImageView = itemView.findViewById(R.id.interestImg)
        var mCheckbox: ImageView = itemView.findViewById(R.id.interestCheckbox)
    }
}
