/*
 * An immutable record of a named item with its id, avatar and creation time.
 */
package com.app.friendzone.model

data class DataItem(val creation_time: Long, val name: String, val _id: String, val avatar: String  )
