package com.renvivia.mobile.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow

import com.renvivia.mobile.data.model.TaskTemplate

/**
 * Up to five templates whose title or key contains the typed text (all of them for a blank text);
 * a template whose title is already the text is left out. Callers pass the text as `title` or `query`.
 */
@Composable
internal fun TaskTemplateSuggestions(
    templates: List<TaskTemplate>,
    onTemplateSelected: (TaskTemplate) -> Unit,
    title: String = "",
    query: String = title,
) {
    val text = query.trim()
    val matches = templates
        .filter { text.isBlank() || it.title.contains(text, ignoreCase = true) || it.key.contains(text, ignoreCase = true) }
        .filterNot { it.title.equals(text, ignoreCase = true) }
        .take(5)
    if (matches.isEmpty()) return
    Text("Plantillas", color = MaterialTheme.colorScheme.onSurfaceVariant)
    matches.forEach { template ->
        OutlinedButton(onClick = { onTemplateSelected(template) }, modifier = Modifier.fillMaxWidth()) {
            Text("${template.title} - ${template.estimated_minutes} min", maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}
