/*
 * Pairs the category and interest lists; either may be null.
 */
package com.app.friendzone.model.beta

data class Cache(val categories: List<CategoriesItem>?,
                 val interests: List<InterestsItem>?)
