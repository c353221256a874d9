// Stand-in for Play services' GoogleSignInAccount: the account a sign-in returns.
package com.google.android.gms.auth.api.signin

import android.net.Uri

class GoogleSignInAccount internal constructor(
    val id: String?,
    val email: String?,
    val displayName: String?,
    val photoUrl: Uri?
)
