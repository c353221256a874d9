/*
 * Serializable pair of nullable deviceId and uId values.
 */
package com.app.friendzone.model

import java.io.Serializable

class UserFirebaseRow(
    var deviceId:String?,
    var uId:String?
):Serializable
