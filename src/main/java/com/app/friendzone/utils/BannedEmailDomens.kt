package com.app.friendzone.utils

// Disposable-mail domains that sign-up refuses.
val bannedEmailDomens = listOf(
    "mailinator.com",
    "guerrillamail.com",
    "10minutemail.com",
    "yopmail.com",
    "trashmail.com",
    "tempmail.com"
)
