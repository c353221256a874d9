// Stand-in for florent37's RuntimePermission (Kotlin API; not served): askPermission checks the permissions
// with ContextCompat and runs the accepted block at once when all are granted; otherwise it requests the
// missing ones through the activity's ActivityResultRegistry (which asks with ActivityCompat.requestPermissions,
// so the answer comes back through the activity's onRequestPermissionsResult) and then runs the accepted
// block when all are granted, else the onDeclined block. A refused permission counts as "denied" when
// Android would still show a rationale for it, else as "forever denied" (do-not-ask-again); askAgain()
// asks once more with the same blocks.
package com.github.florent37.runtimepermission.kotlin

import android.content.pm.PackageManager
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

fun FragmentActivity.askPermission(vararg permissions: String, acceptedblock: (PermissionResult) -> Unit): KotlinRuntimePermission =
    KotlinRuntimePermission(this, permissions.toList(), acceptedblock).also { it.ask() }

class KotlinRuntimePermission internal constructor(
    private val activity: FragmentActivity,
    private val permissions: List<String>,
    private val acceptedBlock: (PermissionResult) -> Unit
) {

    private var declinedBlock: ((PermissionResult) -> Unit)? = null

    fun onDeclined(block: (PermissionResult) -> Unit): KotlinRuntimePermission = apply { declinedBlock = block }

    internal fun ask() {
        val missing = permissions.filter { !isGranted(it) }
        if (missing.isEmpty()) {
            acceptedBlock(PermissionResult(this, permissions, emptyList(), emptyList()))
            return
        }
        lateinit var launcher: ActivityResultLauncher<Array<String>>
        launcher = activity.activityResultRegistry.register(
            "runtimepermission#" + nextKey++, ActivityResultContracts.RequestMultiplePermissions()
        ) { grants ->
            launcher.unregister()
            answer(grants)
        }
        launcher.launch(missing.toTypedArray())
    }

    private fun answer(grants: Map<String, Boolean>) {
        val (accepted, refused) = permissions.partition { grants[it] ?: isGranted(it) }
        val (denied, foreverDenied) = refused.partition { ActivityCompat.shouldShowRequestPermissionRationale(activity, it) }
        val result = PermissionResult(this, accepted, denied, foreverDenied)
        if (refused.isEmpty()) acceptedBlock(result) else declinedBlock?.invoke(result)
    }

    private fun isGranted(permission: String) =
        ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED

    private companion object {
        var nextKey = 0
    }
}

class PermissionResult internal constructor(
    private val runtimePermission: KotlinRuntimePermission,
    val accepted: List<String>,
    val denied: List<String>,
    val foreverDenied: List<String>
) {

    fun hasDenied(): Boolean = denied.isNotEmpty()

    fun askAgain() {
        runtimePermission.ask()
    }
}
