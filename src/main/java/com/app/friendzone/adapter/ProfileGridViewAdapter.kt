/*
 * Fills a grid with interests, showing each interest's name and icon, plus a check mark when its
 * id appears in the user's own interest id list. Rows are reused through a ViewHolder kept in each
 * view's tag, and setList replaces the whole list and redraws the grid.
 */
package com.app.friendzone.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.app.friendzone.R
import com.app.friendzone.extensions.Try
import com.app.friendzone.model.Interest
import com.bumptech.glide.Glide

@SuppressLint("InflateParams")
class ProfileGridViewAdapter(private val mContext: Context, private var mInterests: ArrayList<Interest>, private val mMyInterests: ArrayList<String>) : BaseAdapter() {
    private val inflater: LayoutInflater = LayoutInflater.from(mContext)

    override fun getCount(): Int {
        return mInterests.size
    }

    override fun getItem(position: Int): Interest {
        return mInterests[position]
    }

    override fun getItemId(position: Int): Long {
        // The item id is the position, not the interest id, so ids move whenever setList changes
        // the order.
        return position.toLong()
    }

    fun setList(array: ArrayList<Interest>) {
        this.mInterests = array
        notifyDataSetChanged()
    }

    class ViewHolder {
        var mInterestTxt: TextView? = null
        var mInterestImg: ImageView? = null
        var mInterestCheck: ImageView? = null
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {

        var mConvertView = convertView
        var holder: ViewHolder
        try {
            // A new row is inflated without a parent, and its holder is stored in the tag. A
            // recycled row takes the holder back from the tag, so findViewById runs only once per
            // row view.
            if (mConvertView == null) {
                mConvertView = inflater.inflate(R.layout.interest_profile_grid_row, null)
                holder = ViewHolder()
                holder.mInterestTxt = mConvertView!!.findViewById(R.id.interestNameTxt)

                holder.mInterestImg = mConvertView.findViewById(R.id.interestImg)
                holder.mInterestCheck = mConvertView.findViewById(R.id.inChecked)
                mConvertView.tag = holder

            } else {
                holder = mConvertView.tag as ViewHolder
            }

            holder.mInterestTxt!!.text = mInterests[position].name
            Try {
                Glide.with(mContext)
                        .load(mInterests[position].icon)
                        .centerCrop()
                        .override(holder.mInterestImg!!.width, holder.mInterestImg!!.height)
                        .into(holder.mInterestImg!!)
            }

            // contains scans mMyInterests in order for each row that is drawn.
            holder.mInterestCheck!!.visibility = if (mMyInterests.contains(mInterests[position].id)) View.VISIBLE else View.GONE
        } catch (e: Exception) {
        }
        return mConvertView
    }

}
