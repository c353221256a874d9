/*
 * Wraps a server reply carrying an optional Profile and a message, empty by default.
 */
package com.app.friendzone.model.beta

class Result (
    val data: Profile?,
    val message: String = ""
)
