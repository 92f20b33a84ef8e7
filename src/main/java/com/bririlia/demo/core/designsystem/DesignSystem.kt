/*
 * Holds the app's fixed palette, text sizes and corner shapes as singletons shared by the theme
 * and the components. Each value is created once and reused, so a change here reaches every screen
 * that reads it.
 */
package com.bririlia.demo.core.designsystem

import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object BririLiaColors {
    val night = Color(0xFF1E1537)
    val plum = Color(0xFF7B4FA8)
    val violet = Color(0xFF9B7EDE)
    val lavender = Color(0xFFD9CCF5)
    val pale = Color(0xFFF4F0FB)
    val success = Color(0xFF4CAF7A)
    val warning = Color(0xFFE8A33D)
    val cardFill = Color(0xFF2C2150)
    val cardSolid = Color(0xFF3A2C66)
}

object BririLiaTextStyles {
    /**
     * Line heights run about 1.33 to 1.4 times the font size; for example, 16 sp text sits on 22
     * sp lines.
     */
    val body = TextStyle(fontSize = 16.sp, lineHeight = 22.sp)
    val bodySmall = TextStyle(fontSize = 14.sp, lineHeight = 19.sp)
    val label = TextStyle(fontSize = 12.sp, lineHeight = 16.sp, fontWeight = FontWeight.Medium)
}

object BririLiaShapes {
    val card = RoundedCornerShape(16.dp)
    val tile = RoundedCornerShape(10.dp)
    val circle = CircleShape
}
