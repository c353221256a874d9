/*
 * Shows users as rows with avatar, name, city and a check image, in one of two modes fixed at
 * construction. When areMembers is true, tapping a row or its avatar opens ProfileActivity for
 * that user. Otherwise, tapping the row flips that user's isSelected flag. The selection is stored
 * on the User objects themselves, so the caller reads the choices back from listFriends. Each flip
 * rebinds every row so the check images follow the flags.
 */
package com.app.friendzone.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import com.app.friendzone.R
import com.app.friendzone.activities.ProfileActivity
import com.app.friendzone.extensions.getDefaultAvatarTransform
import com.app.friendzone.extensions.isVisible
import com.app.friendzone.model.User
import com.app.friendzone.ui.MontserratRegularTextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

class FriendsListAdapter: RecyclerView.Adapter<FriendsListAdapter.FriendHolder>{

    /**
     * The adapter holds the caller's list by reference, so isSelected changes made here show up in
     * the caller's User objects.
     */
    var listFriends: ArrayList<User>
    private val mContext: Context
    /**
     * Sets the mode for every row: true means taps navigate to the profile, false means taps
     * toggle selection.
     */
    private val areMembers:Boolean

     constructor (listFriends: ArrayList<User>, mContext: Context, areMembers: Boolean) {
        this.listFriends=listFriends
        this.mContext=mContext
         this.areMembers=areMembers
     }
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): FriendHolder {
        val view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.friend_row,
                viewGroup, false)
        return FriendsListAdapter.FriendHolder(view)
    }

    /**
     * Replaces the whole list and rebinds all rows, since no per-item change information is kept.
     */
    fun setList(mListData:ArrayList<User>) {
        this.listFriends = mListData
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: FriendHolder, position: Int) {

        try {
        val friend= listFriends[position]
        holder.name.text=friend.name
        holder.info.text= friend.city
        // Set from isSelected on every bind, so a recycled row never keeps the previous user's
        // check state.
        holder.checkbox.setImageResource(if (friend.isSelected) R.drawable.check_on else R.drawable.check_off)

        // With no avatar, the placeholder replaces the picture a recycled row showed.
        if (friend.avatar != null) {
            Glide.with(mContext).load(friend.avatar)
                    .apply(getDefaultAvatarTransform().diskCacheStrategy(DiskCacheStrategy.ALL)).thumbnail(0.5f).into(holder.image)
        } else Glide.with(mContext).load(R.drawable.placeholder).into(holder.image)

            holder.checkbox.isVisible(!areMembers)

            // The select area toggles selection in both modes, unlike the row click, which opens
            // the profile when areMembers is true.
            holder.selectLayout.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    friend.isSelected = !friend.isSelected
                    notifyDataSetChanged()
                }
            })
            holder.itemView.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    if(areMembers){
                        mContext.startActivity(Intent(mContext, ProfileActivity::class.java).putExtra("userId", friend._id))
                    }else {
                        friend.isSelected = !friend.isSelected
                        notifyDataSetChanged()
                    }
                }
            })
            // The image listener is set only in member mode; because areMembers never changes for
            // an adapter, no recycled row carries a listener from the other mode.
            if(areMembers) {
                holder.image.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        mContext.startActivity(Intent(mContext, ProfileActivity::class.java).putExtra("userId", friend._id))
                    }
                })
            }
        }
        catch(e:Exception) {

        }

    }

    override fun getItemCount(): Int {
        return listFriends.size
    }


    /**
     * Each row view is found once when the holder is created; the !! makes a layout missing any of
     * these ids fail then rather than at bind time.
     */
    class FriendHolder(view:View) :
        RecyclerView.ViewHolder(view) {
        var image: ImageView

    var name: MontserratRegularTextView
    var info: MontserratRegularTextView
    var selectLayout: RelativeLayout
    var checkbox: ImageView

    init {
        image=view.findViewById<ImageView>(R.id.image)!!
        name=view.findViewById<MontserratRegularTextView>(R.id.name)!!
        info=view.findViewById<MontserratRegularTextView>(R.id.info)!!
        selectLayout=view.findViewById<RelativeLayout>(R.id.selectLayout)!!
        checkbox=view.findViewById<ImageView>(R.id.check)!!
    }

}
}
