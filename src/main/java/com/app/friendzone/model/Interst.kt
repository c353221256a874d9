package com.app.friendzone.model

/**
 * One interest of the cached catalogue (GET /categories), kept in the settings as Gson JSON.
 */
data class Interst(val id: String, val name: String, val category_id: Int, val icon: String)
