package com.elritro.nezvoni.sync

import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.os.PersistableBundle
import com.elritro.nezvoni.app
import com.elritro.nezvoni.data.AppRepository
import com.elritro.nezvoni.data.EntitlementStatus
import com.elritro.nezvoni.signInAtStub
import com.elritro.nezvoni.startStubBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EntitlementRefreshTest {
    private val repository = AppRepository(app)
    private val scheduler = app.getSystemService(JobScheduler::class.java)

    @Test
    fun incomingCallSchedulesPeriodicAndImmediateRefreshAndNoSessionCancelsBoth() {
        val now = System.currentTimeMillis()
        repository.saveAuthSession("user@example.ru", "session", checkedAtMillis = now - 13 * HOUR)

        EntitlementRefreshScheduler.onIncomingCall(app, repository.loadEntitlement(), now)

        val periodic = scheduler.getPendingJob(PERIODIC)
        val declared = app.packageManager.getServiceInfo(periodic.service, 0)
        assertEquals(android.Manifest.permission.BIND_JOB_SERVICE, declared.permission)
        assertEquals(6 * HOUR, periodic.intervalMillis)
        assertEquals(EntitlementRefreshJobService::class.java.name, periodic.service.className)
        assertTrue(scheduler.getPendingJob(IMMEDIATE) != null)

        repository.signOutLocally()
        EntitlementRefreshScheduler.onIncomingCall(app, repository.loadEntitlement(), now)

        assertTrue(scheduler.allPendingJobs.isEmpty())
    }

    @Test
    fun jobSyncsTheStubsAnswerAndFinishes() {
        val stub = startStubBackend()
        repository.saveAuthSession("user@example.ru", signInAtStub(), checkedAtMillis = 0L)

        val service = runJob()

        val entitlement = repository.loadEntitlement()
        assertEquals(EntitlementStatus.EXPIRED, entitlement.status)
        assertTrue(entitlement.checkedAtMillis > 0L)
        assertFalse(shadowOf(service).isRescheduleNeeded)
        stub.stop()
    }

    @Test
    fun rejectedSessionIsMarkedExpiredAndCancelsTheJobs() {
        val stub = startStubBackend()
        repository.saveAuthSession("user@example.ru", "unknown-token")
        EntitlementRefreshScheduler.ensurePeriodic(app, repository.loadEntitlement())

        val service = runJob()

        val entitlement = repository.loadEntitlement()
        assertNull(entitlement.sessionToken)
        assertTrue(entitlement.sessionExpired)
        assertTrue(scheduler.allPendingJobs.isEmpty())
        assertFalse(shadowOf(service).isRescheduleNeeded)
        stub.stop()
    }

    /** Starts the job as JobScheduler does and waits until it reports itself finished. */
    private fun runJob(): EntitlementRefreshJobService {
        val service = Robolectric.buildService(EntitlementRefreshJobService::class.java).create().get()
        val params = JobParameters(null, null, IMMEDIATE, PersistableBundle(), null, null, 0, false, false, false, null, null, null)
        assertTrue(service.onStartJob(params))
        val deadline = System.currentTimeMillis() + 10_000L
        while (!shadowOf(service).isJobFinished) {
            check(System.currentTimeMillis() < deadline) { "job did not finish" }
            Thread.sleep(10)
        }
        return service
    }

    private companion object {
        const val HOUR = 60L * 60 * 1000
        const val PERIODIC = 41001
        const val IMMEDIATE = 41002
    }
}
