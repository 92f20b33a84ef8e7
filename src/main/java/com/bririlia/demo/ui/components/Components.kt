/*
 * Provides shared Compose building blocks for the chat and consent screens: the gradient
 * background, a consent bottom sheet, small buttons, a banner, pills, chips and cards styled from
 * the design-system objects. It also keeps the chat list scrolled to its end, in two parts.
 * rememberChatScrollFollow watches the message count, the last user message and the sending flag
 * to decide whether to follow. ChatScrollFollow performs the animated scrolls, including one that
 * brings a failed message into view.
 */
package com.bririlia.demo.ui.components

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.bririlia.demo.core.designsystem.BririLiaColors
import com.bririlia.demo.core.designsystem.BririLiaShapes
import com.bririlia.demo.core.designsystem.BririLiaTextStyles
import com.bririlia.demo.core.model.SupportResource
import kotlinx.coroutines.flow.first

/** Fondo de la app; el texto encima usa el color claro. */
@Composable
fun BririLiaBackground(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // The gradient runs top to bottom from night to cardSolid. Providing pale as LocalContentColor
    // makes Text inside use it by default, without setting a color.
    Box(modifier.fillMaxSize().background(Brush.verticalGradient(listOf(BririLiaColors.night, BririLiaColors.cardSolid)))) {
        CompositionLocalProvider(LocalContentColor provides BririLiaColors.pale, content = content)
    }
}

/**
 * Confirm is the filled button, and the secondary action appears only when secondaryTitle is
 * given. The "Ahora no" button and dismissing the sheet both call onDismiss. skipPartiallyExpanded
 * opens the sheet fully at once.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ConsentSheet(
    title: String,
    bullets: List<String>,
    confirmLabel: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    secondaryTitle: String? = null,
    onSecondary: () -> Unit = {},
) {
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(title, style = BririLiaTextStyles.body)
            bullets.forEach { Text("• $it", style = BririLiaTextStyles.bodySmall) }
            Button(onClick = onConfirm, modifier = Modifier.fillMaxWidth()) { Text(confirmLabel) }
            secondaryTitle?.let { TextButton(onClick = onSecondary, modifier = Modifier.fillMaxWidth()) { Text(it) } }
            TextButton(onClick = onDismiss, modifier = Modifier.fillMaxWidth()) { Text("Ahora no") }
        }
    }
}

/** Mantiene a la vista el final del chat cuando llega contenido nuevo. */
class ChatScrollFollow {
    suspend fun onContentChanged(listState: LazyListState) {
        // Targets the last item of the whole list, header included. An empty list gives last = -1,
        // so nothing happens.
        val last = listState.layoutInfo.totalItemsCount - 1
        if (last >= 0) listState.animateScrollToItem(last)
    }

    /** Lleva a la vista el mensaje que no se envió; la lista empieza con la cabecera y las notas previas. */
    suspend fun onFailedUserMessageSent(listState: LazyListState, visibleFailedMessageIndex: Int, firstPresenceItemIndex: Int) {
        // The index is offset by 1 for the header plus the notes shown before the messages. For
        // example, with 2 notes first and the failed message at visible position 3, the target is
        // item 1 + 2 + 3 = 6. A negative index means there is no such message, and the scroll is
        // skipped.
        if (visibleFailedMessageIndex >= 0) listState.animateScrollToItem(1 + firstPresenceItemIndex + visibleFailedMessageIndex)
    }
}

@Composable
fun rememberChatScrollFollow(
    listState: LazyListState,
    messageCount: Int,
    lastUserMessageId: Long?,
    lastMessageIsUser: Boolean,
    sending: Boolean,
): ChatScrollFollow {
    val follow = remember { ChatScrollFollow() }
    // A one-element array keeps the previous count across recompositions without being state, so
    // updating it triggers no recomposition.
    val previousCount = remember { intArrayOf(0) }
    // The effect reruns when the count, the last user message id or sending changes, and each
    // rerun cancels a previous run that is still waiting.
    LaunchedEffect(messageCount, lastUserMessageId, sending) {
        // The old count is read and the new one stored in a single step, so nearEnd is judged
        // against the list as it was before the new content.
        val countBefore = previousCount[0].also { previousCount[0] = messageCount }
        // Sin mensajes la introducción queda arriba. Con mensajes sigue el final si el usuario acaba de
        // escribir o ya estaba cerca del final antes del contenido nuevo.
        if (lastUserMessageId == null) return@LaunchedEffect
        // "Near the end" means the last visible index is within three of the old count. For
        // example, with an old count of 10, a last visible index of 7 qualifies. When nothing is
        // laid out yet, it counts as near.
        val nearEnd = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index?.let { it >= countBefore - 3 } ?: true
        if (lastMessageIsUser || sending || nearEnd) {
            // Espera a que la lista tenga los elementos nuevos antes de ir al último.
            snapshotFlow { listState.layoutInfo.totalItemsCount }.first { it >= messageCount }
            follow.onContentChanged(listState)
        }
    }
    return follow
}

