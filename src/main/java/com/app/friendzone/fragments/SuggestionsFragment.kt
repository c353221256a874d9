/*
 * Shows a pull-to-refresh list of suggestions, with a local interest filter and a server-side age
 * and location filter. Loading starts in getSuggestions, which asks the interests presenter; the
 * result arrives in onGetSuggestions. That method builds a SuggestionsState, and bind turns the
 * state into stubs, dialogs, the filter label and the adapter contents through setSuggestions.
 * mSuggestionsArray keeps the unfiltered list, and isFilterWorking tells bind whether it may
 * overwrite it. Almost every UI step runs inside Try, so a failing view lookup is logged and the
 * next step still runs.
 */
package com.app.friendzone.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.app.friendzone.R
import com.app.friendzone.activities.AgeAndLocationFilterActivity
import com.app.friendzone.activities.HomeActivity
import com.app.friendzone.activities.SearchInterestsActivity
import com.app.friendzone.adapter.SuggestionDiffUtil
import com.app.friendzone.adapter.SuggestionsAdapter
import com.app.friendzone.extensions.insertBanners
import com.app.friendzone.extensions.isNull
import com.app.friendzone.extensions.isVisible
import com.app.friendzone.model.Filter
import com.app.friendzone.model.Suggestion
import com.app.friendzone.presenter.controllers.InterestsPresenterImpl
import com.app.friendzone.presenter.controllers.UserPresenterImpl
import com.app.friendzone.ui.MontserratRegularTextView
import com.app.friendzone.utils.Setting
import com.app.friendzone.view.InterestsView
import com.app.friendzone.view.UserView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

class SuggestionsFragment() : Fragment(R.layout.suggestions_fragment), InterestsView, UserView {

    /**
     * Created on first use with this fragment as the callback view, and released again in
     * onDestroyView.
     */
    private val interestsPresenter: InterestsPresenterImpl by lazy {
        InterestsPresenterImpl(context, this)
    }

    private val userPresenter: UserPresenterImpl by lazy {
        UserPresenterImpl(context, this)
    }

    /**
     * Created once by the first setSuggestions call; later lists reach it through a DiffUtil diff.
     */
    internal var suggestionsAdapter: SuggestionsAdapter? = null

    /**
     * Last unfiltered result; applyFilters filters from it and clearFilter restores it.
     */
    var mSuggestionsArray = ArrayList<Suggestion>()
    /**
     * Default page size for getSuggestions; no code here changes mOffset, so every request starts
     * at offset 0.
     */
    private var mLimit = 100
    private var mOffset = 0
    /**
     * While true, bind leaves mSuggestionsArray untouched so that the full list survives a
     * filtered view.
     */
    private var isFilterWorking = false
    private var lastOffsetVertical = 0
    private var reloadCount = 0

    internal val setting: Setting by lazy {
        Setting(requireContext())
    }

    /**
     * Assumes the host activity is HomeActivity; any other host throws ClassCastException, which
     * the surrounding Try swallows.
     */
    internal val ctx: HomeActivity by lazy { requireActivity() as HomeActivity }

    private var subInterestsFiltered: Filter? = null

    private var fragmentState: SuggestionsState? = null

    override fun onDestroyView() {
        super.onDestroyView()
        interestsPresenter.onDestroy()
        userPresenter.onDestroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        Try {

            requireView().findViewById<RecyclerView>(R.id.suggestionsRecyclerView).apply {
                layoutManager = LinearLayoutManager(ctx)
                setHasFixedSize(true)
                setItemViewCacheSize(20)
            }

            // Rebinds whatever list the fragment already holds, so a recreated view shows the
            // earlier results before the reload finishes.
            setSuggestions(mSuggestionsArray)

            // Pull-to-refresh reloads with forceCalculate false, the same as the initial load
            // below.
            requireView().findViewById<SwipeRefreshLayout>(R.id.swiperefresh).setOnRefreshListener {
                startLoadAnimation()
                getSuggestions(forceCalculate = false)
            }

            requireView().findViewById<LinearLayout>(R.id.ageAndLocationFilter).setOnClickListener {
                startActivityForResult(
                    Intent(ctx, AgeAndLocationFilterActivity::class.java),
                    FILTER_AGE_AND_LOCATION_RESULT
                )
            }

            requireView().findViewById<LinearLayout>(R.id.filterLayout).setOnClickListener {
                toFilters()
            }

            requireView().findViewById<RelativeLayout>(R.id.iconsView).setOnClickListener {
                toFilters()
            }

            getSuggestions(false)
        }
    }

