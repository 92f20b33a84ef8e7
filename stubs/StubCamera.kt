/*
 * STAND-IN for the phone's camera (a device, not rebuilt here). It hands the app's own presence and
 * sampling code small drawn frames: a plain background, with a skin-toned face in the middle while
 * [StubCamera.personInView] is true. Tests switch the scene or make the camera unavailable.
 */
package com.bririlia.demo.stubs

import android.graphics.Bitmap
import java.io.Closeable

object StubCamera {
    @Volatile var available = true
    @Volatile var personInView = true

    /** Throws IllegalStateException when no camera can be opened. */
    fun open(): Session {
        check(available) { "Camera unavailable" }
        return Session()
    }

    class Session : Closeable {
        private var open = true

        fun capture(): Bitmap {
            check(open) { "Camera closed" }
            val width = 64
            val height = 48
            val face = personInView
            val pixels = IntArray(width * height) { i ->
                val dx = (i % width - width / 2) / 14.0
                val dy = (i / width - height / 2) / 18.0
                if (face && dx * dx + dy * dy <= 1.0) 0xFFE0AC8C.toInt() else 0xFF46607A.toInt()
            }
            return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply {
                setPixels(pixels, 0, width, 0, 0, width, height)
            }
        }

        override fun close() {
            open = false
        }
    }
}
