package com.app.friendzone.model

// The login and sign-up answers are the user record itself; the app reads its id and token.
typealias LoginUser = User
typealias CreateUser = User
