package com.bririlia.demo.ui.screens.neuroia

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

// Text of the delete-conversation dialog; the warning depends on whether the chat is kept in the account.
@Composable
private fun DeleteDialogText(
    state: State<ChatUiState>
) {
    Text(
        if (chatUiState(state).keptInAccount) {
            "Se eliminará de tu cuenta y de todos tus teléfonos. Esta acción no se puede deshacer."
        } else {
            "Se eliminará de este teléfono. Esta acción no se puede deshacer."
        }
    )
}

// Confirm button: closes the dialog and deletes the conversation.
@Composable
private fun DeleteConversationButton(
    model: NeuroIaChatViewModel,
    state: MutableState<Boolean>
) {
    // The click lambda is remembered per model, so recompositions reuse it and it is rebuilt only
    // when a different view model is passed.
    TextButton(
        onClick = remember(model) {
            {
                // The dialog is hidden before the delete is requested, so it is dismissed even if
                // deleteConversation throws.
                setShowDeleteDialog(state, false)
                model.deleteConversation()
            }
        }
    ) {
        Text("Eliminar")
    }
}

// Cancel button: only closes the dialog.
@Composable
private fun CancelDeleteButton(
    state: MutableState<Boolean>
) {
    // Remembered without keys, this lambda is created once and reused on every recomposition.
    TextButton(
        onClick = remember {
            {
                setShowDeleteDialog(state, false)
            }
        }
    ) {
        Text("Cancelar")
    }
}
