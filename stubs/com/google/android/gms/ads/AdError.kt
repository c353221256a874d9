// Stand-in for Google Mobile Ads' AdError and LoadAdError (not served here).
package com.google.android.gms.ads

open class AdError internal constructor(val message: String)

class LoadAdError internal constructor(message: String) : AdError(message)
