package com.bririlia.demo.ui.screens.neuroia

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bririlia.demo.core.designsystem.BririLiaColors
import com.bririlia.demo.core.designsystem.BririLiaTextStyles
import com.bririlia.demo.ui.components.AssetImage
import com.bririlia.demo.ui.components.SuggestionChip

@Composable
private fun ChatIntro(onSuggestion: (String) -> Unit, journal: Boolean) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.fillMaxWidth()) {
        Box(modifier = Modifier.width(110.dp), contentAlignment = Alignment.TopStart) {
            // The image fills the 110dp box width, and aspectRatio sets height as width divided by
            // the ratio: 110 / 0.64037853 ≈ 171.8dp.
            AssetImage(com.bririlia.demo.R.drawable.mascot_ring_standing, null, Modifier.fillMaxWidth().aspectRatio(0.64037853f))
        }
        Text(
            if (journal)
                "Revisa el texto de tu reflexión y envíalo solo si quieres compartirlo con NeuroIA."
            else
                "Escribe o dicta lo que quieras. NeuroIA te acompaña; no diagnostica ni reemplaza a un profesional.",
            style = BririLiaTextStyles.body,
            color = BririLiaColors.lavender

        )
        // Suggestions appear only outside journal mode, where the text above asks the user to
        // review before sending.
        if (!journal) {
            // Sugerencias cortas, visibles; no obligan a nada.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The chip label and the text passed to onSuggestion are separate literals, and
                // only the sent text ends with a period, so edit both together.
                SuggestionChip("He tenido un mal día", onClick = { onSuggestion("He tenido un mal día.") })
                SuggestionChip("Ayúdame a respirar", onClick = { onSuggestion("Ayúdame a respirar.") })
            }
        }
    }
}
