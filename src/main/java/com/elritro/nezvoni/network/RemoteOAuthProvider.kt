package com.elritro.nezvoni.network

/**
 * A sign-in provider the server offers: its id (such as "vk") and the title to show.
 */
data class RemoteOAuthProvider(
    val id: String,
    val title: String,
)
