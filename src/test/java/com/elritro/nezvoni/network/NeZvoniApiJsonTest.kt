package com.elritro.nezvoni.network

import org.junit.Assert.assertEquals
import org.junit.Test

/** How the client reads its server's answers. */
class NeZvoniApiJsonTest {
    @Test
    fun serverStringsDecodeUnicodeEscapes() {
        val detail = NeZvoniApiJson.parseTicketDetailResponse(
            """{"ticket":{"id":"t1","status":"open","subject":"\u0417\u0432\u043e\u043d\u043a\u0438 \"\u0431\u0430\u043d\u043a\u0430\""}}""",
        )
        assertEquals("Звонки \"банка\"", detail.ticket.subject)
    }
}
