/*
 * Shows interests as tappable tiles in a RecyclerView, with a check mark on those whose id is in a
 * selection list and a text filter over them. Rows are drawn from mInterestsArrayFiltered, which
 * starts as mInterestsArray and is swapped by getFilter's results, while setSelectedArray swaps
 * the selection and redraws. Tapping a normal tile hands category data to the subclass through
 * onCategory, reporting a child interest as its parent category. The ADD_NEW entry instead opens
 * an email chooser for suggesting a new interest.
 */
package com.app.friendzone.adapter

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.app.friendzone.R
import com.app.friendzone.extensions.isVisible
import com.app.friendzone.model.Interest
import com.bumptech.glide.Glide
import java.util.Locale

/**
 * mInterestsArray is what an empty query shows, mAllInterests is what non-empty queries search and
 * where parent icons are looked up, and selecteds holds interest ids.
 */
abstract class InterestListAdapter(
    val mContext: Context,
    var mInterestsArray: ArrayList<Interest>,
    selecteds: ArrayList<String>,
    private val mAllInterests: ArrayList<Interest>
) : RecyclerView.Adapter<InterestListAdapter.InterestHolder>(), Filterable {
    private var mSelectedArray: ArrayList<String> = ArrayList()
    private val inflater: LayoutInflater
    /**
     * Starts as the same list object as mInterestsArray, so rows come from it until a filter
     * result replaces it.
     */
    private var mInterestsArrayFiltered: ArrayList<Interest>? = mInterestsArray
    private var mMarkedInterest: MarkedInterest? = null

    override fun getItemCount(): Int {
        // A null list yields zero rows rather than failing.
        return if (mInterestsArrayFiltered != null) mInterestsArrayFiltered!!.size else 0
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): InterestHolder {
        return InterestHolder(LayoutInflater.from(mContext).inflate(R.layout.interest_grid_row, viewGroup, false))
    }

    override fun onBindViewHolder(holder: InterestHolder, position: Int) {
        try {
            val currentInterest = mInterestsArrayFiltered!![position]
            // The ADD_NEW entry is drawn as the "suggest a new interest" tile
            if (currentInterest.id == Interest.ADD_NEW.id) {
                holder.mInterestImg.setImageResource(R.drawable.add_interest)
                holder.mChecbox.isVisible(false)
                holder.mInterestTxt.text = "Suggest New"
                holder.mInterestLayout.setOnClickListener {
                    val mainIntent = Intent(Intent.ACTION_SENDTO)
                    mainIntent.putExtra(Intent.EXTRA_SUBJECT, "Idea for a new interest")
                    mainIntent.data = Uri.parse("mailto: admin@mail.example")
                    mContext.startActivity(Intent.createChooser(mainIntent, mContext.getString(R.string.send_feedback)))
                }
            } else {
                holder.mInterestTxt.text = currentInterest.name
                Glide.with(holder.itemView).load(currentInterest.icon)
                    .override(holder.mInterestImg.width, holder.mInterestImg.height)
                    .centerCrop()
                    .into(holder.mInterestImg)

                // This stops at the first matching id, so the mark is visible only if the id is in
                // the selection. With an empty selection the loop never runs and the mark stays
                // hidden.
                holder.mChecbox.isVisible(false)
                for (selected: String in mSelectedArray) {
                    holder.mChecbox.isVisible(currentInterest.id == selected)
                    if (currentInterest.id == selected)
                        break
                }
                // Replaced on every bind, so it holds only the check mark of the most recently
                // bound row.
                mMarkedInterest = MarkedInterest(holder.mChecbox)

                holder.mInterestLayout.setOnClickListener {
                    // For an interest with parentId "p1", mAllInterests is scanned for id "p1" and
                    // that entry's icon is passed on; if no entry matches, the image argument
                    // stays empty.
                    if (currentInterest.parentId != null) {
                        var parentImage = ""
                        for (i in 0 until mAllInterests.size) {
                            if (currentInterest.parentId == mAllInterests[i].id) {
                                parentImage = mAllInterests[i].icon!!
                                break
                            }
                        }
                        onCategory(currentInterest.parentId!!, currentInterest.categoryParent!!, parentImage)
                    } else {
                        onCategory(currentInterest.id!!, currentInterest.name!!, currentInterest.icon!!)
                    }
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Subclasses receive the id, name and image of the tapped category, or of its parent for a
     * child interest.
     */
    protected abstract fun onCategory(categoryId: String, categoryName: String, categoryImage: String)

    override fun getFilter(): Filter {
        return object : Filter() {
            /**
             * Builds a new list instead of changing the adapter's fields; for example, the query
             * "ball" keeps "Football" and "Basketball", since both sides are lowercased before
             * contains.
             */
            override fun performFiltering(charSequence: CharSequence): FilterResults {
                val charString = charSequence.toString()
                // An empty query restores mInterestsArray, but any other query searches
                // mAllInterests. The field is set only in publishResults, on the main thread.
                val filtered =
                    if (charString.isEmpty()) mInterestsArray
                    else {
                        val filteredList = ArrayList<Interest>()
                        for (item: Interest in mAllInterests) {
                            // case-insensitive match on the interest name
                            if (item.name!!.lowercase(Locale.getDefault()).contains(charString.lowercase(Locale.getDefault()))) {
                                filteredList.add(item)
                            }
                        }
                        filteredList
                    }
                val filterResults = FilterResults()
                filterResults.values = filtered
                return filterResults
            }

            /**
             * Filter runs this on the main thread, so the displayed list is swapped and redrawn
             * there.
             */
            override fun publishResults(charSequence: CharSequence, filterResults: FilterResults) {
                mInterestsArrayFiltered = filterResults.values as ArrayList<Interest>
                // refresh the list with filtered data
                notifyDataSetChanged()
            }
        }
    }

    /**
     * Looks up the four views of interest_grid_row once, so binding only sets their content.
     */
    inner class InterestHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var mInterestLayout: RelativeLayout = itemView.findViewById(R.id.interestLayout)
        var mInterestTxt: TextView = itemView.findViewById(R.id.interestTxt)
        var mInterestImg: ImageView = itemView.findViewById(R.id.interestImg)
        var mChecbox: ImageView = itemView.findViewById(R.id.interestCheckbox)
    }

    /**
     * Stores the given list itself, not a copy, and redraws every row so check marks follow the
     * new ids.
     */
    fun setSelectedArray(selected_array: ArrayList<String>) {
        mSelectedArray = selected_array
        notifyDataSetChanged()
    }

    /**
     * A click marks the checkbox selected as the inverse of mSelected and makes it visible.
     */
    private inner class MarkedInterest(private val mCheckBox: ImageView) : View.OnClickListener {
        var mSelected: Boolean = false

        override fun onClick(v: View) {
            mCheckBox.isSelected = !mSelected
            mCheckBox.isVisible(true)
        }
    }

    /**
     * Runs after the property initializers, so the empty list first given to mSelectedArray is
     * replaced by selecteds.
     */
    init {
        inflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        mSelectedArray = selecteds
    }
}
