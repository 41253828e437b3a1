/*
 * Layout pieces shared by the screens: a screen scaffold with a header, bordered cards and section
 * cards, styled text, status banners, an empty state, the update panel, and a remote logo image.
 * WorkshopScreen puts the header and then the caller's content in one padded column.
 * WorkshopSectionCard and Section build on WorkshopCard, and StatusSection stacks up to two
 * AlertBanners. RemoteImage downloads bytes with one file-level OkHttpClient on the IO dispatcher
 * inside produceState and decodes them to a bitmap. The load is keyed on the URL, so a new URL
 * starts a new load.
 */
package com.renvivia.mobile.ui.components

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renvivia.mobile.data.model.AppUpdateManifest
import com.renvivia.mobile.ui.theme.WorkshopBorder
import com.renvivia.mobile.ui.theme.WorkshopDanger
import com.renvivia.mobile.ui.theme.WorkshopMuted
import com.renvivia.mobile.ui.theme.WorkshopPanel
import com.renvivia.mobile.ui.theme.WorkshopPrimary
import com.renvivia.mobile.ui.theme.WorkshopSuccess
import androidx.compose.foundation.BorderStroke
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/** A screen: optional back button, eyebrow, title and subtitle (or module path), then the content stacked. */
@Composable
fun WorkshopScreen(
    title: String,
    subtitle: String? = null,
    eyebrow: String? = null,
    modulePath: String? = null,
    onBack: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The column uses 16dp of padding, and the 12dp spacing applies between the header row and
    // each child of the caller's content.
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The back arrow appears only when onBack is given; otherwise the header text starts
            // at the left edge.
            if (onBack != null) {
                IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Volver") }
            }
            Column {
                eyebrow?.let { Text(it, style = MaterialTheme.typography.labelMedium, color = WorkshopPrimary) }
                Text(title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                (subtitle ?: modulePath)?.let { Text(it, color = WorkshopMuted) }
            }
        }
        // The content runs in this same ColumnScope, so its children get the 12dp spacing too.
        content()
    }
}

@Composable
fun WorkshopCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // fillMaxWidth is chained after the caller's modifier. The card uses the surface color and a
    // 1dp border.
    Card(
        modifier = modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = BorderStroke(1.dp, WorkshopBorder),
    ) {
        // The caller's content is laid out in a 16dp-padded column with 8dp gaps.
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
    }
}

@Composable
fun WorkshopSectionCard(title: String, subtitle: String? = null, content: @Composable ColumnScope.() -> Unit) {
    // The title and the optional subtitle always come before the caller's content inside the card.
    WorkshopCard {
        Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        subtitle?.let { Text(it, color = WorkshopMuted) }
        content()
    }
}

/**
 * Section is a section card with no subtitle.
 */
@Composable
fun Section(title: String, content: @Composable ColumnScope.() -> Unit) = WorkshopSectionCard(title, null, content)

@Composable
fun SectionLabel(text: String) {
    Text(text, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold, color = WorkshopMuted)
}

@Composable
fun WorkshopBody(text: String) = Text(text, style = MaterialTheme.typography.bodyMedium, color = WorkshopMuted)

@Composable
fun WorkshopInfo(text: String) = Text(text, color = WorkshopSuccess)

@Composable
fun WorkshopError(text: String) = Text(text, color = WorkshopDanger)

@Composable
fun AlertBanner(message: String, isError: Boolean = false) {
    // The background is the status color at 14% alpha and the text uses the full color: green for
    // a message, red for an error.
    Surface(Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.medium, color = (if (isError) WorkshopDanger else WorkshopSuccess).copy(alpha = 0.14f)) {
        Text(message, Modifier.padding(12.dp), color = if (isError) WorkshopDanger else WorkshopSuccess)
    }
}

@Composable
fun StatusSection(message: String?, error: String?) {
    // If both values are set, both banners show with the message first; if both are null, nothing
    // is drawn.
    message?.let { AlertBanner(it) }
    error?.let { AlertBanner(it, isError = true) }
}

@Composable
fun WorkshopEmptyState(title: String, message: String? = null) {
    Column(Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(title, fontWeight = FontWeight.SemiBold)
        message?.let { Text(it, color = WorkshopMuted) }
    }
}

/** The published version of the app and the buttons to look for it and to install it. */
@Composable
fun UpdateSection(
    title: String,
    manifest: AppUpdateManifest?,
    message: String?,
    isLoading: Boolean,
    isDownloading: Boolean,
    onCheck: () -> Unit,
    onInstall: (AppUpdateManifest) -> Unit,
) {
    // The update panel's state and its actions both belong to the caller; this composable only
    // reflects them.
    Section(title) {
        // For example, version_name "1.4.0", version_code 14 and mandatory true show "Version
        // 1.4.0 (14) - obligatoria". A null manifest shows "Sin informacion de version".
        Text(
            manifest?.let { "Version ${it.version_name} (${it.version_code})${if (it.mandatory) " - obligatoria" else ""}" }
                ?: "Sin informacion de version",
        )
        message?.let { Text(it, color = WorkshopMuted) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Both buttons are disabled while a check or a download is running, so neither action
            // can start during the other.
            Button(onClick = onCheck, enabled = !isLoading && !isDownloading) {
                Text(if (isLoading) "Buscando..." else "Buscar actualizacion")
            }
            // The install button appears only once a manifest is known, and it passes that
            // manifest to onInstall.
            if (manifest != null) {
                Button(onClick = { onInstall(manifest) }, enabled = !isLoading && !isDownloading) {
                    Text(if (isDownloading) "Descargando..." else "Descargar e instalar")
                }
            }
        }
    }
}

/** The workshop's logo at [logoUrl], or "Sin logo" without one. */
@Composable
fun WorkshopLogo(logoUrl: String?, modifier: Modifier = Modifier) {
    // The Box layers a panel-colored background under either the placeholder text or the image.
    Box(modifier, contentAlignment = Alignment.Center) {
        Surface(Modifier.fillMaxSize(), color = WorkshopPanel) {}
        // A null, empty or whitespace-only URL shows "Sin logo" and makes no network request.
        if (logoUrl.isNullOrBlank()) Text("Sin logo", color = WorkshopMuted)
        else RemoteImage(logoUrl, "Logo del taller", Modifier.fillMaxSize())
    }
}

/**
 * Every RemoteImage shares this one client instance.
 */
private val imageClient = OkHttpClient()

/** The picture at [url] (the backend serves uploads without auth), shown once it is fetched and decoded; nothing until then or if it can't be. */
@Composable
fun RemoteImage(url: String, contentDescription: String?, modifier: Modifier = Modifier) {
    // The state starts as null and the producer reruns when url changes, so a changed URL starts a
    // new load.
    val bitmap by produceState<ImageBitmap?>(null, url) {
        // Fetching and decoding run on the IO dispatcher, off the main thread.
        value = withContext(Dispatchers.IO) {
            // Any failure, such as a malformed URL or a network error, becomes null. An
            // undecodable body also ends as null, because decodeByteArray then returns null.
            runCatching {
                // use closes the response after the body has been read.
                imageClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
                    response.body?.bytes()?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }?.asImageBitmap()
                }
            }.getOrNull()
        }
    }
    // Nothing is drawn while the bitmap is null. ContentScale.Fit keeps the image's aspect ratio
    // inside the modifier's bounds.
    bitmap?.let { Image(it, contentDescription, modifier, contentScale = ContentScale.Fit) }
}
