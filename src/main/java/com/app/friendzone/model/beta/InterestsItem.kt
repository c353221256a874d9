/*
 * Immutable interest record; Gson reads and writes categoryId under the JSON key category_id.
 */
package com.app.friendzone.model.beta

import com.google.gson.annotations.SerializedName

data class InterestsItem(
    @SerializedName("category_id")
    val categoryId: Int,
    val name: String,
    val icon: String,
    val id: Int
)
