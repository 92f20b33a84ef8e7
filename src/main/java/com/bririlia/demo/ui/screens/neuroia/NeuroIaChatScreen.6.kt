package com.bririlia.demo.ui.screens.neuroia

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.PreviewParameter
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.bririlia.demo.core.designsystem.BririLiaColors
import com.bririlia.demo.core.designsystem.BririLiaShapes
import com.bririlia.demo.core.designsystem.BririLiaTextStyles
import kotlinx.coroutines.delay

@Composable
fun NeuroIaChatScreen(
    viewModel: ChatViewModel,
    onBack: () -> Unit,
    onOpenVoiceConversation: () -> Unit,
    modifier: Modifier = Modifier,
    cameraAvailable: Boolean = false,
    onStartCamera: () -> Unit = {},
    onStopCamera: () -> Unit = {},
    previewHost: CameraPreviewHost? = null,
    cameraPermissionGranted: () -> Boolean = { false },
    onRequestCameraPermission: (() -> Unit)? = null,
) {
    // Collection pauses while the lifecycle is below STARTED and resumes with the latest state.
    val state by viewModel.state.collectAsStateWithLifecycle()

    // The effect reruns whenever either key changes. The permission lambda is a key by instance,
    // so a caller passing a new lambda also re-reports camera availability to the view model.
    LaunchedEffect(cameraAvailable, cameraPermissionGranted) {
        viewModel.onCameraAvailabilityChanged(cameraAvailable)
    }

    // Camera on/off go through the view model with the caller's callbacks passed in. When no
    // permission request handler is supplied, the view model's denial handler is used instead.
    NeuroIaChatContent(
        state = state,
        onDraftChange = viewModel::onDraftChange,
        onSend = viewModel::onSend,
        onAttachPhoto = viewModel::onAttachPhoto,
        onRemoveAttachment = viewModel::onRemoveAttachment,
        onOpenPlayer = viewModel::onOpenPlayer,
        onClosePlayer = viewModel::onClosePlayer,
        onBack = onBack,
        onOpenVoiceConversation = onOpenVoiceConversation,
        onMessageShown = viewModel::onMessageShown,
        modifier = modifier,
        onDismissBanner = viewModel::onDismissBanner,
        cameraVisualLine = viewModel::cameraVisualFooterLine,
        onStartCamera = { viewModel.onCameraOn(onStartCamera) },
        onStopCamera = { viewModel.onCameraOff(onStopCamera) },
        onTogglePreview = viewModel::onTogglePreview,
        previewHost = previewHost,
        cameraPermissionGranted = cameraPermissionGranted,
        onRequestCameraPermission = onRequestCameraPermission
            ?: viewModel::onRequestCameraPermissionDenied,
        onToggleCompanion = viewModel::onToggleCompanion,
        onTranscriptPointerDown = viewModel::onTranscriptPointerDown,
    )
}

// --- Camera presence ----------------------------------------------------------

