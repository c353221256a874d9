/*
 * Binds a list of interests into cells that show a name and an icon loaded by Glide at a fixed 175
 * by 175 size with no animation. It also hides a right-arrow image owned by the caller once the
 * last interest has been bound.
 */
package com.app.friendzone.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.app.friendzone.R
import com.app.friendzone.extensions.Try
import com.app.friendzone.model.Interest
import com.app.friendzone.ui.RobotoCondensedRegularTextView
import com.bumptech.glide.Glide

class UserShortInterestsAdapter(
    private val ctx: Context,
    private val interests: ArrayList<Interest>,
    private val rightArrow: ImageView
) : RecyclerView.Adapter<UserShortInterestsAdapter.ViewHolder>() {
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        Try {
            // Nothing here makes the arrow visible again, so once the last item binds the arrow
            // stays invisible even if the user scrolls back.
            if (position == interests.lastIndex) rightArrow.visibility = View.INVISIBLE
            holder.bind(interests[position])
        }
    }

    override fun getItemCount(): Int = interests.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(ctx).inflate(R.layout.interest_cell, parent, false))

    inner class ViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {
        // The non-null assertions make a layout missing either id fail when the holder is created
        // rather than during bind.
        private var icon: ImageView = view.findViewById<ImageView>(R.id.interestImg)!!
        private var label: RobotoCondensedRegularTextView = view.findViewById<RobotoCondensedRegularTextView>(R.id.interestTxt)!!

        fun bind(interest: Interest) {

            label.text = interest.name

            Glide.with(view)
                .load(interest.icon)
                .override(175, 175)
                .centerCrop()
                .dontAnimate()
                .into(icon)
        }
    }
}
