/*
 * Lets the user pick one interest from a list sorted by name and filtered by typed text, then
 * returns its id and name to the calling activity as the result. The list is built once from
 * Setting, and every keystroke replaces the adapter with a filtered copy.
 */
package com.app.friendzone.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.app.friendzone.R
import com.app.friendzone.adapter.InterestFilterListAdapterNew
import com.app.friendzone.model.Interest
import com.app.friendzone.utils.Setting
import kotlinx.android.synthetic.main.activity_search_interests.*

class SearchInterestsActivity : AppCompatActivity(R.layout.activity_search_interests) {
    // Each entry is mapped to Interest with category_id repeated as text in three fields and the
    // last flag set to false, then sorted by name.
    private val interests by lazy {
        val setting = Setting(this)
        setting.loadInterests().map {
            Interest(it.id, it.name, it.category_id.toString(), it.category_id.toString(), it.category_id.toString(), it.icon, false)
        }.sortedBy { it.name }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()

        interestsContainer.layoutManager = LinearLayoutManager(this)
        interestsContainer.adapter = InterestFilterListAdapterNew(this, interests)
        filterEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // This is a case-insensitive substring match on name, and an empty filter keeps
                // the whole list; for example, typing "ball" keeps only the names containing it.
                interestsContainer.adapter = InterestFilterListAdapterNew(
                        this@SearchInterestsActivity,
                        interests.filter { it.name?.toLowerCase()!!.contains(s.toString().toLowerCase()) }
                )
            }

            override fun afterTextChanged(s: Editable?) {}
        })
    }

    fun clickInterestFilter(interest: Interest) {
        val intent = Intent().apply {
            putExtra("filterId", interest.id)
            putExtra("filterName", interest.name)
        }
        // The caller reads the choice from the "filterId" and "filterName" extras.
        setResult(Activity.RESULT_OK, intent)

        finish()
    }

    fun closeActivity(v: View) {
        finish()
    }
}
