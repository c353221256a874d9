package com.app.friendzone.model

/**
 * The sub-interest the suggestions are filtered by.
 */
data class Filter(val id: String?, val name: String?)
