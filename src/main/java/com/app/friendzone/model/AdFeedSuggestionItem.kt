/*
 * A Suggestion subclass that carries only an AdType, with every profile field left at its default.
 */
package com.app.friendzone.model

class AdFeedSuggestionItem(
        var type: AdType):Suggestion()
