package com.app.friendzone.model

import java.io.Serializable

/**
 * An interest category (parentId null) or a sub-interest of the category parentId. Gson stores it
 * under these property names.
 */
class Interest(
    val id: String?,
    val name: String?,
    val parentId: String?,
    val categoryParent: String?,
    val categoryId: String?,
    val icon: String?,
    val isChecked: Boolean
) : Serializable {
    companion object {
        // The "suggest a new interest" tile that closes the category grid.
        val ADD_NEW = Interest("add_new", "Suggest New", null, null, null, null, false)
    }
}
