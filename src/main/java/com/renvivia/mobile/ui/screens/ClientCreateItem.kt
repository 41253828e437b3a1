/*
 * Places the client creation form inside a WorkshopCard so it can be an item in a lazy list. All
 * states and callbacks pass through unchanged to ClientCreateFieldsContent, which does the
 * rendering and saving.
 */
package com.renvivia.mobile.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.renvivia.mobile.data.repository.WorkshopRepository
import com.renvivia.mobile.ui.components.WorkshopCard
import kotlinx.coroutines.CoroutineScope

@Suppress(
    "FunctionNaming",
    "LongParameterList",
    "TooManyFunctions",
)
internal class ClientCreateItem(
    private val scope: CoroutineScope,
    private val repository: WorkshopRepository,
    private val onCreated: (Int) -> Unit,
    private val reference: MutableState<String>,
    private val name: MutableState<String>,
    private val error: MutableState<String?>,
    private val phone: MutableState<String>,
    private val email: MutableState<String>,
    private val notes: MutableState<String>,
    private val isSaving: MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // The field content is rebuilt on each composition, which is cheap because it holds only
        // references. run makes it the receiver, so its member extension Content can be called
        // with the ColumnScope that the card's content lambda provides.
        WorkshopCard(
            content = {
                ClientCreateFieldsContent(
                    scope = scope,
                    repository = repository,
                    onCreated = onCreated,
                    reference = reference,
                    name = name,
                    error = error,
                    phone = phone,
                    email = email,
                    notes = notes,
                    isSaving = isSaving,
                ).run { Content() }
            },
        )
    }
}
