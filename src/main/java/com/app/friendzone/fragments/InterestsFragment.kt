/*
 * Lets the user choose interests in two levels: a grid of categories and, after tapping one, a
 * grid of that category's sub-interests, both built from lists cached in Setting. On view creation
 * onMeLoaded runs with the stored profile, which builds the category grid and fills the selected
 * interest and category id lists. The adapters receive these same list objects. The category
 * button closes the sub-interest panel, recomputes which categories count as selected, and shows
 * Done only at five or more picks. Done saves the ids, then reloads the profile before opening
 * suggestions; any error code starting with 4 logs the user out.
 */
package com.app.friendzone.fragments

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.GridLayoutManager
import com.app.friendzone.R
import com.app.friendzone.activities.HomeActivity
import com.app.friendzone.adapter.InterestListAdapter
import com.app.friendzone.adapter.SubInterestListAdapter
import com.app.friendzone.extensions.Try
import com.app.friendzone.extensions.finish
import com.app.friendzone.extensions.isVisible
import com.app.friendzone.extensions.toast
import com.app.friendzone.model.Interest
import com.app.friendzone.model.beta.Profile
import com.app.friendzone.presenter.controllers.InterestsPresenterImpl
import com.app.friendzone.presenter.controllers.UserPresenterImpl
import com.app.friendzone.utils.SendAnalytics
import com.app.friendzone.utils.Setting
import com.app.friendzone.view.InterestsView
import com.app.friendzone.view.UserView
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.interests_fragment.*

class InterestsFragment : Fragment(R.layout.interests_fragment), InterestsView, UserView {
    // Used only for onDestroy when the view goes; toMain builds its own presenter instance for the
    // save.
    private val interestsPresenter by lazy { InterestsPresenterImpl(context, this) }

    private var categories = ArrayList<Interest>()
    private var interests = ArrayList<Interest>()

    // The adapters receive these exact list objects, so they are never reassigned, only added to
    // or removed from.
    private val selectedCategoriesIds = ArrayList<String>()
    private val selectedInterestsIds = ArrayList<String>()

    // Set in onCategory and read by pickSubInterests to decide whether the open category stays
    // selected.
    private var categoryParentId: String? = null

    // Starts as a copy of the profile's interest ids in onMeLoaded; toMain then removes every id
    // still selected.
    private val mSubinterestsToRemoveArray = ArrayList<String>()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Try {
            // Follows the same path as a profile reply, with a null error code whose string "null"
            // never starts with 4, so logout is skipped.
            onMeLoaded(setting.profile, null)
            SendAnalytics.screenAnalytics(ctx, "View_MyInterests")
            initView()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        interestsPresenter.onDestroy()
    }

    override fun onDestroy() {
        super.onDestroy()
        Try { doneButton.dispose() }
    }

    private fun toMain() {
        Try {
            doneButton.isEnabled = false
            doneButton.startAnimation()

            // Example: profile ids 3 and 7 with selections 7 and 9 leave only 3 in the list.
            selectedInterestsIds.forEach {
                if (mSubinterestsToRemoveArray.contains(it)) {
                    mSubinterestsToRemoveArray.remove(it)
                }
            }

            // toInt requires every selected id to be a numeric string.
            InterestsPresenterImpl(ctx, this).setMyInterests(
                setting.token,
                selectedInterestsIds.map { it.toInt() }
            )
        }
    }

    override fun onMyInterestsUpdated(isSuccess: Boolean, errorCode: Int?) {
        Try {
            // errorCode is nullable and null.toString() gives "null", so only codes such as 401 or
            // 403 log out; 500 or null fall through to the isSuccess check.
            if (errorCode.toString().startsWith("4")) {
                (requireActivity() as HomeActivity).logoutUser()
                return@Try
            }
            // A failed save keeps the screen, with Done offered again.
            if (!isSuccess) {
                doneButton.revertAnimation()
                ctx.toast(R.string.error_generic)
                return@Try
            }

            // After a successful save the profile is fetched again, so Setting holds the profile
            // returned after the update.
            UserPresenterImpl(ctx, object : UserView {
                override fun onMeLoaded(profile: Profile?, errorCode: Int?) {
                    if (errorCode.toString().startsWith("4")) {
                        (requireActivity() as HomeActivity).logoutUser()
                        return
                    }

                    if (profile != null) {
                        setting.profile = profile
                        // Stores the interests' string form with each space replaced by a comma.
                        setting.interests = profile.interests.toString().replace(" ".toRegex(), ",")
                    }

                    doneButton.isEnabled = true
                    // The finish animation ends by opening the suggestions screen through
                    // HomeActivity.
                    doneButton.finish(
                        R.color.colorBlue,
                        R.drawable.ic_baseline_check_100
                    ) {
                        Try { (activity as HomeActivity).initSuggestionsFragment() }
                    }
                }
            }).getMe(
                setting.token
            )
        }
    }

    private fun pickSubInterests() {
        Try {
            subInterestsLayout.isVisible(false)
            interestsRecycler.isVisible(true)

            // interests holds only the open category's items, so only that category's parent id
            // can be added here.
            selectedInterestsIds.forEach { selectedInterestId ->
                interests.forEach { interest ->
                    if (interest.id == selectedInterestId) {
                        if (!selectedCategoriesIds.contains(interest.parentId)) {
                            selectedCategoriesIds.add(interest.parentId!!)
                        }
                    }
                }
            }

            // Drop the open category when none of its sub-interests is selected
            if (!interests.any { interest -> interest.parentId == categoryParentId && selectedInterestsIds.contains(interest.id) }) {
                selectedCategoriesIds.remove(categoryParentId)
            }

            searchTxt.setText("")
            categoriesAdapter?.filter?.filter("")

            // Five is the threshold: with 4 picks the hint shows and Done hides; with 5 this
            // flips.
            notPickedTxt.isVisible(selectedInterestsIds.size < 5)
            doneButton.isVisible(selectedInterestsIds.size >= 5)

            categoriesAdapter?.setSelectedArray(selectedCategoriesIds)
        }
    }

