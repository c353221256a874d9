// Stand-in for the Facebook SDK's AppEventsLogger: app events go to Facebook's service, which is not
// rebuilt; activating the app sends nothing.
package com.facebook.appevents

import android.app.Application

class AppEventsLogger private constructor() {

    companion object {
        @JvmStatic
        fun activateApp(application: Application) {
        }
    }
}
