/*
 * STAND-IN for sign-in and account creation (a sign-in service is not rebuilt here). It asks for no
 * credentials: the user continues with a test account, so the profile stops being anonymous.
 */
package com.bririlia.demo.stubs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bririlia.demo.ui.components.BririLiaBackground
import com.bririlia.demo.ui.navigation.LocalAppContainer
import com.bririlia.demo.ui.navigation.Navigator

@Composable
fun AccountAccessScreen(navigator: Navigator) {
    val profile = LocalAppContainer.current.profile
    BririLiaBackground {
        Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Iniciar sesión o crear cuenta")
            Text("Versión de prueba: no se piden datos.")
            Button(onClick = {
                profile.signIn("cuenta-de-prueba")
                navigator.back()
            }) { Text("Continuar con la cuenta de prueba") }
            TextButton(onClick = { navigator.back() }) { Text("Volver") }
        }
    }
}