    /**
     * Binds an empty state before requesting, which clears the stubs, resets the filter label and
     * empties the list. When no filter is active, bind also replaces mSuggestionsArray with that
     * empty list until the response arrives.
     */
    private fun getSuggestions(forceCalculate: Boolean, limit: Int = mLimit) {
        Try {
            lastOffsetVertical = 0
            bind(SuggestionsState())
            startLoadAnimation()
            interestsPresenter.getSuggestions(setting.token, limit, mOffset, forceCalculate)
        }
    }

    private fun clearFilter() {
        Try {
            Log.e("test", mSuggestionsArray.isNull().toString())
            mSuggestionsArray.forEach {
                Log.e("test", it.name)
            }
            // isFilterWorking must be false before bind runs, so that bind stores the restored
            // list as the unfiltered one again.
            subInterestsFiltered = null
            isFilterWorking = false
            bind(SuggestionsState(suggestionsList = mSuggestionsArray))
        }
    }

    /**
     * One button serves both actions: with a filter active it clears it, otherwise it opens
     * interest selection.
     */
    internal fun toFilters() {
        Try {
            if (isFilterWorking) {
                clearFilter()
            } else {
                startActivityForResult(
                    Intent(ctx, SearchInterestsActivity::class.java),
                    FILTER_CODE_RESULT
                )
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Try {
            // RESULT_OK with data builds the filter from the "filterId" and "filterName" extras
            // and applies it. Any other result code clears the filter; RESULT_OK with null data
            // does nothing.
            if (requestCode == FILTER_CODE_RESULT) {
                if (resultCode == Activity.RESULT_OK) {
                    data?.apply {
                        subInterestsFiltered = Filter(
                            getStringExtra("filterId"),
                            getStringExtra("filterName")
                        )
                        applyFilters()
                    }
                } else {
                    clearFilter()
                }
            } else if (requestCode == FILTER_AGE_AND_LOCATION_RESULT && data != null) {
                // Reads the saved age and location filter. Missing coordinates fall back to the
                // stored location and missing ages to 18 and 55, so an empty filter searches ages
                // 18–55 around the user.
                val filter = setting.filterAgeAndLocation
                startLoadAnimation()
                // Uses a separate presenter instance rather than interestsPresenter.
                InterestsPresenterImpl(requireContext(), this).getFilteredSuggestions(
                    setting.token,
                    filter.latitude ?: setting.latitude.toDouble(),
                    filter.longitude ?: setting.longitude.toDouble(),
                    filter.minAge ?: 18,
                    filter.maxAge ?: 55
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onGetSuggestions(objResponse: ArrayList<Suggestion>?, tryReload: Boolean, errorCode: Int?) {
        Try {
            // Any 4xx response means the session is no longer valid
            if ((errorCode ?: 200).toString().startsWith("4")) {
                ctx.logoutUser()
                return@Try
            }
            val state = SuggestionsState()
            state.suggestionsList = objResponse ?: arrayListOf()
            // Stored before bind so that clearFilter and applyFilters work from this response.
            mSuggestionsArray = state.suggestionsList
            // An empty list picks one stub in order: no interests leads to the interests dialog;
            // else an empty language leads to the languages dialog; else a 2xx code shows the
            // balloon stub. Otherwise the robot stub shows; a null code maps to 0 here, so it gets
            // the robot stub.
            if (state.suggestionsList.isEmpty()) {
                if (setting.profile.interests.isNullOrEmpty()) {
                    state.isShowInterestsEmptyDialog = true
                } else {
                    if (setting.profile.language.isEmpty()) {
                        state.isShowLanguagesEmptyDialog = true
                    } else {
                        if ((errorCode ?: 0).toString().startsWith("2")) {
                            state.isShowBaloonStub = true
                        } else {
                            state.isShowRobotStub = true
                        }
                    }
                }
            }
            // Scrolls back to the top so the new list is seen from its first item.
            requireView().findViewById<RecyclerView>(R.id.suggestionsRecyclerView).layoutManager?.scrollToPosition(
                0
            )
            bind(state)
        }
    }

    /**
     * Keeps suggestions having an interest whose toString equals the filter id. For example, id
     * "12" matches an item whose interests contain 12. An empty match shows the noResults text,
     * and any exception falls back to the full list.
     */
    private fun applyFilters() {
        try {
            isFilterWorking = true
            var matches = arrayListOf<Suggestion>()
            try {
                matches =
                    ArrayList(mSuggestionsArray.filter { item -> item.interests?.any() { subInterestsFiltered?.id == it.toString() } == true })
            } catch (e: Exception) {
            }
            if (isFilterWorking) {
                bind(
                    SuggestionsState(
                        suggestionsList = matches,
                        isFiltered = true,
                        isShowFilterStub = matches.isEmpty()
                    )
                )
            } else {
                bind(SuggestionsState(suggestionsList = mSuggestionsArray))
            }
        } catch (e: Exception) {
            bind(SuggestionsState(suggestionsList = mSuggestionsArray))
        }
    }

    /**
     * Called by the delayed callback in startLoadAnimation.
     */
    internal fun stopLoadAnimation() {
        Try {
            requireView().findViewById<SwipeRefreshLayout>(R.id.swiperefresh).isRefreshing = false
        }
    }

    /**
     * Hides the robot stub and shows the spinner. The spinner then stops after 5000 ms whether or
     * not a response has arrived; bind also stops it earlier on success.
     */
    internal fun startLoadAnimation() {
        Try {
            requireView().findViewById<LinearLayout>(R.id.stub_empty).isVisible(false)
        }
        Try {
            requireView().findViewById<SwipeRefreshLayout>(R.id.swiperefresh).isRefreshing = true
        }
        Try {
            Handler().postDelayed({
                stopLoadAnimation()
            }, TIMEOUT_LOAD_ANIMATION)
        }
    }

    /**
     * Non-subscribers get banners inserted by insertBanners before the list reaches the adapter.
     * The adapter receives the new list before dispatchUpdatesTo, so it reports the new item
     * counts when notified. The diff compares against the adapter's static oldListSuggestion, not
     * against the list passed in.
     */
    internal fun setSuggestions(suggestions: ArrayList<Suggestion>) {
        Try {
            val mass = if (setting.isHaveSubscription) {
                suggestions
            } else {
                suggestions.insertBanners()
            }
            if (suggestionsAdapter.isNull()) {
                suggestionsAdapter = SuggestionsAdapter(mass, requireActivity())
                requireView().findViewById<RecyclerView>(R.id.suggestionsRecyclerView).adapter =
                    suggestionsAdapter
            } else {
                Try {
                    val diffCallback =
                        SuggestionDiffUtil(
                            SuggestionsAdapter.oldListSuggestion,
                            mass
                        )
                    val diffResult = DiffUtil.calculateDiff(diffCallback)
                    suggestionsAdapter?.setMSuggestions(mass)
                    diffResult.dispatchUpdatesTo(suggestionsAdapter!!)
                }
            }
            // Preloads each avatar at 100x100 into Glide's disk cache; it iterates the list
            // without banners.
            suggestions.forEach {
                Try {
                    Glide.with(this)
                        .load(it.avatar)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .override(100, 100)
                        .submit()
                }
            }
        }
    }

    /**
     * Runs the block and logs any Exception message under the tag "try", then continues. Because
     * the function is inline, return@Try in a caller leaves only the block.
     */
    internal inline fun Try(action: () -> Unit) { try { action() } catch (e: Exception) { Log.e("try", e.message ?: "error") } }

    /**
     * Each part is wrapped separately so that one missing view does not stop the list update that
     * follows it.
     */
    private fun bind(state: SuggestionsState) {
        fragmentState = state
        Try {
            requireView().findViewById<LinearLayout>(R.id.stub_empty).isVisible(state.isShowRobotStub)
        }
        Try {
            requireView().findViewById<MontserratRegularTextView>(R.id.noResults).isVisible(state.isShowFilterStub)
        }
        Try {
            // Confirming the dialog sends the user to the interests screen via HomeActivity.
            if (state.isShowInterestsEmptyDialog) {
                AlertDialog.Builder(ctx)
                    .setTitle(R.string.missing_interests_stub_title)
                    .setMessage(R.string.missing_interests_stub_message)
                    .setPositiveButton("OK") { di, _ ->
                        ctx.initInterestsFragment()
                        di.dismiss()
                    }.show()
            }
        }
        Try {
            // Confirming sends the user to the profile editor to add a language.
            if (state.isShowLanguagesEmptyDialog) {
                AlertDialog.Builder(ctx)
                    .setTitle(R.string.missing_languages_stub_title)
                    .setMessage(R.string.missing_languages_stub_message)
                    .setPositiveButton("OK") { di, _ ->
                        ctx.startEditor()
                        di.dismiss()
                    }.show()
            }
        }
        Try {
            // Unfiltered state shows the "filter here" text with arrowClear; filtered state shows
            // "remove filter" with arrowSelect.
            if (!state.isFiltered) {
                requireView().findViewById<MontserratRegularTextView>(R.id.filterText).text =
                    getString(R.string.filter_here)
                requireView().findViewById<ImageView>(R.id.arrowClear).visibility = View.VISIBLE
                requireView().findViewById<ImageView>(R.id.arrowSelect).visibility = View.GONE
            } else {
                requireView().findViewById<MontserratRegularTextView>(R.id.filterText).text =
                    getString(R.string.remove_filter)
                requireView().findViewById<ImageView>(R.id.arrowClear).visibility = View.GONE
                requireView().findViewById<ImageView>(R.id.arrowSelect).visibility = View.VISIBLE
            }
        }
        Try {
            // Only unfiltered states replace the stored list, so filtered matches never become the
            // base for a later filter.
            if (!isFilterWorking) {
                mSuggestionsArray = state.suggestionsList
            }
            setSuggestions(state.suggestionsList)
            requireView().findViewById<SwipeRefreshLayout>(R.id.swiperefresh).isRefreshing = false
        }
        Try {
            requireView().findViewById<LinearLayout>(R.id.baloon_stub).visibility =
                if (state.isShowBaloonStub) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
        }
    }

    /**
     * Describes a single screen render; each boolean enables a stub or dialog, and all default to
     * off with an empty list.
     */
    class SuggestionsState(
        var isShowRobotStub: Boolean = false,
        var isShowInterestsEmptyDialog: Boolean = false,
        var isShowLanguagesEmptyDialog: Boolean = false,
        var suggestionsList: ArrayList<Suggestion> = arrayListOf(),
        var isFiltered: Boolean = false,
        var isShowFilterStub: Boolean = false,
        var isShowBaloonStub: Boolean = false
    )

    companion object {
        /**
         * Request codes that onActivityResult uses to tell the two filter screens apart.
         */
        const val FILTER_CODE_RESULT = 1
        const val FILTER_AGE_AND_LOCATION_RESULT = 202
        private const val TIMEOUT_LOAD_ANIMATION = 5000L
    }

}
