// Stand-in for the Google ads Consent SDK's ConsentStatus (not served here).
package com.google.ads.consent

enum class ConsentStatus { UNKNOWN, NON_PERSONALIZED, PERSONALIZED }
