// Stand-in for the Facebook SDK's FacebookSdk (sign-in service, not rebuilt): the stand-in needs no
// app id or Facebook app, so initialising sets nothing up. See LoginManager for where the account comes from.
package com.facebook

import android.content.Context

object FacebookSdk {

    @JvmStatic
    fun sdkInitialize(applicationContext: Context) {
    }
}
