package com.renvivia.mobile.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renvivia.mobile.R
import com.renvivia.mobile.ui.theme.workshopInk
import com.renvivia.mobile.ui.theme.workshopMuted

// Vehicle sketch with a tappable area where each tap adds a damage mark
// that is drawn on top of the image.
@Composable
private fun DamageMap(
    marks: List<Offset>,
    onChange: (List<Offset>) -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(text = "Esquema de danos", color = workshopInk, fontWeight = FontWeight.SemiBold)
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(280.dp)
                .background(Color.White, RoundedCornerShape(18.dp))
                .border(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.45f), RoundedCornerShape(18.dp))
                .pointerInput(marks) {
                    // The pointerInput key is marks, so this detector restarts whenever the list
                    // changes; otherwise it would keep an old list and each tap would drop earlier
                    // marks. A new list goes to onChange and the caller holds the state; repeated
                    // taps at one spot add duplicates.
                    detectTapGestures { tap ->
                        onChange(marks + tap)
                    }
                },
            contentAlignment = Alignment.TopStart
        ) {
            Image(
                painter = painterResource(id = R.drawable.vehicle_damage_sheet),
                contentDescription = "Esquema visual del vehiculo",
                modifier = Modifier
                    .fillMaxWidth()
                    .height(280.dp)
                    .padding(10.dp),
                contentScale = ContentScale.Fit
            )
            // Same size and top-start origin as the Box, so tap offsets in Box pixels are used as
            // draw centres unchanged; the Image's 10dp padding does not shift them.
            Canvas(modifier = Modifier.fillMaxWidth().height(280.dp)) {
                val markColor = Color(0xFFE05D44)
                // Radii are pixels, not dp. The 15f ring with a 3f stroke spans 13.5–16.5, leaving
                // a 1.5px gap outside the 12f dot.
                marks.forEach { mark ->
                    drawCircle(markColor, radius = 12f, center = mark)
                    drawCircle(Color.White, radius = 5f, center = mark)
                    drawCircle(markColor, radius = 15f, center = mark, style = Stroke(width = 3f))
                }
            }
        }
        Text(
            text = if (marks.isEmpty()) "Toca el esquema para marcar roces o abolladuras." else "${marks.size} marca(s) registradas en el esquema.",
            color = workshopMuted
        )
    }
}
