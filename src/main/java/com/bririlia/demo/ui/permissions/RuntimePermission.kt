/*
 * Tracks one Android runtime permission as Compose state. rememberRuntimePermission keeps a holder
 * per permission string and attaches an activity-result launcher to it. The launcher's callback
 * sorts the answer into GRANTED, DENIED or PERMANENTLY_DENIED and passes it to the caller. A
 * lifecycle observer re-checks the grant on every ON_RESUME, so changes made in system settings
 * are picked up.
 */
package com.bririlia.demo.ui.permissions

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

enum class PermissionStatus { GRANTED, DENIED, PERMANENTLY_DENIED }

/** Un permiso de Android pedido con la Activity Result API. */
class RuntimePermission internal constructor(private val context: Context, private val permission: String) {
    /**
     * Starts as GRANTED or DENIED only; PERMANENTLY_DENIED is set only by the launcher callback,
     * after the user has answered the dialog.
     */
    var status by mutableStateOf(if (granted()) PermissionStatus.GRANTED else PermissionStatus.DENIED)
        internal set
    val isGranted: Boolean get() = status == PermissionStatus.GRANTED
    internal var launcher: ManagedActivityResultLauncher<String, Boolean>? = null

    internal fun granted() = ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    /** Muestra el diálogo del sistema; el resultado llega al callback de [rememberRuntimePermission]. */
    fun request() {
        // Does nothing until rememberRuntimePermission has attached a launcher.
        launcher?.launch(permission)
    }

    fun openSettings() {
        context.startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}

@Composable
fun rememberRuntimePermission(permission: String, onResult: (PermissionStatus) -> Unit): RuntimePermission {
    val context = LocalContext.current
    // The launcher callback is registered once, so it reads onResult through this state to always
    // call the latest lambda.
    val callback by rememberUpdatedState(onResult)
    // Keyed on the permission string: a different permission gets a new holder whose status is
    // checked from scratch.
    val holder = remember(permission) { RuntimePermission(context, permission) }
    holder.launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val activity = context.findActivity()
        // If no Activity can be found behind the context, a refusal is reported as DENIED, never
        // PERMANENTLY_DENIED.
        holder.status = when {
            granted -> PermissionStatus.GRANTED
            // Sin explicación posible, el sistema ya no vuelve a mostrar el diálogo.
            activity != null && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission) ->
                PermissionStatus.PERMANENTLY_DENIED
            else -> PermissionStatus.DENIED
        }
        callback(holder.status)
    }
    // Al volver de Ajustes, el permiso pudo cambiar.
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner, holder) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // A grant found on resume always wins; a revocation only moves GRANTED to DENIED,
                // so an earlier PERMANENTLY_DENIED is kept while the permission stays refused.
                if (holder.granted()) {
                    holder.status = PermissionStatus.GRANTED
                } else if (holder.isGranted) {
                    holder.status = PermissionStatus.DENIED
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Also runs when the lifecycle owner or holder changes, so the previous observer is
        // removed before a new one is added.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    return holder
}

/**
 * Unwraps ContextWrapper layers until an Activity appears; returns null for contexts that wrap
 * none.
 */
private tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}
