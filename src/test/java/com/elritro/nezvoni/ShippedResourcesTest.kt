/*
 * Loads resources the app ships and checks them through real inflation and AppRepository. The
 * status notification layout must hold every view id the app declares. The bundled trusted-source
 * asset and the built-in records must load as DefaultTrustedSources describes them.
 */
package com.elritro.nezvoni

import android.view.LayoutInflater
import android.widget.FrameLayout
import com.elritro.nezvoni.core.DefaultTrustedSources
import com.elritro.nezvoni.core.TrustedSourceMatchType
import com.elritro.nezvoni.core.TrustedSourceStatus
import com.elritro.nezvoni.data.AppRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ShippedResourcesTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun notificationLayoutInflatesWithEveryId() {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.notification_protection_status, FrameLayout(context), false)
        // Reflection reads each static int field of R.id. The count is pinned at 14, so any change
        // in the number of ids fails here, and each id must resolve to a view inside the
        // notification layout.
        val ids = R.id::class.java.fields.map { it.getInt(null) }

        assertEquals(14, ids.size)
        ids.forEach { id -> assertNotNull(context.resources.getResourceEntryName(id), view.findViewById(id)) }
    }

    @Test
    fun bulkAssetAndBuiltInRecordsLoadThroughTheRepository() {
        val repository = AppRepository(context)

        val bulk = repository.loadBulkTrustedSources().single()
        assertEquals(setOf("+74952321300", "+74952321301", "+78006002300"), bulk.phoneNumbers)

        val trusted = repository.loadTrustedSources()
        // Trusted sources come back with the automatic allowlist's ids, in the same order.
        assertEquals(DefaultTrustedSources.automaticAllowlist.map { it.id }, trusted.map { it.id })
        assertTrue(trusted.any { it.matchType == TrustedSourceMatchType.MASK })
        // Every TrustedSourceStatus value occurs at least once among the built-in records.
        assertEquals(
            TrustedSourceStatus.entries.toSet(),
            DefaultTrustedSources.records.map { it.status }.toSet(),
        )
    }
}