@Composable
private fun CameraIndicator(
    state: ChatUiState,
    visualLine: () -> String,
    onTogglePreview: () -> Unit,
    onTurnOff: () -> Unit,
    onToggleCompanion: () -> Unit,
    previewHost: CameraPreviewHost?,
) {
    val presence = state.presence
    // Any presence other than PRESENT or AWAY falls to the lavender "buscando…" state.
    val (dotColor, presenceLabel) = when (presence) {
        PresenceIndicator.PRESENT -> BririLiaColors.success to "presencia detectada"
        PresenceIndicator.AWAY -> BririLiaColors.warning to "te espero"
        else -> BririLiaColors.lavender to "buscando…"
    }

    // Ticks every second so the visual line is re-read while shown.
    val tick by produceState(initialValue = 0) {
        // The loop has no exit condition. It ends only when CameraIndicator leaves composition,
        // which cancels the producer while it waits in delay.
        while (true) {
            delay(1_000)
            value = value + 1
        }
    }
    // visualLine is re-read only when tick or state.visual changes. A line that changes without a
    // new state.visual can therefore show up to one second late.
    val visualText = remember(tick, state.visual) { visualLine() }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 4.dp)
            .clip(BririLiaShapes.card)
            .background(BririLiaColors.cardFill)
            .border(
                1.dp,
                BririLiaColors.violet.copy(alpha = 0.4f),
                BririLiaShapes.card,
            )
            .padding(start = 14.dp, top = 2.dp, end = 4.dp, bottom = 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier
                    .size(10.dp)
                    .clip(BririLiaShapes.circle)
                    .background(dotColor),
            )
            Spacer(Modifier.width(10.dp))
            Text(
                // Capped to one line so the strip keeps its height.
                text = "Cámara activa · $presenceLabel",
                color = BririLiaColors.pale,
                style = BririLiaTextStyles.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            // Icon-only buttons carry a contentDescription for accessibility.
            TextButton(
                onClick = onTogglePreview,
                modifier = Modifier.heightIn(min = 48.dp).semantics {
                    // The description follows previewVisible in the same way as the icon below, so
                    // screen readers announce the action the tap will perform. The 48 dp minimum
                    // height keeps the touch target usable.
                    contentDescription = if (state.previewVisible) {
                        "Ocultar vista previa de la cámara"
                    } else {
                        "Mostrar vista previa de la cámara"
                    }
                },
            ) {
                Text(if (state.previewVisible) "👁" else "📷")
            }
            // Explicit off control.
            TextButton(
                onClick = onTurnOff,
                modifier = Modifier.heightIn(min = 48.dp).semantics {
                    contentDescription = "Apagar la cámara, ocultar la vista previa y pausar el acompañamiento por imagen"
                },
            ) { Text("⏻") }
        }

        // A blank line hides the text entirely, so the strip does not reserve an empty gap.
        if (visualText.isNotBlank()) {
            // The text is shown in the warning colour whenever state.visual.failure is non-null.
            // Otherwise it is lavender.
            Text(
                visualText,
                color = if (state.visual.failure != null) BririLiaColors.warning else BririLiaColors.lavender,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = BririLiaTextStyles.label,
                modifier = Modifier.padding(start = 20.dp, end = 10.dp),
            )
        }

        // Companion mode: opt-in for this conversation only.
        Row(
            modifier = Modifier.padding(start = 12.dp, end = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "Hablar cuando me veas",
                color = BririLiaColors.pale,
                style = BririLiaTextStyles.bodySmall,
                modifier = Modifier.weight(1f),
            )
            // The new checked value is ignored and the view model flips the flag. The switch
            // therefore always shows state.cameraCompanion rather than its own toggled value.
            Switch(
                checked = state.cameraCompanion,
                onCheckedChange = { onToggleCompanion() },
                modifier = Modifier.semantics {
                    contentDescription = "Modo acompañamiento por imagen"
                },
            )
        }
        // This explanatory note appears only while companion mode is on.
        if (state.cameraCompanion) {
            Text(
                "Solo en esta conversación, sin interrumpirte. Para oírlo, activa la voz. Cómo te sentís lo contás vos.",
                color = BririLiaColors.lavender,
                style = BririLiaTextStyles.label,
                modifier = Modifier.padding(start = 20.dp, end = 10.dp, bottom = 4.dp),
            )
        }

        // Both the flag and a host are required. With a null previewHost, previewVisible alone
        // shows nothing, and the 6 dp spacer is skipped as well.
        if (state.previewVisible && previewHost != null) {
            Spacer(Modifier.height(6.dp))
            // A 120×90 dp box gives a 4:3 frame, clipped to the tile shape.
            CameraPreview(
                host = previewHost,
                modifier = Modifier
                    .padding(start = 20.dp)
                    .size(width = 120.dp, height = 90.dp)
                    .clip(BririLiaShapes.tile),
            )
        }
    }
}

// --- Previews -----------------------------------------------------------------

@PreviewCanvas
private val previewQuickActions = listOf(
    QuickAction("advice", "¿Me das un consejo?"),
    QuickAction("calm", "Necesito calmarme"),
    QuickAction("question", "Me gustaría pensar algo"),
)

/**
 * Message ids 0–2 are distinct and in display order.
 */
@PreviewCanvas
private val previewMessages = listOf(
    ChatMessage(0, "Hola, estoy aquí para escucharte y acompañarte.", ChatAuthor.NeuroIa),
    ChatMessage(1, "Hola, me siento un poco sobrepasado hoy.", ChatAuthor.User),
    ChatMessage(2, "Entiendo. Respirar es un buen comienzo.", ChatAuthor.NeuroIa),
)

@PreviewCanvas
@Composable
private fun NeuroIaChatScreenPreview(@PreviewParameter(PreviewToneProvider::class) preview: Boolean) {
    // Both branches render the same state. Only the true branch wraps it in
    // BririLiaPreviewSurface.
    if (preview) {
        BririLiaPreviewSurface {
            NeuroIaChatContent(
                state = ChatUiState(
                    messages = previewMessages,
                    quickActions = previewQuickActions,
                    playerOpen = true,
                    playerTrackIndex = 0,
                    availableTracks = defaultPlaylist(),
                    dismissedBanner = true,
                ),
                onDraftChange = {},
                onSend = {},
                onAttachPhoto = {},
                onRemoveAttachment = {},
                onOpenPlayer = {},
                onClosePlayer = {},
                onBack = {},
                onOpenVoiceConversation = {},
                onMessageShown = {},
                modifier = Modifier.padding(16.dp),
                onDismissBanner = {},
            )
        }
    } else {
        NeuroIaChatContent(
            state = ChatUiState(
                messages = previewMessages,
                quickActions = previewQuickActions,
                playerOpen = true,
                playerTrackIndex = 0,
                availableTracks = defaultPlaylist(),
                dismissedBanner = true,
            ),
            onDraftChange = {},
            onSend = {},
            onAttachPhoto = {},
            onRemoveAttachment = {},
            onOpenPlayer = {},
            onClosePlayer = {},
            onBack = {},
            onOpenVoiceConversation = {},
            onMessageShown = {},
            modifier = Modifier.padding(16.dp),
            onDismissBanner = {},
        )
    }
}

@PreviewCanvas
@Composable
private fun ChatInputRowPreview() {
    BririLiaPreviewSurface {
        // canSend is true while isLlmEnabled is false, so this preview shows that combination.
        ChatInputRow(
            draft = "Hola",
            canSend = true,
            isLlmEnabled = false,
            onDraftChange = {},
            onSend = {},
            modifier = Modifier.padding(16.dp),
        )
    }
}

internal data class PreviewToneInput(val preview: Boolean)