@Composable
fun HistoryButton(onClick: () -> Unit) {
    TextButton(onClick = onClick) { Text("Historial") }
}

@Composable
fun RoundAssetButton(@DrawableRes iconRes: Int, contentDescription: String, onClick: () -> Unit, size: Dp) {
    // The circle clip comes before clickable, so the press ripple is drawn inside the circle.
    Image(
        painterResource(iconRes),
        contentDescription,
        Modifier.size(size).clip(BririLiaShapes.circle).clickable(onClick = onClick),
    )
}

@Composable
fun SpeakerToggle(on: Boolean, onToggle: () -> Unit) {
    // The description tells screen readers what the tap will do, while the visible label shows the
    // current state.
    TextButton(
        onClick = onToggle,
        modifier = Modifier.semantics { contentDescription = if (on) "Dejar de leer las respuestas" else "Leer las respuestas en voz alta" },
    ) { Text(if (on) "Voz sí" else "Voz no") }
}

@Composable
fun DemoModeBanner() {
    // Uses black text on the warning fill instead of the pale content color.
    Text(
        "Modo demostración: NeuroIA responde sin un modelo de IA.",
        style = BririLiaTextStyles.label,
        color = Color.Black,
        modifier = Modifier.clip(BririLiaShapes.tile).background(BririLiaColors.warning).padding(8.dp),
    )
}

@Composable
fun ErrorNotice(message: String, onAction: (() -> Unit)? = null, actionLabel: String = "Reintentar") {
    // The action button appears only when onAction is given, and its label defaults to
    // "Reintentar".
    Column(Modifier.fillMaxWidth().clip(BririLiaShapes.card).background(BririLiaColors.cardFill).padding(12.dp)) {
        Text(message, color = BririLiaColors.warning, style = BririLiaTextStyles.bodySmall)
        onAction?.let { TextButton(onClick = it) { Text(actionLabel) } }
    }
}

@Composable
fun StatusPill(text: String, color: Color) {
    // color fills the pill, and the text is always pale.
    Text(text, style = BririLiaTextStyles.label, color = BririLiaColors.pale, modifier = Modifier.clip(BririLiaShapes.circle).background(color).padding(horizontal = 12.dp, vertical = 4.dp))
}

@Composable
fun SuggestionChip(label: String, onClick: () -> Unit) {
    // clickable comes before padding, so the whole padded chip responds to taps, not just the
    // text.
    Text(
        label,
        style = BririLiaTextStyles.bodySmall,
        modifier = Modifier.clip(BririLiaShapes.circle).background(BririLiaColors.plum).clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 8.dp),
    )
}

@Composable
fun SupportResourcesCard(resources: List<SupportResource>, onConnectHuman: () -> Unit) {
    // Each resource is shown as "title: contact". The button to talk to someone appears even when
    // the list is empty.
    Column(Modifier.fillMaxWidth().clip(BririLiaShapes.card).background(BririLiaColors.cardFill).padding(12.dp)) {
        Text("Recursos de apoyo", style = BririLiaTextStyles.body)
        resources.forEach { Text("${it.title}: ${it.contact}", style = BririLiaTextStyles.bodySmall) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onConnectHuman) { Text("Hablar con alguien") }
        }
    }
}

@Composable
fun AssetImage(@DrawableRes resId: Int, contentDescription: String?, modifier: Modifier = Modifier) {
    // A null contentDescription leaves the image out of what screen readers announce.
    Image(painterResource(resId), contentDescription, modifier)
}
