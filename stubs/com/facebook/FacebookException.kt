// Stand-in for the Facebook SDK's FacebookException: the error a login or Graph call reports.
package com.facebook

open class FacebookException(message: String?) : RuntimeException(message)
