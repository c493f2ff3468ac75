package com.elritro.nezvoni.core

/**
 * Решает, нужно ли просить разрешение на уведомления.
 */
object NotificationPermissionPrompt {

    // Значение android.os.Build.VERSION_CODES.TIRAMISU.
    private const val ANDROID_13_SDK = 33

    /**
     * Показывать запрос, если Android 13 или новее и уведомления ещё не разрешены.
     */
    fun shouldShow(androidSdk: Int, canPostNotifications: Boolean): Boolean =
        androidSdk >= ANDROID_13_SDK && !canPostNotifications
}
