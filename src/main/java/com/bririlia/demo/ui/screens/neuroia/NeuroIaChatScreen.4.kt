package com.bririlia.demo.ui.screens.neuroia

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bririlia.demo.core.designsystem.BririLiaColors
import com.bririlia.demo.core.designsystem.BririLiaTextStyles
import com.bririlia.demo.core.model.NeuroIaMode
import com.bririlia.demo.ui.components.DemoModeBanner
import com.bririlia.demo.ui.components.ErrorNotice
import com.bririlia.demo.ui.components.StatusPill
import com.bririlia.demo.ui.components.SuggestionChip
import com.bririlia.demo.ui.permissions.RuntimePermission

// Lazy list items of the NeuroIA chat screen: the status item (status pill, notice, demo banner,
// starter buttons and camera actions) and the intro item.

// Action of the optional camera chip.
internal fun cameraSuggestionAction(
    model: NeuroIaChatViewModel,
    cameraAllowed: Boolean,
    state: State<ChatUiState>,
    cameraState: State<Boolean>,
    cameraRequested: Boolean,
    permission: RuntimePermission,
    permissionMessage: MutableState<String?>,
    pendingCamera: MutableState<Boolean>,
    cameraOpen: MutableState<Boolean>,
    attachmentsEnabled: Boolean
): () -> Unit = {
    permissionMessage.value = null
    if (cameraAllowed && attachmentsEnabled) {
        // A tap always clears an earlier permission warning first. The camera is flagged pending
        // and opened only when it is allowed and attachments are enabled; otherwise the tap does
        // nothing else.
        pendingCamera.value = true
        cameraOpen.value = true
    }
}

@Composable
internal fun LazyItemScope.NeuroIaChatStatusItem(
    uiState: State<ChatUiState>,
    model: NeuroIaChatViewModel,
    cameraAllowed: Boolean,
    cameraState: State<Boolean>,
    pendingCamera: MutableState<Boolean>,
    cameraPermission: RuntimePermission,
    attachmentsEnabled: Boolean,
    cameraRequested: Boolean,
    permissionMessageState: MutableState<String?>,
    cameraResultState: MutableState<Boolean>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Private mode takes priority over keptInAccount for the label, and only private mode uses
        // the warning colour.
        StatusPill(if (chatStateOf(uiState).privateMode) "Sesi\u00f3n privada \u00b7 no se guarda" else if (chatStateOf(uiState).keptInAccount) "NeuroIA \u00b7 se guarda en tu cuenta" else "NeuroIA \u00b7 se guarda solo en este tel\u00e9fono", if (chatStateOf(uiState).privateMode) BririLiaColors.warning else BririLiaColors.plum)
        chatStateOf(uiState).notice?.let { notice ->
            Text(notice, style = BririLiaTextStyles.bodySmall, color = BririLiaColors.pale)
        }
        if (chatStateOf(uiState).demoMode) DemoModeBanner()
        // Starter requests appear only after loading and only in GENERAL_SUPPORT mode.
        if (chatStateOf(uiState).loaded && chatStateOf(uiState).mode == NeuroIaMode.GENERAL_SUPPORT) {
            Text("Puedes preparar una petici\u00f3n y revisarla antes de enviarla.", style = BririLiaTextStyles.bodySmall, color = BririLiaColors.pale)
            // Each button has weight 1f, so the three share the row width equally.
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                TextButton(onClick = { model.prepareRequest("Solo quiero que me escuches, sin consejos ni preguntas por ahora.") }, modifier = Modifier.weight(1f)) { Text("Escuchar solamente") }
                TextButton(onClick = { model.prepareRequest("Quiero pensar opciones sobre lo que te cont\u00e9, sin decidir por m\u00ed.") }, modifier = Modifier.weight(1f)) { Text("Pensar opciones") }
                TextButton(onClick = { model.prepareRequest("Ay\u00fadame a ensayar una conversaci\u00f3n, sin inventar datos sobre mi situaci\u00f3n.") }, modifier = Modifier.weight(1f)) { Text("Ensayar") }
            }
        }
        // The camera chip is hidden while a journal context or presence is active.
        if (!chatStateOf(uiState).journalContext && !chatStateOf(uiState).presenceOn) {
            // cameraResultState is passed as the cameraOpen argument, so a tap sets it to true.
            // The lambda is kept across recompositions until one of these keys changes.
            val cameraAction = remember(uiState, model, cameraAllowed, cameraState, pendingCamera, cameraPermission, attachmentsEnabled) {
                cameraSuggestionAction(model, cameraAllowed, uiState, cameraState, cameraRequested, cameraPermission, permissionMessageState, pendingCamera, cameraResultState, attachmentsEnabled)
            }
            SuggestionChip("C\u00e1mara (opcional)", onClick = cameraAction)
        }
        permissionMessage(permissionMessageState)?.let { warning ->
            // Solo el permiso bloqueado ofrece una salida a Ajustes.
            val openCameraSettings = if (warning == CAMERA_PERMISSION_BLOCKED_MESSAGE) {
                // Keyed on the permission, so the bound openSettings reference stays the same
                // across recompositions.
                remember(cameraPermission) { cameraPermission::openSettings }
            } else {
                null
            }
            ErrorNotice(warning, onAction = openCameraSettings, actionLabel = "Abrir ajustes")
        }
    }
}

@Composable
internal fun LazyItemScope.NeuroIaChatIntroItem(
    model: NeuroIaChatViewModel,
    state: State<ChatUiState>,
) {
    ChatIntro({ chatIntroSelected(model, it) }, chatStateOf(state).journalContext)
}

/**
 * Compared by exact equality with the current warning, so only this wording gets the settings
 * action.
 */
private const val CAMERA_PERMISSION_BLOCKED_MESSAGE = "El permiso de c\u00e1mara est\u00e1 bloqueado para Psico Care. Puedes activarlo en Ajustes; NeuroIA funciona igual sin c\u00e1mara."
