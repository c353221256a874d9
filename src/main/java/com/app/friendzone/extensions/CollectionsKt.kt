/*
 * Adds list helpers for the feed: one orders interests so the user's own come first, the other
 * weaves ad placeholders into a suggestion list.
 */
package com.app.friendzone.extensions

import com.app.friendzone.model.AdFeedSuggestionItem
import com.app.friendzone.model.AdType
import com.app.friendzone.model.Interest
import com.app.friendzone.model.Suggestion

/**
 * The sort is stable, so interests whose id is in myInterests move to the front and each group
 * keeps its original order.
 */
fun ArrayList<Interest>.getSorted(myInterests: ArrayList<String>): ArrayList<Interest> {
    return ArrayList(this.sortedWith(compareByDescending { myInterests.contains(it.id) }))
}

/**
 * Adds an ad after every fourth suggestion, cycling SmallBanner, SmallBanner, Native; for 10
 * items, ads follow items 4 and 8, both SmallBanner.
 */
fun ArrayList<Suggestion>.insertBanners(): ArrayList<Suggestion> {
    val extendedList = arrayListOf<Suggestion>()
    val types = arrayListOf<AdType>()

    // Queues three types per 12 items, plus one extra set, so there are enough for the size/4
    // insertions.
    for (i in 0 until (size / 12) + 1) {
        types.add(AdType.SmallBanner)
        types.add(AdType.SmallBanner)
        types.add(AdType.Native)
    }

    for (i in 0 until size) {
        extendedList.add(this[i])

        if ((i + 1) % 4 == 0 && i != 0) {
            extendedList.add(AdFeedSuggestionItem(
                types.first()
            ))
            types.removeAt(0)
        }
    }

    return extendedList
}
