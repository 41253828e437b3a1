/*
 * Shows one single-line vehicle search field whose text lives in the caller's searchQuery state,
 * so any code reading that state sees each change as it is typed.
 */
package com.renvivia.mobile.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.renvivia.mobile.ui.components.SectionLabel

@Suppress(
    "FunctionNaming",
    "LongParameterList",
    "TooManyFunctions",
)
internal class DepositReceiptSearchContent(
    private val searchQuery: MutableState<String>,
) {
    @Composable
    fun ColumnScope.Content() {
        SectionLabel("Vehiculo")
        // Each keystroke replaces the query with the raw text, without trimming or delay, so code
        // reading searchQuery gets exactly what is typed.
        OutlinedTextField(
            value = searchQuery.value,
            onValueChange = { searchQuery.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Buscar por matricula, VIN, marca o modelo") },
            singleLine = true,
        )
    }
}
