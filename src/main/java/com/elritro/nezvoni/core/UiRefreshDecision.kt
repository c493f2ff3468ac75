/*
 * Says whether the UI can render right away and which data parts need refreshing.
 */
package com.elritro.nezvoni.core

data class UiRefreshDecision(
    val canRenderImmediately: Boolean,
    val refreshParts: Set<UiDataPart>,
)
