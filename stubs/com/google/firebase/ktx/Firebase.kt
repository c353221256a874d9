// Stand-in for the Firebase KTX entry point (not served here): the object that the ktx
// extensions (e.g. Firebase.remoteConfig) hang on.
package com.google.firebase.ktx

object Firebase
