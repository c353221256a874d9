/*
 * Lets the user choose interest categories and sub-interests from lists read through Setting, and
 * requires at least five sub-interests before finishing. onCreate fills a three-column category
 * grid, and the search box filters whichever grid is currently visible. Tapping a category builds
 * that category's sub-interest grid and swaps it in for the category grid. pickSubInterestsClick
 * swaps back and recomputes which categories count as selected. doneClick opens
 * EditProfileActivity, sends the selected ids through the presenter and stores them in Setting.
 */
package com.app.friendzone.activities

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager

import com.app.friendzone.R
import com.app.friendzone.adapter.InterestListAdapter
import com.app.friendzone.adapter.SubInterestListAdapter
import com.app.friendzone.extensions.Try
import com.app.friendzone.extensions.isVisible
import com.app.friendzone.extensions.toast
import com.app.friendzone.model.Interest
import com.app.friendzone.presenter.controllers.InterestsPresenterImpl
import com.app.friendzone.utils.Setting
import com.app.friendzone.view.InterestsView
import com.bumptech.glide.Glide
import kotlinx.android.synthetic.main.activity_interests.*

class InterestsActivity : AppCompatActivity(R.layout.activity_interests) , InterestsView {

    override fun onDestroy() {
        super.onDestroy()
        Try {
            doneButton.dispose()
            interestsPresenter.onDestroy()
        }
    }

    // Created lazily on first use, which here is doneClick or onDestroy.
    private val interestsPresenter : InterestsPresenterImpl by lazy { InterestsPresenterImpl(this,this) }

    var mInterestAdapter : InterestListAdapter? = null
    var mSubInterestAdapter : SubInterestListAdapter? = null

    private var mInterestsArray: ArrayList<Interest> = ArrayList()
    private var mSubInterestsArray: ArrayList<Interest> = ArrayList()
    
    // Sub-interest ids, shared with every SubInterestListAdapter built in onGetSubInterests, so
    // picks survive switching categories; doneClick calls toInt on each entry, so a non-numeric id
    // would throw there.
    private val mSelectedSubInterests = arrayListOf<String>()
    // Category ids marked as chosen; rebuilt in pickSubInterestsClick from the selected
    // sub-interests and handed back to the category adapter.
    val mSelectedInterests = arrayListOf<String>()

    val setting : Setting by lazy { Setting(this) }

    // Id of the category last opened through onCategory, used by pickSubInterestsClick to unmark
    // it when none of its sub-interests is selected.
    var categoryParentId : String?=null
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        loadInterests()

        searchTxt.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                Try{
                    // The sub-interest panel being visible decides which adapter receives the
                    // search text.
                    if (subInterestsLayout!!.visibility == View.VISIBLE){
                        mSubInterestAdapter?.filter?.filter(s)
                    }else{
                        mInterestAdapter?.filter?.filter(s)
                    }
                }
            }

            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

        })
    }



    private fun loadInterests() {
        onGetInterests(setting.loadCategories())
    }



    private fun onGetInterests(interests: List<Interest>?) {
        // interests must not be null here, because ArrayList's copy constructor throws on null.
        mInterestsArray = ArrayList(interests)

        // Top-level categories are the entries with a null parentId, while the full list is still
        // passed to the adapter.
        val categories = mInterestsArray.filter { it.parentId==null }.toMutableList()
        // The adapter draws this entry as the "suggest a new interest" tile.
        categories.add(Interest.ADD_NEW)

        mInterestAdapter = object : InterestListAdapter(
            this,
            categories as ArrayList<Interest>,
            mSelectedInterests,
            mInterestsArray
        ) {
            override fun onCategory(categoryId: String, categName: String, categoryImage: String) {

                categoryParentId = categoryId
                // Keeps the stored interests whose category_id, as a string, equals the tapped
                // categoryId, passing that string into three constructor arguments of each copy.
                val subInterests = ArrayList<Interest>(setting
                    .loadInterests()
                    .filter { it.category_id.toString() ==categoryId }
                    .map { interst
                        ->
                        Interest(interst.id, interst.name, interst.category_id.toString()
                        , interst.category_id.toString()
                        , interst.category_id.toString()
                        , interst.icon, false)
                    })

                // The sub-interest panel is shown before the category grid is hidden.
                onGetSubInterests(subInterests, null)

                interestsRecycler.isVisible(false)

                // The image is requested at categoryImg's current width and height.
                Glide.with(this@InterestsActivity)
                    .load(categoryImage)
                    .override(categoryImg.width, categoryImg.height)
                    .centerCrop()
                    .dontAnimate()
                    .into(categoryImg)

                categoryName.text = categName

                // The check mark reflects whether this category was already counted as selected.
                categoryCheck.isVisible(categoryId in mSelectedInterests)
            }
        }

        interestsRecycler.layoutManager = GridLayoutManager(
            this,
            3
        )
        interestsRecycler.adapter = mInterestAdapter

    }


    override fun onGetSubInterests(objResponse: ArrayList<Interest>?, errorCode: Int?) {
        subInterestsLayout!!.isVisible(true)

        // A null response yields an empty sub-interest grid.
        mSubInterestsArray = objResponse?:ArrayList()

        mSubInterestAdapter = SubInterestListAdapter(
            mSubInterestsArray,mSelectedSubInterests
        )

        try {
            subInterestsRecycler.layoutManager = GridLayoutManager(
                this, 3
            )
            subInterestsRecycler.adapter =
                mSubInterestAdapter
        }catch (e : Exception){
            toast(e.message!!)
        }
    }

    // Disabling the view blocks repeat taps; finish() does not end this method, so the presenter
    // call and the Setting write below still run.
    fun doneClick(v: View) {
        v.isEnabled = false
        startActivity(Intent(this,
            EditProfileActivity::class.java).also {
            it.putExtra("name",intent.getStringExtra("name"))
        })
        finish()

        interestsPresenter.setMyInterests(setting.token,mSelectedSubInterests.map { it.toInt() }.toMutableList())
        // The list's text form with spaces removed, e.g. ids "3" and "7" give "[3,7]".
        setting.interests = mSelectedSubInterests.toString().replace(" ","")
    }

    fun pickSubInterestsClick(v: View) {
        subInterestsLayout.isVisible(false)
        interestsRecycler.isVisible(true)

        // Only the open category's sub-interests are searched, so selected ids from other
        // categories add nothing here; each match adds its parentId once.
        for (interestId in mSelectedSubInterests) {
            for (sub in mSubInterestsArray) {
                if (sub.id == interestId) {
                    if (sub.parentId !in mSelectedInterests) {
                        mSelectedInterests.add(sub.parentId!!)
                    }
                    break
                }
            }
        }
        // Unselect the current category when none of its sub-interests is selected
        if (mSubInterestsArray.none { it.parentId == categoryParentId && it.id in mSelectedSubInterests}) {
            mSelectedInterests.remove(categoryParentId)
        }

        // Clearing the search and the filter restores the full category grid.
        searchTxt.setText("")
        mInterestAdapter?.filter?.filter("")

        // With 4 selections the hint shows and the done button hides; at 5 they swap.
        notPickedTxt.isVisible(mSelectedSubInterests.size<5)
        doneButton.isVisible(mSelectedSubInterests.size>=5)

        mInterestAdapter?.setSelectedArray(mSelectedInterests)
    }

}
