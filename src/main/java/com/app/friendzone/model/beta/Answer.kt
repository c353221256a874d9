/*
 * Immutable holder pairing a BetaUser payload with a message text.
 */
package com.app.friendzone.model.beta

data class Answer(

    val `data`: BetaUser,
    val message: String
)
