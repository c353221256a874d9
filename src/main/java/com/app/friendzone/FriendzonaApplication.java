/*
 * Registers an AppLifecycleTracker as soon as the base context is attached, so it is in place
 * before any activity is created.
 */
package com.app.friendzone;

import android.app.Application;
import android.content.Context;

import com.app.friendzone.utils.AppLifecycleTracker;

public class FriendzonaApplication extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        registerActivityLifecycleCallbacks(new AppLifecycleTracker());
    }
}
