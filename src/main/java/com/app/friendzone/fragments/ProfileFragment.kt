/*
 * Shows the signed-in user's own profile: avatar, name with age, bio, language and a grid of
 * interests, all read from the profile held by Setting. Click listeners and the banner ad are set
 * up once the view exists. The screen is filled again on every onStart, so changes made in other
 * screens appear when the user comes back. Buttons open the full-size avatar, the profile editor,
 * or the interests screen inside the same activity. Failures in each step are caught, so a missing
 * view or bad data leaves that part of the screen unfilled instead of crashing.
 */
package com.app.friendzone.fragments

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.app.friendzone.R
import com.app.friendzone.activities.EditProfileActivity
import com.app.friendzone.activities.FullImageActivity
import com.app.friendzone.adapter.ProfileGridViewAdapter
import com.app.friendzone.extensions.Try
import com.app.friendzone.extensions.getDefaultAvatarTransform
import com.app.friendzone.extensions.isVisible
import com.app.friendzone.extensions.toFormatDate
import com.app.friendzone.model.beta.Profile
import com.app.friendzone.ui.AldoApacheTextView
import com.app.friendzone.ui.ExpandableHeightGridView
import com.app.friendzone.ui.MontserratRegularButton
import com.app.friendzone.ui.MontserratRegularTextView
import com.app.friendzone.utils.SendAnalytics
import com.app.friendzone.utils.Setting
import com.app.friendzone.utils.Utils
import com.bumptech.glide.Glide
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView

class ProfileFragment : Fragment(R.layout.profile_fragment) {
    /**
     * Created on first use from ctx, so it can only be touched once the fragment is attached to an
     * activity.
     */
    private val setting by lazy { Setting(ctx) }
    /**
     * Starts false, meaning the grid is collapsed to 8 interests; showAllInterests flips it.
     */
    private var showAllInterests = false
    private var mProfileAdapter: ProfileGridViewAdapter? = null
    /**
     * Reads setting.profile again on every access instead of keeping a copy, so each use sees the
     * latest stored profile.
     */
    private val user: Profile
        get() = setting.profile
    val ctx: FragmentActivity by lazy {
        requireActivity()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Try(action = {
            SendAnalytics.screenAnalytics(ctx, "View_MyProfile")


            requireView().findViewById<MontserratRegularButton>(R.id.interestsButton).setOnClickListener {
                toEditInterests()
            }

            requireView().findViewById<MontserratRegularButton>(R.id.profileButton).setOnClickListener {
                toEditProfile()
            }

            requireView().findViewById<ImageView>(R.id.userAvatar).setOnClickListener {
                toFullImg()
            }
            requireView().findViewById<ImageView>(R.id.arrowDown).setOnClickListener {
                showAllInterests()
            }
        })
        // The ad is loaded only for users without a subscription, in its own Try so an ad failure
        // does not undo the listeners set up above.
        Try(action = {
            if (!setting.isHaveSubscription) {
                val adRequest = AdRequest.Builder().build()
                 requireView().findViewById<AdView>(R.id.adViewMyProfile).loadAd(adRequest)
            }
        })

    }

    override fun onStart() {
        super.onStart()
        // Rendering here rather than in onViewCreated refreshes the screen each time the fragment
        // becomes visible again, for example after returning from EditProfileActivity.
        onMeLoaded(user)
    }

