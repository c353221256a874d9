/*
 * An immutable wrapper that pairs a message with a nullable list of DataItem.
 */
package com.app.friendzone.model

data class Result(val data: List<DataItem>?, val message: String)