    private fun initView() {
        Try {
            searchTxt.setOnClickListener {
                SendAnalytics.screenAnalytics(
                    ctx,
                    "MyInterests_Search"
                )
            }

            searchTxt.addTextChangedListener(object : TextWatcher {
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    try {
                        // One search box filters whichever grid is showing, chosen by the
                        // sub-interest panel's visibility.
                        if (subInterestsLayout.visibility == View.VISIBLE) {
                            interestsAdapter?.filter?.filter(s.toString())
                        } else {
                            categoriesAdapter?.filter?.filter(s.toString())
                        }
                    } catch (e: Exception) {
                    }
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun afterTextChanged(s: Editable?) {}
            })

            doneButton.setOnClickListener { toMain() }

            categoryButton.setOnClickListener { pickSubInterests() }
        }
    }

    private fun onGetInterests(categoriesList: List<Interest>) {
        try {
            categories = ArrayList(categoriesList)

            categoriesAdapter = object : InterestListAdapter(
                ctx,
                ArrayList(categories.filter { it.parentId == null }),
                selectedCategoriesIds,
                categories
            ) {
                override fun onCategory(categoryId: String, categName: String, categoryImage: String) {
                    // Remembered so that pickSubInterests can check whether this category still
                    // has any selected item.
                    categoryParentId = categoryId

                    // Sub-interests come from the cached interest list filtered by category id.
                    // The null error code keeps onGetSubInterests from logging out.
                    onGetSubInterests(setting.loadInterests()
                        .filter { it.category_id.toString() == categoryId }
                        .map {
                            Interest(
                                it.id,
                                it.name,
                                it.category_id.toString(),
                                it.category_id.toString(),
                                it.category_id.toString(),
                                it.icon,
                                false
                            )
                        }
                        .toCollection(ArrayList()), null)
                    interestsRecycler.isVisible(false)
                    Picasso.get()
                        .load(categoryImage)
                        .resize(250, 250)
                        .centerCrop()
                        .into(categoryImg)
                    categoryName.text = categName
                    // The header check shows whether this category id is already selected.
                    categoryCheck.isVisible(selectedCategoriesIds.contains(categoryId))
                }
            }
            interestsRecycler.layoutManager = GridLayoutManager(context, 3)
            // Appended after the adapter is built, so Interest.ADD_NEW follows the categories as
            // the last entry.
            categoriesAdapter?.mInterestsArray?.add(Interest.ADD_NEW)
            interestsRecycler.adapter = categoriesAdapter
        } catch (e: Exception) {
        }
    }

    override fun onGetSubInterests(objResponse: ArrayList<Interest>?, errorCode: Int?) {
        if (errorCode.toString().startsWith("4")) {
            (requireActivity() as HomeActivity).logoutUser()
            return
        }

        try {
            subInterestsLayout.isVisible(true)

            // A null response gives an empty grid rather than keeping the previous category's
            // items.
            interests = objResponse ?: ArrayList()

            interestsAdapter = SubInterestListAdapter(interests, selectedInterestsIds)
            subInterestsRecycler.layoutManager = GridLayoutManager(context, 3)
            subInterestsRecycler.adapter = interestsAdapter
        } catch (e: Exception) {
        }
    }

    override fun onMeLoaded(profile: Profile?, errorCode: Int?) {
        if (errorCode.toString().startsWith("4")) {
            (requireActivity() as HomeActivity).logoutUser()
            return
        }
        Try {
            // Builds the category grid before selections are added; the adapter holds the same
            // selectedCategoriesIds list filled below.
            onGetInterests(setting.loadCategories())

            if (profile != null) {
                profile.getInterests(ctx)?.forEach {
                    // A null id or categoryId throws at !! and is caught for that item alone; if
                    // only categoryId is null, the interest id is still kept.
                    try {
                        selectedInterestsIds.add(it.id!!)
                        if (!selectedCategoriesIds.contains(it.categoryId)) {
                            selectedCategoriesIds.add(it.categoryId!!)
                        }
                    } catch (e: Exception) {
                    }
                }
            }

            mSubinterestsToRemoveArray.addAll(selectedInterestsIds)
        }
    }

    // Returns false after closing the sub-interest panel and true when the category grid is
    // already showing.
    fun goBack(): Boolean {
        return if (subInterestsLayout.visibility == View.VISIBLE) {
            subInterestsLayout.isVisible(false)
            interestsRecycler.isVisible(true)
            false
        } else true
    }

    // Lazy so that requireContext and requireActivity run on first use, after attachment, not at
    // construction, where they would throw.
    private val setting: Setting by lazy { Setting(requireContext()) }
    private val ctx: FragmentActivity by lazy { requireActivity() }
    // Null until onGetInterests builds it, hence the safe calls elsewhere.
    var categoriesAdapter: InterestListAdapter? = null
    // Replaced each time a category is opened.
    var interestsAdapter: SubInterestListAdapter? = null
}