    private fun onMeLoaded(profile: Profile) {
        try {
            requireView().findViewById<LinearLayout>(R.id.infoLayout).requestFocus()
            // An empty avatar string falls back to the placeholder drawable; Glide is sized to the
            // ImageView's current width and height in both cases.
            if (profile.avatar.length > 0)
                Glide.with(ctx).load(profile.avatar).apply(getDefaultAvatarTransform()).placeholder(R.drawable.placeholder)
                        .override(requireView().findViewById<ImageView>(R.id.userAvatar).width, requireView().findViewById<ImageView>(R.id.userAvatar).height)
                        .error(R.drawable.placeholder)
                        .into( requireView().findViewById<ImageView>(R.id.userAvatar))
            else
                Glide.with(ctx).load(R.drawable.placeholder)
                        .override(requireView().findViewById<ImageView>(R.id.userAvatar).width, requireView().findViewById<ImageView>(R.id.userAvatar).height)
                        .into( requireView().findViewById<ImageView>(R.id.userAvatar))

            // The birthdate is converted to the yyyy-MM-dd form before Utils.getAge works out the
            // age shown after the name.
            val age = Utils.getAge(profile.birthdate.toFormatDate("yyyy-MM-dd"))
            requireView().findViewById<MontserratRegularTextView>(R.id.userName).text = "${profile.name}, $age"
            requireView().findViewById<MontserratRegularTextView>(R.id.userAbout).text = getString(R.string.about_x, profile.name)
            requireView().findViewById<MontserratRegularTextView>(R.id.userBio).text = profile.userInfo
            requireView().findViewById<MontserratRegularTextView>(R.id.userLanguage).text = profile.language

            if (!profile.interests.isNullOrEmpty()) {
                // Only the first 8 interests are shown until the list is expanded
                val list = if (profile.interests!!.size > 8) ArrayList(profile.getInterests(ctx).subList(0, 8)) else profile.getInterests(ctx)

                // The expand arrow appears only when there are more than 8 interests, which is the
                // only case where toggling has more to show.
                if (profile.getInterests(ctx).size > 8)  requireView().findViewById<ImageView>(R.id.arrowDown).isVisible(true)


                val shownInterests = ArrayList(list)
                val checkedIds = arrayListOf<String>()

                // A new adapter replaces any earlier one on every onStart, so showAllInterests
                // always acts on the grid currently on screen.
                mProfileAdapter = ProfileGridViewAdapter(ctx, shownInterests, checkedIds)
                requireView().findViewById<ExpandableHeightGridView>(R.id.interestsGridView).isVisible(true)
                requireView().findViewById<ExpandableHeightGridView>(R.id.interestsGridView).setExpanded(true)
                requireView().findViewById<ExpandableHeightGridView>(R.id.interestsGridView).adapter = mProfileAdapter
            }
        } catch (ignore: Exception) {
        }

    }

    /**
     * Each tap switches between the full interest list and its first 8 entries, and swaps the
     * arrow icon to match the new state.
     */
    fun showAllInterests() {
        Try(action = {
            showAllInterests = !showAllInterests
            mProfileAdapter?.setList(if (showAllInterests) ArrayList(user.getInterests(ctx)) else ArrayList(user.getInterests(ctx).subList(0, 8)))
            requireView().findViewById<ImageView>(R.id.arrowDown).setImageResource(if (showAllInterests) R.drawable.arrow_up else R.drawable.arrow_down)
        })

    }

    /**
     * The avatar URL goes to FullImageActivity under the key avatar, and a fade animation replaces
     * the default activity transition.
     */
    fun toFullImg() {
        Try(action = {
            val intent = Intent(ctx, FullImageActivity::class.java)
            intent.putExtra("avatar", user.avatar)
            ctx.startActivity(intent)
            ctx.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        })

    }

    fun toEditProfile() {
        Try(action = {
            val user = user
            val intent = Intent(ctx, EditProfileActivity::class.java)
            intent.putExtra("fromProfile", true)
            intent.putExtra("profileName", user.name)
            intent.putExtra("profileBirthday", user.birthdate)
            intent.putExtra("profileGender", user.gender)
            intent.putExtra("profileLanguages", user.language)
            intent.putExtra("profileCity", user.city)
            intent.putExtra("profileUserInfo", user.userInfo)
            intent.putExtra("profileAvatar", user.avatar)
            ctx.startActivity(intent)
        })
    }

    /**
     * The interests screen replaces this fragment in content_frame and is put on the back stack,
     * so Back returns to the profile; the activity's title and top image are changed to match.
     */
    fun toEditInterests() {
        Try(action = {
            val activity = requireActivity()
            val transaction = activity.supportFragmentManager.beginTransaction()
            transaction.replace(R.id.content_frame, InterestsFragment())
            transaction.addToBackStack(null)
            transaction.commit()
            activity.findViewById<AldoApacheTextView>(R.id.titleTop).text = activity.getString(R.string.interests)
            activity.findViewById<ImageView>(R.id.yellowTopImage).setImageResource(R.drawable.yellow_polygon)
        })
    }
}
