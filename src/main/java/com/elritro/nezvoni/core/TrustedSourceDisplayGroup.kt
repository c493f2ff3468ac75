/*
 * One display group: a shared title, host and category, with its items.
 */
package com.elritro.nezvoni.core

data class TrustedSourceDisplayGroup(
    val title: String,
    val siteHost: String,
    val category: String,
    val items: List<TrustedSourceDisplayItem>,
)
