/*
 * Category entry; the constructor defaults name and icon to empty and id to 0.
 */
package com.app.friendzone.model.beta

data class CategoriesItem(val name: String = "",
                          val icon: String = "",
                          val id: Int = 0)
