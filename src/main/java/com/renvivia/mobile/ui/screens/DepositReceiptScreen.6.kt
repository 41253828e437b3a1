package com.renvivia.mobile.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renvivia.mobile.ui.theme.workshopInk
import com.renvivia.mobile.ui.theme.workshopMuted

// Drawing area where the customer signs with drag gestures; each finished drag
// is appended to the strokes and reported through onChange.
@Composable
private fun SignaturePad(
    strokes: List<List<Offset>>,
    onChange: (List<List<Offset>>) -> Unit,
) {
    // Holds the stroke being drawn. It stays local and is not reported until the drag ends, so a
    // cancelled drag leaves the committed strokes untouched.
    val currentStroke = remember { mutableStateOf<List<Offset>>(emptyList()) }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Firma del cliente", color = workshopInk, fontWeight = FontWeight.SemiBold)
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(160.dp)
                .background(Color.White, RoundedCornerShape(18.dp))
                .border(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.45f), RoundedCornerShape(18.dp))
                .pointerInput(Unit) {
                    // Each onDrag assigns a new list to the state rather than mutating it, which
                    // is what makes the canvas redraw during the drag.
                    detectDragGestures(
                        onDragStart = { start ->
                            currentStroke.value = listOf(start)
                        },
                        onDrag = { change, _ ->
                            currentStroke.value += change.position
                        },
                        onDragEnd = {
                            if (currentStroke.value.isNotEmpty()) {
                                // Builds a new list instead of changing strokes, so the caller
                                // decides whether to keep it. Once a drag has started, the stroke
                                // always holds at least its start point.
                                onChange(strokes + listOf(currentStroke.value))
                            }
                            currentStroke.value = emptyList()
                        },
                        onDragCancel = {
                            currentStroke.value = emptyList()
                        },
                    )
                },
        ) {
            // Committed strokes are drawn first, then the live one. zipWithNext joins consecutive
            // points, so a one-point or empty stroke produces no segment and draws nothing.
            Canvas(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(160.dp)
                    .padding(10.dp),
            ) {
                (strokes + listOf(currentStroke.value)).forEach { stroke ->
                    stroke.zipWithNext().forEach { (start, end) ->
                        drawLine(
                            color = Color(0xFF10231F),
                            start = start,
                            end = end,
                            strokeWidth = 5f,
                            cap = StrokeCap.Round,
                        )
                    }
                }
            }
        }
        Text("Firma directamente sobre el recuadro.", color = workshopMuted)
    }
}
