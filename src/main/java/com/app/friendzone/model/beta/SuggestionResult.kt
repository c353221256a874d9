/*
 * Wraps a reply holding a message and suggestions, defaulting to an empty list.
 */
package com.app.friendzone.model.beta

import com.app.friendzone.model.Suggestion

class SuggestionResult(val message:String, val data: List<Suggestion> = listOf()) {
}
