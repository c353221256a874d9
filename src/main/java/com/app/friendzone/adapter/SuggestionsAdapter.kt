/*
 * Shows find-friends suggestions as cards or ad rows, choosing the kind by whether an item is an
 * AdFeedSuggestionItem. The list is held both in mSuggestions and in the companion field
 * oldListSuggestion. Every instance overwrites that field on creation and in setMSuggestions, so a
 * caller can diff a new list against the one shown last. Each card binds a nested horizontal
 * interests list, and its adapter controls the arrow.
 */
package com.app.friendzone.adapter

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.app.friendzone.R
import com.app.friendzone.activities.ProfileActivity
import com.app.friendzone.extensions.Try
import com.app.friendzone.model.AdFeedSuggestionItem
import com.app.friendzone.model.Suggestion
import com.app.friendzone.ui.MontserratRegularTextView
import com.app.friendzone.utils.Setting
import com.bumptech.glide.Glide
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView

/**
 * The find-friends cards, with the ad rows insertBanners adds. oldListSuggestion is the list the
 * adapter shows, kept for the next diff.
 */
class SuggestionsAdapter(list: ArrayList<Suggestion>, private val activity: FragmentActivity) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val CARD = 0
        private const val AD = 1
        /**
         * This is shared by all instances and holds the same list object the adapter was given,
         * not a copy.
         */
        var oldListSuggestion: ArrayList<Suggestion> = ArrayList()
    }

    private var mSuggestions: ArrayList<Suggestion> = list
    private val setting: Setting by lazy { Setting(activity) }

    init {
        oldListSuggestion = list
    }

    /**
     * This does not notify the adapter. A diff against oldListSuggestion must be computed before
     * this call, because afterwards both fields point to the new list.
     */
    fun setMSuggestions(list: ArrayList<Suggestion>) {
        mSuggestions = list
        oldListSuggestion = list
    }

    override fun getItemViewType(position: Int): Int =
        if (mSuggestions[position] is AdFeedSuggestionItem) AD else CARD

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        if (viewType == AD)
            AdHolder(LayoutInflater.from(activity).inflate(R.layout.item_suggestion_ad, parent, false))
        else
            SuggestionHolder(LayoutInflater.from(activity).inflate(R.layout.item_suggestion, parent, false))

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        Try {
            if (holder is SuggestionHolder) holder.bind(mSuggestions[position])
            else (holder as AdHolder).bind()
        }
    }

    override fun getItemCount(): Int = mSuggestions.size

    inner class SuggestionHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val avatar: ImageView = itemView.findViewById(R.id.suggestionAvatar)
        private val name: MontserratRegularTextView = itemView.findViewById(R.id.suggestionName)
        private val distance: MontserratRegularTextView = itemView.findViewById(R.id.suggestionDistance)
        private val area: MontserratRegularTextView = itemView.findViewById(R.id.suggestionArea)
        private val interests: RecyclerView = itemView.findViewById(R.id.suggestionInterests)
        private val rightArrow: ImageView = itemView.findViewById(R.id.suggestionRightArrow)

        fun bind(suggestion: Suggestion) {
            itemView.setOnClickListener {
                // Opens the profile with this suggestion's id. The listener is replaced on each
                // bind.
                activity.startActivity(Intent(activity, ProfileActivity::class.java).putExtra("userId", suggestion.id))
            }
            // A birthdate that does not parse leaves the name alone.
            name.text = try {
                "${suggestion.name}, ${suggestion.getAge("yyyy-MM-dd")}"
            } catch (e: Exception) {
                suggestion.name
            }
            distance.text = suggestion.getDistanceInKm(activity)
            // The city is shown when getArea returns null.
            area.text = suggestion.getArea(activity) ?: suggestion.city
            Try {
                Glide.with(activity)
                    .load(suggestion.avatar)
                    .circleCrop()
                    .placeholder(R.drawable.placeholder)
                    .into(avatar)
            }
            // The interests are copied into a new list for the nested adapter.
            val shared = ArrayList(suggestion.getInterests(setting))
            // The interests adapter hides the arrow once the last interest is shown.
            rightArrow.visibility = if (shared.isEmpty()) View.INVISIBLE else View.VISIBLE
            // A new layout manager and adapter are set on every bind, so a reused card does not
            // keep the previous user's interests.
            interests.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
            interests.adapter = UserShortInterestsAdapter(activity, shared, rightArrow)
        }
    }

    inner class AdHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val adView: AdView = itemView.findViewById(R.id.adViewSuggestion)

        fun bind() {
            // An ad is requested again each time an ad row is bound.
            adView.loadAd(AdRequest.Builder().build())
        }
    }
}
