/*
 * Hosts two PendingFragment tabs, received and sent, in a ViewPager with a tab bar, and fetches
 * both request lists through UserPresenterImpl with the stored token. Each presenter callback
 * either logs out on a 4xx code or stores the response in the matching child and tells it to
 * refresh. The child fragments are created once with the host and reused each time the pager is
 * rebuilt.
 */
package com.app.friendzone.fragments

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.app.friendzone.R
import com.app.friendzone.activities.HomeActivity
import com.app.friendzone.adapter.ViewPagerPendingAdapter
import com.app.friendzone.model.DataItem
import com.app.friendzone.presenter.controllers.UserPresenterImpl
import com.app.friendzone.utils.Setting
import com.app.friendzone.view.UserView
import kotlinx.android.synthetic.main.fragment_pendings.view.*

class PendingsFragment : Fragment(R.layout.fragment_pendings), UserView {

    private val userPresenter: UserPresenterImpl by lazy {
        // First used in updatePendingList during onViewCreated, when the fragment is attached and
        // context is set.
        UserPresenterImpl(context, this)
    }
    private val setting: Setting by lazy { Setting(requireContext()) }
    // Created with the host and passed as parent, which the child hands on to its list adapter.
    private val sentFragment: PendingFragment = PendingFragment(false, this)
    private val receivedFragment: PendingFragment = PendingFragment(true, this)

    override fun onDestroy() {
        super.onDestroy()
        // If the presenter was never used, reading the lazy here creates it just to destroy it.
        userPresenter.onDestroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        updatePendingList()

        if (!setting.isHaveSubscription){
            requireView().adViewPendings.loadAd(com.google.android.gms.ads.AdRequest.Builder().build())
        }

    }

    fun updatePendingList() {
        // Each call builds a new adapter, and received is pushed first, so it is the first tab.
        val viewPagerAdapter = ViewPagerPendingAdapter(childFragmentManager)
        viewPagerAdapter.pushFragment(receivedFragment, getString(R.string.tab_received))
        viewPagerAdapter.pushFragment(sentFragment, getString(R.string.tab_sent))
        requireView().viewPager.adapter = viewPagerAdapter
        requireView().tabBody.setupWithViewPager(requireView().viewPager)


        // Both requests go out after the pager is set up, and each result arrives in the matching
        // on...Requests callback.
        userPresenter.getSentRequests(setting.token)
        userPresenter.getReceivedRequests(setting.token)
    }


    override fun onGetSentRequests(sentResponse: List<DataItem>?, errorCode: Int?) {
        // A 4xx error code logs the user out
        if ((errorCode ?: 200).toString().startsWith("4")) {
            (requireActivity() as HomeActivity).logoutUser()
            return
        }
        // A null response keeps the previous list, but the child still refreshes.
        if (sentResponse != null) {
            sentFragment.pendingList = sentResponse
        }
        sentFragment.updatePendingList()
    }

    override fun onGetReceivedRequests(receivedResponse: List<DataItem>?, errorCode: Int?) {
        // Same 4xx check as for sent requests.
        if ((errorCode ?: 200).toString().startsWith("4")) {
            (requireActivity() as HomeActivity).logoutUser()
            return
        }

        if (receivedResponse != null) {
            receivedFragment.pendingList = receivedResponse
        }
        receivedFragment.updatePendingList()

    }


}
