/*
 * Declares avatar upload from a local File, plus an onDestroy teardown hook.
 */
package com.app.friendzone.presenter.interfaces

import java.io.File

interface FilesPresenter {
    fun uploadAvatar(file: File?)
    fun onDestroy()
}
