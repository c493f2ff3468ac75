/*
 * Keeps status and full body; message shows 160 body characters.
 */
package com.elritro.nezvoni.network

import java.io.IOException

open class NeZvoniHttpException(
    val statusCode: Int,
    val responseText: String
) : IOException("HTTP $statusCode ${responseText.take(160)}".trim())
