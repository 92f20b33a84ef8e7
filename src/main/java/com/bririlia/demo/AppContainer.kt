/*
 * Builds the app's shared objects once from the application context and wires them together. One
 * database backs both repositories, the settings and profile feed the network client, and the
 * vision provider wraps that client. Only applicationContext is handed on, so none of these
 * objects holds the activity itself.
 */
package com.bririlia.demo

import android.content.Context
import com.bririlia.demo.data.local.AppDatabase
import com.bririlia.demo.data.local.ConversationRepository
import com.bririlia.demo.data.local.JournalRepository
import com.bririlia.demo.data.local.preferences.Profile
import com.bririlia.demo.data.local.preferences.SettingsStore
import com.bririlia.demo.data.network.NeuroIaClient
import com.bririlia.demo.feature.camera.NeuroIaVision
import com.bririlia.demo.feature.camera.VisionProvider

/** Las piezas de la app, creadas una vez. */
class AppContainer(context: Context) {
    private val database = AppDatabase(context.applicationContext)
    val settings = SettingsStore(context.applicationContext)
    val profile = Profile(context.applicationContext)
    val conversations = ConversationRepository(database)
    val journal = JournalRepository(database)
    val neuroIa = NeuroIaClient(settings, profile)
    val vision: VisionProvider = NeuroIaVision(neuroIa)
}
