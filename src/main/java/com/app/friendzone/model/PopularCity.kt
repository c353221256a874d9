/*
 * A mutable city entry with a picture and a checked flag, all defaulted.
 */
package com.app.friendzone.model

class PopularCity(var name: String = "", var additionalPicture: String = "", var isChecked: Boolean = false)
