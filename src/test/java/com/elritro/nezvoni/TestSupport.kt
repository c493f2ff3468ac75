package com.elritro.nezvoni

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Idles the main looper until [condition] holds, so work handed to a worker thread can land. */
fun waitUntil(timeoutMillis: Long = 10_000L, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMillis
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < deadline) { "condition not reached in $timeoutMillis ms" }
        Thread.sleep(10)
    }
}
