/*
 * Wraps an Int list; not a data class, so equality is by identity.
 */
package com.app.friendzone.model.beta

class InterestsList(
    val interests:List<Int>
)
