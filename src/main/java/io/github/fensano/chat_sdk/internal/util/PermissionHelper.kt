/*
 * Wraps one runtime permission request for an Activity Result caller. The request launcher is
 * registered when the helper is constructed, so it must be built before the caller is started, as
 * the Activity Result API requires. The result of the system dialog calls onGranted, or onDenied
 * if one was given. checkAndRequest skips the dialog when the permission is already held.
 */
package io.github.fensano.chat_sdk.internal.util

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import androidx.activity.result.ActivityResultCaller
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

internal class PermissionHelper(
    private val caller: ActivityResultCaller,
    private val onGranted: () -> Unit,
    private val onDenied: (() -> Unit)? = null
) {
    private var requestLauncher: ActivityResultLauncher<String> = caller.registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) onGranted() else onDenied?.invoke()
    }


    fun hasPermission(context: Context, permission: String): Boolean {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }

    fun checkAndRequest(permission: String, rationaleMessage: String? = null) {
        // The caller must also be a Context, such as an Activity. A caller that is not a Context
        // throws here.
        val context = caller as? Context
            ?: throw IllegalStateException("Caller must be a Context as well")

        // When the permission is already granted, onGranted runs at once, synchronously, and no
        // request is launched.
        if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
            onGranted()
        } else if ((caller as? AppCompatActivity)?.shouldShowRequestPermissionRationale(permission) == true) {
            // Optionally show a Toast explaining why permission is needed
            rationaleMessage?.let {
                // The rationale check only applies when the caller is an AppCompatActivity. After
                // the toast, the request is still launched.
                Toast.makeText(context, it, Toast.LENGTH_LONG).show()
            }
            requestLauncher.launch(permission)
        } else {
            requestLauncher.launch(permission)
        }
    }

    fun openAppSettings(context: Context) {
        val intent = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", context.packageName, null)
        ).apply {
            // NEW_TASK lets a context that is not an Activity open the app's system settings
            // screen.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }
}
