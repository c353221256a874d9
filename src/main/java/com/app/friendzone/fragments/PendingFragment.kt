/*
 * Shows one tab's list of pending friend requests, received or sent as set by isReceived.
 * PendingsFragment assigns pendingList and then calls updatePendingList, which toggles the
 * empty-state view, preloads avatars, builds or diffs the RecyclerView adapter, and loads a banner
 * ad for users without a subscription.
 */
package com.app.friendzone.fragments

import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import com.app.friendzone.R
import com.app.friendzone.adapter.FriendRequestsDiffUtil
import com.app.friendzone.adapter.PendingsListAdapter
import com.app.friendzone.extensions.Try
import com.app.friendzone.model.DataItem
import com.app.friendzone.utils.Setting
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import kotlinx.android.synthetic.main.fragment_pending.view.*

class PendingFragment(private val isReceived: Boolean = true, private val parent: PendingsFragment = PendingsFragment()) : Fragment(R.layout.fragment_pending) {

    private val setting: Setting by lazy { Setting(requireContext()) }
    private var usersAdapter: PendingsListAdapter? = null
    // Must be assigned before updatePendingList is called; while it is still empty, an update
    // shows the placeholder.
    var pendingList: List<DataItem> = ArrayList()

    fun updatePendingList() {

        Try {
            // An empty list only shows the placeholder and leaves the adapter as it was.
            if (pendingList.isEmpty()) {
                Try {
                    requireView().no_pending.visibility = View.VISIBLE
                }
            } else {
                Try {
                    requireView().no_pending.visibility = View.GONE
                }
                // Preload avatars into the disk cache
                pendingList.forEach {
                    Try {
                        // Each avatar is requested at 80x80, and submit() loads it without binding
                        // it to any view.
                        Glide.with(this).load(it.avatar)
                                .override(80, 80)
                                .diskCacheStrategy(DiskCacheStrategy.ALL).submit()
                    }
                }
                // The first update of a view builds the adapter from the list (the pager makes a new
                // view when it is given a new adapter). Later updates reuse it and animate only the
                // changed rows.
                if (requireView().itemsBody.adapter == null) {
                    requireView().itemsBody.layoutManager = LinearLayoutManager(activity)
                    usersAdapter = PendingsListAdapter(requireContext(), pendingList, isReceived, parent)
                    requireView().itemsBody.adapter = usersAdapter

                } else {
                    // Both lists are copied so the diff compares fixed snapshots, and the old list
                    // is read from the adapter before it is replaced.
                    val diffCallback = FriendRequestsDiffUtil(ArrayList(usersAdapter!!.pendingRequests), ArrayList(pendingList))
                    val diffResult = DiffUtil.calculateDiff(diffCallback)
                    // The diff is computed first, then the list is swapped, then updates are
                    // dispatched, so the change notifications match the adapter's new contents.
                    usersAdapter?.pendingRequests = pendingList
                    diffResult.dispatchUpdatesTo(usersAdapter!!)
                }

            }
            // Runs on every update, whether the list is empty or not.
            if (!setting.isHaveSubscription){
                requireView().adViewPending.loadAd(com.google.android.gms.ads.AdRequest.Builder().build())
            }
        }
    }

}
