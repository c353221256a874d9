/*
 * The two ad kinds, SmallBanner and Native, used by AdFeedSuggestionItem.
 */
package com.app.friendzone.model

enum class AdType {
    SmallBanner,
    Native
}
