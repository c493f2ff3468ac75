/*
 * Runs the background entitlement refresh for both jobs that EntitlementRefreshScheduler
 * schedules, periodic and immediate. onStartJob first rechecks the same keep-refreshing policy the
 * scheduler uses and cancels all scheduling if it no longer holds. Otherwise it syncs on a
 * separate thread and reports the outcome with jobFinished, while onStopJob interrupts that
 * thread.
 */
package com.elritro.nezvoni.sync

import android.app.job.JobParameters
import android.app.job.JobService
import android.util.Log
import com.elritro.nezvoni.core.EntitlementBackgroundRefreshPolicy
import com.elritro.nezvoni.data.AppRepository
import com.elritro.nezvoni.network.NeZvoniSessionExpiredException
import com.elritro.nezvoni.notifications.StatusNotificationManager
import java.util.concurrent.ConcurrentHashMap

class EntitlementRefreshJobService : JobService() {

    /** The running worker of each job, by job id, so a stop interrupts that job's thread. */
    private val workers = ConcurrentHashMap<Int, Thread>()

    override fun onStartJob(params: JobParameters): Boolean {
        val appContext = applicationContext
        val repository = AppRepository(appContext)
        val currentEntitlement = repository.loadEntitlement()
        if (
            !EntitlementBackgroundRefreshPolicy.shouldKeepPeriodicRefresh(
                hasSessionToken = !currentEntitlement.sessionToken.isNullOrBlank(),
                sessionExpired = currentEntitlement.sessionExpired,
            )
        ) {
            EntitlementRefreshScheduler.cancel(appContext)
            // Returning false tells the system no work is pending, so jobFinished is not called
            // for this start.
            return false
        }

        // onStartJob is called on the main thread, so the network sync runs on its own thread and
        // returning true keeps the job alive until jobFinished.
        val thread = Thread {
            var sessionExpired = false
            val result = runCatching { repository.syncEntitlement() }
            result.exceptionOrNull()?.let { error ->
                sessionExpired = error is NeZvoniSessionExpiredException
                Log.w(TAG, "Background entitlement refresh failed", error)
                if (sessionExpired) {
                    EntitlementRefreshScheduler.cancel(appContext)
                }
            }
            // The status notification is refreshed after success or failure, and any error from it
            // is ignored so jobFinished is still reached.
            runCatching { StatusNotificationManager.show(appContext) }
            // The reschedule flag is false on success; on failure the policy decides, given
            // whether the session expired.
            jobFinished(
                params,
                result.isFailure &&
                    EntitlementBackgroundRefreshPolicy.shouldRetryAfterFailure(sessionExpired),
            )
        }.apply {
            name = "nezvoni-entitlement-refresh"
        }
        thread.start()
        workers[params.jobId] = thread
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        // Returning true asks the system to reschedule the stopped job.
        workers.remove(params.jobId)?.interrupt()
        return true
    }

    private companion object {
        const val TAG = "NeZvoniEntitlementSync"
    }
}
