// Stand-in for the AdMob mediation adapter class (not served here): only its class object is
// used, as the key of an AdRequest's network extras.
package com.google.ads.mediation.admob

class AdMobAdapter
